/*
 * Stands in for an OpenStack object storage (Swift) service, as the engine's OpenStack storage
 * devices reach it: a loopback HTTP/1.1 server that authenticates with the version 1 scheme
 * (GET <auth URL> with X-Auth-User and X-Auth-Key; answers X-Storage-Url and X-Auth-Token) and
 * keeps an account's containers and objects as folders and files under the folder
 * host.objectstorage.dir names: GET/HEAD of the account, PUT of a container, and PUT, HEAD,
 * GET (with a byte Range) and DELETE of an object. Its port is host.objectstorage.port (0: any
 * free port); when host.objectstorage.key is set, only that key is accepted.
 * Headers keep the case they are written in, as the engine reads them by their exact names.
 */
package host.objectstorage;

import host.Host;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ObjectStorageServer
{
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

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
        socket = new ServerSocket(Integer.parseInt(Host.setting("host.objectstorage.port", "0")), 50,
            InetAddress.getLoopbackAddress());
        final ExecutorService workers = Executors.newCachedThreadPool();
        Thread acceptor = new Thread("object storage")
        {
            public void run()
            {
                try
                {
                    while (true)
                    {
                        final Socket s = socket.accept();
                        workers.execute(() -> serve(s));
                    }
                }
                catch (IOException e)
                {
                    // the socket was closed
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The authentication URL, to be set as a device's OpenStackAuthenticationURL. */
    public static String authUrl()
    {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/auth/v1.0";
    }

    /** Serves one request, then closes the connection. */
    private static void serve(Socket s)
    {
        try (Socket c = s)
        {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (String h = readLine(in); h.length() > 0; h = readLine(in))
                headers.put(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
            String method = line[0];
            String path = URLDecoder.decode(line[1], "UTF-8");
            OutputStream out = c.getOutputStream();
            if (!path.startsWith("/v1/"))
            {
                authenticate(headers, out);
                return;
            }
            if (!tokens.contains(String.valueOf(headers.get("X-Auth-Token"))))
            {
                respond(out, 401, null, null, 0);
                return;
            }
            // /v1/<account>[/<container>[/<object>]]
            String[] parts = path.substring(4).split("/", 3);
            File account = file(root, parts[0]);
            if (parts.length == 1)
            {
                String[] names = account.list();
                byte[] listing = String.join("\n", names == null ? new String[0] : names).getBytes(StandardCharsets.UTF_8);
                respond(out, names == null || names.length == 0 ? 204 : 200, null, method.equals("HEAD") ? null : listing, listing.length);
                return;
            }
            File container = file(account, parts[1]);
            if (parts.length == 2)
            {
                if (method.equals("PUT"))
                    respond(out, container.mkdirs() ? 201 : 202, null, null, 0);
                else
                    respond(out, container.isDirectory() ? 204 : 404, null, null, 0);
                return;
            }
            File object = file(container, parts[2]);
            if (!container.isDirectory())
                respond(out, 404, null, null, 0);
            else if (method.equals("PUT"))
            {
                File part = new File(container, "." + UUID.randomUUID());
                try (OutputStream f = Files.newOutputStream(part.toPath()))
                {
                    copyBody(in, headers, f);
                }
                Files.move(part.toPath(), object.toPath(), StandardCopyOption.REPLACE_EXISTING);
                respond(out, 201, null, null, 0);
            }
            else if (!object.isFile())
                respond(out, 404, null, null, 0);
            else if (method.equals("DELETE"))
                respond(out, object.delete() ? 204 : 404, null, null, 0);
            else if (method.equals("HEAD"))
                respond(out, 200, null, null, object.length());
            else
                get(object, headers.get("Range"), out);
        }
        catch (IOException e)
        {
            // the client went away
        }
    }

    /** Version 1 authentication: a token for the user, and the account's storage URL. */
    private static void authenticate(Map<String, String> headers, OutputStream out) throws IOException
    {
        String user = headers.get("X-Auth-User");
        String key = Host.setting("host.objectstorage.key", null);
        if (user == null || (key != null && !key.equals(headers.get("X-Auth-Key"))))
        {
            respond(out, 401, null, null, 0);
            return;
        }
        String token = "tk" + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        Map<String, String> h = new TreeMap<String, String>();
        h.put("X-Storage-Url", "http://127.0.0.1:" + socket.getLocalPort() + "/v1/AUTH_" + user.replaceAll("[^A-Za-z0-9_.-]", "_"));
        h.put("X-Auth-Token", token);
        h.put("X-Auth-Token-Expires", "86400");
        respond(out, 200, h, null, 0);
    }

    /** Sends the object, or the one byte range asked for. */
    private static void get(File object, String range, OutputStream out) throws IOException
    {
        long size = object.length();
        long first = 0;
        long last = size - 1;
        int status = 200;
        Map<String, String> h = new TreeMap<String, String>();
        Matcher m = (range == null) ? null : RANGE.matcher(range);
        if (m != null && m.matches())
        {
            first = Long.parseLong(m.group(1));
            if (m.group(2).length() > 0)
                last = Math.min(last, Long.parseLong(m.group(2)));
            if (first >= size)
            {
                h.put("Content-Range", "bytes */" + size);
                respond(out, 416, h, null, 0);
                return;
            }
            status = 206;
            h.put("Content-Range", "bytes " + first + "-" + last + "/" + size);
        }
        long length = last - first + 1;
        writeHead(out, status, h, length);
        try (InputStream f = new FileInputStream(object))
        {
            f.skipNBytes(first);
            byte[] buf = new byte[64 * 1024];
            for (long left = length; left > 0; )
            {
                int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0)
                    break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
        out.flush();
    }

    /** A file directly under the folder, named by one path segment. */
    private static File file(File folder, String name) throws IOException
    {
        if (name.length() == 0 || name.contains("/") || name.equals(".") || name.equals(".."))
            throw new IOException("bad name " + name);
        return new File(folder, name);
    }

    /** Copies the request body, sent with a Content-Length or chunked. */
    private static void copyBody(InputStream in, Map<String, String> headers, OutputStream to) throws IOException
    {
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding")))
        {
            for (long n = Long.parseLong(readLine(in).split(";")[0].trim(), 16); n > 0;
                 n = Long.parseLong(readLine(in).split(";")[0].trim(), 16))
            {
                copy(in, to, n);
                readLine(in);
            }
            while (readLine(in).length() > 0)
                ; // trailer
        }
        else if (headers.get("Content-Length") != null)
            copy(in, to, Long.parseLong(headers.get("Content-Length")));
    }

    private static void copy(InputStream in, OutputStream to, long n) throws IOException
    {
        byte[] buf = new byte[64 * 1024];
        while (n > 0)
        {
            int r = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (r < 0)
                throw new IOException("body ended early");
            to.write(buf, 0, r);
            n -= r;
        }
    }

    private static void respond(OutputStream out, int status, Map<String, String> h, byte[] body, long length)
        throws IOException
    {
        writeHead(out, status, h, length);
        if (body != null)
            out.write(body);
        out.flush();
    }

    private static void writeHead(OutputStream out, int status, Map<String, String> h, long length) throws IOException
    {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
            .append(status < 300 ? "OK" : "Error").append("\r\n");
        if (h != null)
            for (Map.Entry<String, String> e : h.entrySet())
                sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        if (status != 204)
            sb.append("Content-Length: ").append(length).append("\r\n");
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read())
        {
            if (c < 0)
                throw new IOException("connection closed");
            if (c != '\r')
                b.write(c);
        }
        return b.toString("ISO-8859-1");
    }
}
