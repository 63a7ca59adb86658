/*
 * Stands in for a scale-out file system's REST interface, as the engine's Isilon fixed content
 * device (content.fcprovider.handlers.isilon) reaches it: sessions under /session/1/session
 * (POST with a JSON user name: 201 and an isisessid cookie; GET: the seconds left as
 * timeout_absolute; DELETE: 204 and the cookie cleared), GET /namespace/?versions, and under /namespace/<path>: PUT with
 * x-isi-ifs-target-type container makes a directory (with its parents), PUT with object stores
 * the body (409 for an existing file with ?overwrite=false, 404 without its directory), GET reads it (one byte Range),
 * GET ?metadata answers its size in attrs, GET ?worm its WORM state (worm_committed,
 * worm_retention_date_val in epoch seconds), PUT ?worm sets a retention date and commits it,
 * DELETE removes it. A committed file is not rewritten or deleted (403) until its retention date
 * has passed, and its date is not moved earlier. A request needs a session cookie or a Basic
 * Authorization header (else 401). Files are kept under host.isilon.dir (/namespace/ifs/x is
 * <host.isilon.dir>/ifs/x), each WORM state in a ".<name>.worm" file beside it; the port is
 * host.isilon.port.
 */
package host.isilon;

import host.Host;
import host.rest.RestServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IsilonServer
{
    private static final long SESSION_SECONDS = 14400;
    private static final Pattern DATE = Pattern.compile("\"worm_retention_date\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern COMMIT = Pattern.compile("\"commit_to_worm\"\\s*:\\s*true");

    private static ServerSocket socket;
    private static File root;
    /** Session id to the time it was made. */
    private static final Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();

    private IsilonServer()
    {
    }

    /** Starts serving on loopback, once. */
    public static synchronized void start() throws IOException
    {
        if (socket != null)
            return;
        root = new File(Host.setting("host.isilon.dir", new File(System.getProperty("java.io.tmpdir"), "isilon").getPath()));
        root.mkdirs();
        socket = RestServer.start("isilon", Integer.parseInt(Host.setting("host.isilon.port", "0")), IsilonServer::serve);
    }

    /** The URL of the namespace path, to be set as a device's DeviceConnectionURL (e.g. "/ifs/fn"). */
    public static String namespaceUrl(String path)
    {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/namespace" + path;
    }

    private static void serve(RestServer.Exchange x) throws IOException
    {
        String cookie = String.valueOf(x.headers.get("Cookie")).replaceAll(".*isisessid=([^;]*).*", "$1");
        Long made = sessions.get(cookie);
        long left = (made == null) ? 0 : SESSION_SECONDS - (System.currentTimeMillis() - made) / 1000;
        if (x.path.equals("/session/1/session") && x.method.equals("POST"))
        {
            String id = UUID.randomUUID().toString();
            sessions.put(id, System.currentTimeMillis());
            Map<String, String> h = new LinkedHashMap<String, String>();
            h.put("Set-Cookie", "isisessid=" + id + "; path=/; HttpOnly");
            x.respond(201, h, ("{\"services\":[\"namespace\"],\"timeout_absolute\":" + SESSION_SECONDS
                + ",\"timeout_inactive\":900}").getBytes(StandardCharsets.UTF_8));
        }
        else if (left <= 0 && !String.valueOf(x.headers.get("Authorization")).startsWith("Basic "))
            x.respond(401, null, null);
        else if (x.path.equals("/session/1/session") && x.method.equals("DELETE"))
        {
            sessions.remove(cookie);
            Map<String, String> h = new LinkedHashMap<String, String>();
            h.put("Set-Cookie", "isisessid=; path=/; Max-Age=0");
            x.respond(204, h, null);
        }
        else if (x.path.equals("/session/1/session"))
            x.respond(200, null, ("{\"timeout_absolute\":" + left + ",\"timeout_inactive\":900}").getBytes(StandardCharsets.UTF_8));
        else if (x.path.equals("/namespace/") && x.query.containsKey("versions"))
            x.respond(200, null, "{\"versions\":[\"1\"]}".getBytes(StandardCharsets.UTF_8));
        else if (x.path.startsWith("/namespace/"))
            serveFile(x, RestServer.file(root, x.path.substring(11)));
        else
            x.respond(404, null, null);
    }

    private static void serveFile(RestServer.Exchange x, File f) throws IOException
    {
        File worm = new File(f.getParentFile(), "." + f.getName() + ".worm");
        Properties w = new Properties();
        if (worm.isFile())
            try (InputStream in = new FileInputStream(worm))
            {
                w.load(in);
            }
        long retention = Long.parseLong(w.getProperty("date", "0"));
        boolean locked = Boolean.parseBoolean(w.getProperty("committed")) && retention * 1000 > System.currentTimeMillis();
        if (x.method.equals("PUT") && "container".equals(x.headers.get("x-isi-ifs-target-type")))
            x.respond(f.isDirectory() || f.mkdirs() ? 200 : 403, null, null);
        else if (x.method.equals("PUT") && x.query.containsKey("worm"))
        {
            String body = new String(x.body(), StandardCharsets.UTF_8);
            Matcher m = DATE.matcher(body);
            long date;
            try
            {
                date = m.find() ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse(m.group(1)).getTime() / 1000 : 0;
            }
            catch (java.text.ParseException e)
            {
                throw new IOException(e);
            }
            if (!f.isFile() || (locked && date < retention))
                x.respond(f.isFile() ? 403 : 404, null, null);
            else
            {
                w.setProperty("date", String.valueOf(date));
                w.setProperty("committed", String.valueOf(COMMIT.matcher(body).find() || locked));
                RestServer.save(w, worm);
                x.respond(200, null, null);
            }
        }
        else if (x.method.equals("PUT"))
        {
            if (locked)
                x.respond(403, null, null);
            else if (f.exists() && "false".equals(x.query.get("overwrite")))
                x.respond(409, null, null);
            else if (!f.getParentFile().isDirectory())
                x.respond(404, null, null);
            else
            {
                x.bodyTo(f);
                x.respond(200, null, null);
            }
        }
        else if (!f.isFile())
            x.respond(404, null, null);
        else if (x.query.containsKey("metadata"))
            x.respond(200, null, ("{\"attrs\":[{\"name\":\"size\",\"value\":" + f.length() + "}]}").getBytes(StandardCharsets.UTF_8));
        else if (x.query.containsKey("worm"))
            x.respond(200, null, ("{\"worm_committed\":" + Boolean.parseBoolean(w.getProperty("committed"))
                + ",\"worm_retention_date_val\":" + (retention == 0 ? "null" : String.valueOf(retention)) + "}").getBytes(StandardCharsets.UTF_8));
        else if (x.method.equals("GET"))
            x.respond(f, null);
        else if (x.method.equals("DELETE"))
        {
            if (locked)
                x.respond(403, null, null);
            else
            {
                worm.delete();
                x.respond(f.delete() ? 204 : 500, null, null);
            }
        }
        else
            x.respond(405, null, null);
    }
}
