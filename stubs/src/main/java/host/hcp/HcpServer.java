/*
 * Stands in for a content platform namespace's REST interface, as the engine's HCP fixed content
 * provider (content.fcprovider.hcp) reaches it: every request carries the hcp-ns-auth cookie
 * (else 401); under /rest/ a directory is made with PUT ?type=directory, an object is stored
 * with PUT (?retention=0|-1|-2|<epoch seconds>|<date>), read with GET (one byte Range), described
 * by HEAD (X-HCP-Size, X-HCP-IngestTime, X-HCP-Retention, X-HCP-RetentionString,
 * X-HCP-RetentionHold), changed with POST ?retention= or ?hold=true|false, and deleted with
 * DELETE, which is refused (403) while the object is held or its retention has not passed. An
 * existing directory or object answers 409 to PUT. Objects are files under host.hcp.dir, each
 * with its retention in a ".<name>.properties" file beside it; the port is host.hcp.port.
 */
package host.hcp;

import host.Host;
import host.rest.RestServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public final class HcpServer
{
    private static ServerSocket socket;
    private static File root;

    private HcpServer()
    {
    }

    /** Starts serving on loopback, once. */
    public static synchronized void start() throws IOException
    {
        if (socket != null)
            return;
        root = new File(Host.setting("host.hcp.dir", new File(System.getProperty("java.io.tmpdir"), "hcp").getPath()));
        root.mkdirs();
        socket = RestServer.start("hcp", Integer.parseInt(Host.setting("host.hcp.port", "0")), HcpServer::serve);
    }

    /** The namespace URL, to be set as a device's HcpNamespaceUrl. */
    public static String namespaceUrl()
    {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    private static void serve(RestServer.Exchange x) throws IOException
    {
        if (!String.valueOf(x.headers.get("Cookie")).contains("hcp-ns-auth=") || !x.path.startsWith("/rest/"))
        {
            x.respond(x.path.startsWith("/rest/") ? 401 : 404, null, null);
            return;
        }
        File f = RestServer.file(root, x.path.substring(6));
        File meta = new File(f.getParentFile(), "." + f.getName() + ".properties");
        Properties p = new Properties();
        if (meta.isFile())
            try (InputStream in = new FileInputStream(meta))
            {
                p.load(in);
            }
        long now = System.currentTimeMillis() / 1000;
        if (x.method.equals("PUT"))
        {
            if (f.exists())
                x.respond(409, null, null);
            else if (x.query.containsKey("type"))
                x.respond(f.mkdirs() ? 201 : 403, null, null);
            else
            {
                f.getParentFile().mkdirs();
                x.bodyTo(f);
                p.setProperty("ingested", String.valueOf(now));
                p.setProperty("retention", retention(x.query.get("retention")));
                RestServer.save(p, meta);
                x.respond(201, null, null);
            }
        }
        else if (!f.exists())
            x.respond(404, null, null);
        else if (f.isDirectory())
            x.respond(x.method.equals("HEAD") ? 200 : 400, null, null);
        else if (x.method.equals("HEAD"))
        {
            Map<String, String> h = new LinkedHashMap<String, String>();
            long retention = Long.parseLong(p.getProperty("retention"));
            h.put("X-HCP-Time", String.valueOf(now));
            h.put("X-HCP-Size", String.valueOf(f.length()));
            h.put("X-HCP-IngestTime", p.getProperty("ingested"));
            h.put("X-HCP-Retention", String.valueOf(retention));
            h.put("X-HCP-RetentionString", retention == 0 ? "Deletion Allowed" : retention == -1 ? "Deletion Prohibited"
                : retention == -2 ? "Initial Unspecified" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(retention * 1000));
            h.put("X-HCP-RetentionHold", p.getProperty("hold", "false"));
            x.respond(200, h, null);
        }
        else if (x.method.equals("GET"))
            x.respond(f, null);
        else if (x.method.equals("POST"))
        {
            if (x.query.containsKey("hold"))
                p.setProperty("hold", x.query.get("hold"));
            if (x.query.containsKey("retention"))
                p.setProperty("retention", retention(x.query.get("retention")));
            RestServer.save(p, meta);
            x.respond(200, null, null);
        }
        else if (x.method.equals("DELETE"))
        {
            long retention = Long.parseLong(p.getProperty("retention"));
            if (Boolean.parseBoolean(p.getProperty("hold")) || retention < 0 || retention > now)
                x.respond(403, null, null);
            else
            {
                meta.delete();
                x.respond(f.delete() ? 200 : 500, null, null);
            }
        }
        else
            x.respond(405, null, null);
    }

    /** A retention value as epoch seconds, or 0, -1, -2. */
    private static String retention(String value) throws IOException
    {
        if (value == null || value.matches("-?\\d+"))
            return value == null ? "0" : value;
        try
        {
            return String.valueOf(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(value).getTime() / 1000);
        }
        catch (java.text.ParseException e)
        {
            throw new IOException(e);
        }
    }
}
