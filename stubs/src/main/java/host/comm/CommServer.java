/*
 * Stands in for the application server's web service endpoint that other servers of the domain
 * post their server-to-server requests to (ServiceSessionNst): it serves the engine's server
 * communication URL, http://127.0.0.1:<host.comm.port>/wsi/FNCEWS40MTOM, on loopback, reads the
 * operation name, the request and the call context, and hands the request to the engine's
 * connector (commRequest, or getContent). The endpoint runs as the bootstrap account of the
 * bootstrap configuration (logged in through host.callerLoginEntry); a request must carry the
 * sending user and its one-time password in the call context ("impusr"/"imptok"), which the engine
 * checks and then runs the request for (a server's "#SERVERCOMM-" user: with security checks off).
 * The answer is the response object, or the exception the call ended with.
 */
package host.comm;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.GetContentRequest;
import com.fentanix.apiimpl.transport.comm.CommBatchRequest;
import com.fentanix.gcd.BootstrapConfig;
import com.fentanix.gcd.BootstrapConfigProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import host.Host;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import javax.security.auth.Subject;

public final class CommServer
{
    /** The path of the engine's server communication URL. */
    public static final String PATH = "/wsi/FNCEWS40MTOM";

    private static HttpServer server;
    private static Subject account;

    private CommServer()
    {
    }

    /** Starts serving on the port host.comm.port names (0: any free port). */
    public static synchronized void start() throws IOException
    {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
            Integer.parseInt(Host.setting("host.comm.port", "0"))), 0);
        server.createContext(PATH, CommServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The bootstrap account, logged in once. */
    private static synchronized Subject account() throws Exception
    {
        if (account == null)
        {
            BootstrapConfigProperties bc = BootstrapConfig.getGlobalProperties();
            account = Host.login(bc.getSecurityConfigurationUsername(), bc.getSecurityConfigurationPassword());
        }
        return account;
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        Object result;
        try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody()))
        {
            final String operation = (String) in.readObject();
            final Serializable request = (Serializable) in.readObject();
            final ClientCallContext ccc = (ClientCallContext) in.readObject();
            if (ccc.getParam("impusr") == null || ccc.getParam("imptok") == null)
                throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED);
            result = Host.call(account(), c -> "getContent".equals(operation)
                ? c.getRequestBroker().getContent(ccc, (GetContentRequest) request)
                : c.getRequestBroker().commRequest(ccc, (CommBatchRequest) request));
        }
        catch (EngineRuntimeException e)
        {
            result = e;
        }
        catch (Exception e)
        {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-java-serialized-object");
        exchange.sendResponseHeaders(200, 0);
        try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody()))
        {
            out.writeObject(result);
        }
    }
}
