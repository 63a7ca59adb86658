/*
 * Stands in for an object storage system's REST interface, as the engine's Atmos fixed content
 * device (content.fcprovider.handlers.atmos) reaches it: GET /rest/service (x-emc-features);
 * POST /rest/objects makes an object from the body and the x-emc-meta header's name=value list
 * (201, location /rest/objects/<id>, x-emc-policy); PUT /rest/objects/<id> writes the body at the
 * byte range of the range header; GET reads it (one byte range); GET ?metadata/system answers
 * the object's size and GET ?metadata/user the user metadata the x-emc-tags header names, both in
 * x-emc-meta; POST ?metadata/user sets user metadata; DELETE removes the object. Retention is the
 * user metadata user.maui.retentionEnable and user.maui.retentionEnd (ISO 8601, GMT): while it
 * is on and has not passed, DELETE is refused (error 1015) and an earlier end (error 1002). Errors
 * are answered with the <Error><Code/><Message/></Error> document (1003: no such object). Every
 * request must carry x-emc-uid and x-emc-signature (else error 1032). Objects are files under
 * host.atmos.dir, each with its user metadata in a ".<id>.properties" file beside it; the port
 * is host.atmos.port.
 */
package host.atmos;

import host.Host;
import host.rest.RestServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class AtmosServer
{
    private static ServerSocket socket;
    private static File root;

    private AtmosServer()
    {
    }

    /** Starts serving on loopback, once. */
    public static synchronized void start() throws IOException
    {
        if (socket != null)
            return;
        root = new File(Host.setting("host.atmos.dir", new File(System.getProperty("java.io.tmpdir"), "atmos").getPath()));
        root.mkdirs();
        socket = RestServer.start("atmos", Integer.parseInt(Host.setting("host.atmos.port", "0")), AtmosServer::serve);
    }

    /** The URL to be set as a device's AtmosUrl. */
    public static String url()
    {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    private static void serve(RestServer.Exchange x) throws IOException
    {
        Map<String, String> h = new LinkedHashMap<String, String>();
        if (x.headers.get("x-emc-uid") == null || x.headers.get("x-emc-signature") == null)
            error(x, 403, "1032", "There was a mismatch between the signature in the request and the signature computed by the server.");
        else if (x.path.equals("/rest/service"))
        {
            h.put("x-emc-features", "object");
            x.respond(200, h, null);
        }
        else if (x.path.equals("/rest/objects") && x.method.equals("POST"))
        {
            String id = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(System.nanoTime());
            Properties meta = new Properties();
            setMetadata(meta, x.headers.get("x-emc-meta"));
            x.bodyTo(new File(root, id));
            RestServer.save(meta, new File(root, "." + id + ".properties"));
            h.put("location", "/rest/objects/" + id);
            h.put("x-emc-policy", "default");
            x.respond(201, h, null);
        }
        else if (!x.path.startsWith("/rest/objects/") || !RestServer.file(root, x.path.substring(14)).isFile())
            error(x, 404, "1003", "The requested object was not found.");
        else
            serveObject(x, x.path.substring(14), h);
    }

    private static void serveObject(RestServer.Exchange x, String id, Map<String, String> h) throws IOException
    {
        File f = new File(root, id);
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(new File(root, "." + id + ".properties")))
        {
            meta.load(in);
        }
        String end = meta.getProperty("user.maui.retentionEnd");
        boolean retained = "true".equals(meta.getProperty("user.maui.retentionEnable")) && end != null
            && Instant.parse(end).isAfter(Instant.now());
        if (x.query.containsKey("metadata/system"))
        {
            h.put("x-emc-meta", "objectid=" + id + ", size=" + f.length());
            x.respond(200, h, null);
        }
        else if (x.query.containsKey("metadata/user") && x.method.equals("GET"))
        {
            StringBuilder sb = new StringBuilder();
            for (String tag : String.valueOf(x.headers.get("x-emc-tags")).split(","))
                if (meta.getProperty(tag.trim()) != null)
                    sb.append(sb.length() == 0 ? "" : ", ").append(tag.trim()).append('=').append(meta.getProperty(tag.trim()));
            h.put("x-emc-meta", sb.toString());
            x.respond(200, h, null);
        }
        else if (x.query.containsKey("metadata/user"))
        {
            Properties changed = (Properties) meta.clone();
            setMetadata(changed, x.headers.get("x-emc-meta"));
            String newEnd = changed.getProperty("user.maui.retentionEnd");
            if (retained && (!"true".equals(changed.getProperty("user.maui.retentionEnable"))
                || Instant.parse(newEnd).isBefore(Instant.parse(end))))
                error(x, 400, "1002", "One or more arguments in the request was invalid.");
            else
            {
                RestServer.save(changed, new File(root, "." + id + ".properties"));
                x.respond(200, null, null);
            }
        }
        else if (x.method.equals("GET"))
            x.respond(f, null);
        else if (x.method.equals("PUT"))
        {
            byte[] body = x.body();
            try (RandomAccessFile r = new RandomAccessFile(f, "rw"))
            {
                String range = x.headers.get("range");
                r.seek(range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1")));
                r.write(body);
            }
            x.respond(200, null, null);
        }
        else if (x.method.equals("DELETE"))
        {
            if (retained)
                error(x, 403, "1015", "The object is under retention and cannot be deleted.");
            else
            {
                new File(root, "." + id + ".properties").delete();
                x.respond(f.delete() ? 204 : 500, null, null);
            }
        }
        else
            error(x, 400, "1002", "One or more arguments in the request was invalid.");
    }

    /** Sets the name=value pairs of a comma-separated list. */
    private static void setMetadata(Properties meta, String list)
    {
        if (list != null)
            for (String pair : list.split(","))
                if (pair.indexOf('=') > 0)
                    meta.setProperty(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
    }

    private static void error(RestServer.Exchange x, int status, String code, String message) throws IOException
    {
        Map<String, String> h = new LinkedHashMap<String, String>();
        h.put("Content-Type", "text/xml");
        x.respond(status, h, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
            + message + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }
}
