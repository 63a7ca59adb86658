/*
 * Stands in for a distributed file system's WebHDFS REST interface, as the engine's Hadoop
 * storage handler (content.handlers.hadoop) reaches it: under /webhdfs/v1/<path> (a trailing /
 * is dropped), PUT ?op=MKDIRS makes a directory with its parents, PUT ?op=CREATE answers 307 with
 * a Location to write the body to (the same URL with datanode=true, where the file is written:
 * 201; an existing file without overwrite=true: 403), GET ?op=OPEN answers 307 likewise and then
 * the length bytes from offset, GET ?op=GETFILESTATUS the FileStatus (length, type) or 404, and
 * DELETE ?op=DELETE removes a file or an empty directory ({"boolean":...}). Files are kept under
 * host.hadoop.dir (/webhdfs/v1/x is <host.hadoop.dir>/x); the port is host.hadoop.port.
 */
package host.hadoop;

import host.Host;
import host.rest.RestServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HadoopServer
{
    private static final String PREFIX = "/webhdfs/v1/";

    private static ServerSocket socket;
    private static File root;

    private HadoopServer()
    {
    }

    /** Starts serving on loopback, once. */
    public static synchronized void start() throws IOException
    {
        if (socket != null)
            return;
        root = new File(Host.setting("host.hadoop.dir", new File(System.getProperty("java.io.tmpdir"), "hadoop").getPath()));
        root.mkdirs();
        socket = RestServer.start("hadoop", Integer.parseInt(Host.setting("host.hadoop.port", "0")), HadoopServer::serve);
    }

    /** The URI of a path, to be set as a device's CmHadoopSystemURI (e.g. "os1"). */
    public static String uri(String path)
    {
        return "http://127.0.0.1:" + socket.getLocalPort() + PREFIX + path;
    }

    private static void serve(RestServer.Exchange x) throws IOException
    {
        if (!x.path.startsWith(PREFIX.substring(0, PREFIX.length() - 1)))
        {
            x.respond(404, null, null);
            return;
        }
        String path = x.path.substring(PREFIX.length() - 1).replaceAll("/+$", "");
        File f = RestServer.file(root, path);
        String op = String.valueOf(x.query.get("op"));
        boolean datanode = x.query.containsKey("datanode");
        if (x.method.equals("PUT") && !datanode)
            x.body();
        if ((op.equals("CREATE") || op.equals("OPEN")) && !datanode)
        {
            StringBuilder location = new StringBuilder("http://127.0.0.1:" + socket.getLocalPort() + x.path + "?");
            for (Map.Entry<String, String> e : x.query.entrySet())
                location.append(e.getKey()).append('=').append(e.getValue()).append('&');
            Map<String, String> h = new LinkedHashMap<String, String>();
            h.put("Location", location.append("datanode=true").toString());
            x.respond(307, h, null);
        }
        else if (op.equals("CREATE"))
        {
            if (f.exists() && !"true".equals(x.query.get("overwrite")))
                json(x, 403, "{\"RemoteException\":{\"exception\":\"FileAlreadyExistsException\",\"message\":\"" + path + " already exists\"}}");
            else
            {
                f.getParentFile().mkdirs();
                x.bodyTo(f);
                x.respond(201, null, null);
            }
        }
        else if (op.equals("MKDIRS"))
            json(x, 200, "{\"boolean\":" + (f.isDirectory() || f.mkdirs()) + "}");
        else if (op.equals("DELETE"))
            json(x, 200, "{\"boolean\":" + f.delete() + "}");
        else if (!f.exists())
            json(x, 404, "{\"RemoteException\":{\"exception\":\"FileNotFoundException\",\"message\":\"File does not exist: " + path + "\"}}");
        else if (op.equals("GETFILESTATUS"))
            json(x, 200, "{\"FileStatus\":{\"length\":" + (f.isFile() ? f.length() : 0) + ",\"type\":\""
                + (f.isFile() ? "FILE" : "DIRECTORY") + "\"}}");
        else if (op.equals("OPEN") && f.isFile())
        {
            long offset = Long.parseLong(x.query.getOrDefault("offset", "0"));
            long length = Math.min(Long.parseLong(x.query.getOrDefault("length", String.valueOf(f.length()))), f.length() - offset);
            x.send(200, null, f, offset, Math.max(0, length));
        }
        else
            json(x, 400, "{\"RemoteException\":{\"exception\":\"IllegalArgumentException\",\"message\":\"Invalid value for webhdfs parameter op: " + op + "\"}}");
    }

    private static void json(RestServer.Exchange x, int status, String body) throws IOException
    {
        Map<String, String> h = new LinkedHashMap<String, String>();
        h.put("Content-Type", "application/json");
        x.respond(status, h, body.getBytes(StandardCharsets.UTF_8));
    }
}
