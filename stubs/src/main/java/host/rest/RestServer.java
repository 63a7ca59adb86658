/*
 * The HTTP/1.1 part of the host's stand-ins for REST storage servers (host.objectstorage,
 * host.hcp, host.atmos, host.isilon, host.hadoop): a loopback server that reads each request
 * (request line, headers, a body sent with a Content-Length or chunked), hands it to the
 * stand-in and closes the connection after the answer. Headers keep the case they are written
 * in, as the engine reads some of them by their exact names.
 */
package host.rest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RestServer
{
    /** A Range header's one byte range. */
    public static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** What a stand-in does with a request. */
    public interface Handler
    {
        void serve(Exchange x) throws IOException;
    }

    /** One request and its answer. */
    public static final class Exchange
    {
        public final String method;
        /** The path, decoded. */
        public final String path;
        /** The query parameters, decoded (a + stays a +); a parameter without a value maps to "". */
        public final Map<String, String> query = new LinkedHashMap<String, String>();
        public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        private final InputStream in;
        private final OutputStream out;

        Exchange(InputStream in, OutputStream out) throws IOException
        {
            this.in = in;
            this.out = out;
            String[] line = readLine(in).split(" ");
            for (String h = readLine(in); h.length() > 0; h = readLine(in))
                headers.put(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
            method = line[0];
            int q = line[1].indexOf('?');
            path = URLDecoder.decode(q < 0 ? line[1] : line[1].substring(0, q), "UTF-8");
            if (q >= 0)
                for (String p : line[1].substring(q + 1).replace("+", "%2B").split("&"))
                    if (p.length() > 0)
                        query.put(URLDecoder.decode(p.replaceFirst("=.*", ""), "UTF-8"),
                            p.indexOf('=') < 0 ? "" : URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8"));
        }

        /** The request body. */
        public byte[] body() throws IOException
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            bodyTo(b);
            return b.toByteArray();
        }

        /** Writes the request body into the file (replacing it once the body is complete); returns its length. */
        public long bodyTo(File file) throws IOException
        {
            File part = new File(file.getParentFile(), "." + UUID.randomUUID());
            try (OutputStream f = Files.newOutputStream(part.toPath()))
            {
                bodyTo(f);
            }
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.length();
        }

        private void bodyTo(OutputStream to) throws IOException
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

        /** Answers with the status, the headers (may be null) and the body (may be null). */
        public void respond(int status, Map<String, String> h, byte[] body) throws IOException
        {
            writeHead(status, h, body == null ? 0 : body.length);
            if (body != null && !method.equals("HEAD"))
                out.write(body);
            out.flush();
        }

        /** Answers with the file, or the one byte range of the Range header (206). */
        public void respond(File file, Map<String, String> h) throws IOException
        {
            long first = 0;
            long last = file.length() - 1;
            int status = 200;
            h = (h == null) ? new LinkedHashMap<String, String>() : h;
            Matcher m = RANGE.matcher(String.valueOf(headers.get("Range")));
            if (m.matches())
            {
                first = Long.parseLong(m.group(1));
                if (m.group(2).length() > 0)
                    last = Math.min(last, Long.parseLong(m.group(2)));
                status = 206;
                h.put("Content-Range", "bytes " + first + "-" + last + "/" + file.length());
            }
            send(status, h, file, first, Math.max(0, last - first + 1));
        }

        /** Answers with length bytes of the file from first on. */
        public void send(int status, Map<String, String> h, File file, long first, long length) throws IOException
        {
            writeHead(status, h, length);
            if (!method.equals("HEAD") && length > 0)
                try (InputStream f = new FileInputStream(file))
                {
                    f.skipNBytes(first);
                    copy(f, out, length);
                }
            out.flush();
        }

        private void writeHead(int status, Map<String, String> h, long length) throws IOException
        {
            StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
                .append(status < 300 ? "OK" : status < 400 ? "Redirect" : "Error").append("\r\n");
            if (h != null)
                for (Map.Entry<String, String> e : h.entrySet())
                    sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            if (status != 204)
                sb.append("Content-Length: ").append(length).append("\r\n");
            sb.append("Connection: close\r\n\r\n");
            out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private RestServer()
    {
    }

    /** Serves the handler on the loopback port (0: any free port) in daemon threads. */
    public static ServerSocket start(String name, int port, final Handler handler) throws IOException
    {
        final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final ExecutorService workers = Executors.newCachedThreadPool();
        Thread acceptor = new Thread(name)
        {
            public void run()
            {
                try
                {
                    while (true)
                    {
                        final Socket s = socket.accept();
                        workers.execute(() -> serve(s, handler));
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
        return socket;
    }

    private static void serve(Socket s, Handler handler)
    {
        try (Socket c = s)
        {
            handler.serve(new Exchange(new BufferedInputStream(c.getInputStream()), c.getOutputStream()));
        }
        catch (IOException e)
        {
            // the client went away
        }
    }

    /** A file or folder under the root named by a relative path, which must stay below the root. */
    public static File file(File root, String path) throws IOException
    {
        File f = new File(root, path).getCanonicalFile();
        if (!f.getPath().startsWith(root.getCanonicalPath()))
            throw new IOException("outside the root: " + path);
        return f;
    }

    /** Stores the properties in the file. */
    public static void save(Properties p, File file) throws IOException
    {
        try (OutputStream out = new FileOutputStream(file))
        {
            p.store(out, null);
        }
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
