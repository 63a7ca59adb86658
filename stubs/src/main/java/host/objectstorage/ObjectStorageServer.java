/*
 * Stands in for an OpenStack object storage (Swift) service, as the engine's OpenStack storage
 * devices reach it: a loopback HTTP/1.1 server (host.rest) that authenticates with the version 1
 * scheme (GET <auth URL> with X-Auth-User and X-Auth-Key; answers X-Storage-Url and X-Auth-Token) and
 * keeps an account's containers and objects as folders and files under the folder
 * host.objectstorage.dir names: GET/HEAD of the account, PUT of a container, and PUT, HEAD,
 * GET (with a byte Range) and DELETE of an object. Its port is host.objectstorage.port (0: any
 * free port); when host.objectstorage.key is set, only that key is accepted.
 */
package host.objectstorage;

import host.Host;
import host.rest.RestServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

public final class ObjectStorageServer
{
    private static ServerSocket socket;
    private static File root;
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private ObjectStorageServer()
    {
    }

    /** Starts serving on loopback, once. */
    public static synchronized void start() throws IOException
    {
        if (socket != null)
            return;
        root = new File(Host.setting("host.objectstorage.dir",
            new File(System.getProperty("java.io.tmpdir"), "objectstorage").getPath()));
        root.mkdirs();
        socket = RestServer.start("object storage", Integer.parseInt(Host.setting("host.objectstorage.port", "0")),
            ObjectStorageServer::serve);
    }

    /** The authentication URL, to be set as a device's OpenStackAuthenticationURL. */
    public static String authUrl()
    {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/auth/v1.0";
    }

    private static void serve(RestServer.Exchange x) throws IOException
    {
        if (!x.path.startsWith("/v1/"))
        {
            authenticate(x);
            return;
        }
        if (!tokens.contains(String.valueOf(x.headers.get("X-Auth-Token"))))
        {
            x.respond(401, null, null);
            return;
        }
        // /v1/<account>[/<container>[/<object>]]
        String[] parts = x.path.substring(4).split("/", 3);
        File account = RestServer.file(root, parts[0]);
        if (parts.length == 1)
        {
            String[] names = account.list();
            x.respond(names == null || names.length == 0 ? 204 : 200, null,
                String.join("\n", names == null ? new String[0] : names).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File container = RestServer.file(account, parts[1]);
        if (parts.length == 2)
        {
            if (x.method.equals("PUT"))
                x.respond(container.mkdirs() ? 201 : 202, null, null);
            else
                x.respond(container.isDirectory() ? 204 : 404, null, null);
            return;
        }
        File object = RestServer.file(container, parts[2]);
        Matcher m = RestServer.RANGE.matcher(String.valueOf(x.headers.get("Range")));
        if (!container.isDirectory())
            x.respond(404, null, null);
        else if (x.method.equals("PUT"))
        {
            x.bodyTo(object);
            x.respond(201, null, null);
        }
        else if (!object.isFile())
            x.respond(404, null, null);
        else if (x.method.equals("DELETE"))
            x.respond(object.delete() ? 204 : 404, null, null);
        else if (x.method.equals("HEAD"))
            x.send(200, null, object, 0, object.length());
        else if (m.matches() && Long.parseLong(m.group(1)) >= object.length())
        {
            Map<String, String> h = new TreeMap<String, String>();
            h.put("Content-Range", "bytes */" + object.length());
            x.respond(416, h, null);
        }
        else
            x.respond(object, null);
    }

    /** Version 1 authentication: a token for the user, and the account's storage URL. */
    private static void authenticate(RestServer.Exchange x) throws IOException
    {
        String user = x.headers.get("X-Auth-User");
        String key = Host.setting("host.objectstorage.key", null);
        if (user == null || (key != null && !key.equals(x.headers.get("X-Auth-Key"))))
        {
            x.respond(401, null, null);
            return;
        }
        String token = "tk" + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        Map<String, String> h = new TreeMap<String, String>();
        h.put("X-Storage-Url", "http://127.0.0.1:" + socket.getLocalPort() + "/v1/AUTH_" + user.replaceAll("[^A-Za-z0-9_.-]", "_"));
        h.put("X-Auth-Token", token);
        h.put("X-Auth-Token-Expires", "86400");
        x.respond(200, h, null);
    }
}
