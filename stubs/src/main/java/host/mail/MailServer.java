/*
 * Stands in for the mail server the engine's e-mail services send to: an SMTP server (SubEthaSMTP)
 * on 127.0.0.1, port host.mail.port (0: a free one, then published as host.mail.port), that
 * accepts every message and stores it, once for each recipient, as
 * <host.mail.dir>/<recipient>/<time>-<n>.eml (the message as received). Point the domain's SMTP
 * configuration at it: SmtpHostName 127.0.0.1, SmtpPort host.mail.port, EmailServicesEnabled true.
 */
package host.mail;

import host.Host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.helper.SimpleMessageListenerAdapter;
import org.subethamail.smtp.server.SMTPServer;

public final class MailServer
{
    private static SMTPServer server;
    private static File mailboxes;
    private static final AtomicLong count = new AtomicLong();

    private MailServer()
    {
    }

    /** Starts the server, once. */
    public static synchronized void start()
    {
        if (server != null)
            return;
        mailboxes = mailboxes();
        server = new SMTPServer(new SimpleMessageListenerAdapter(new SimpleMessageListener()
        {
            public boolean accept(String from, String recipient)
            {
                return true;
            }

            public void deliver(String from, String recipient, InputStream data) throws IOException
            {
                File box = new File(mailboxes, recipient.toLowerCase().replaceAll("[^a-z0-9@._-]", "_"));
                box.mkdirs();
                File part = new File(box, "." + System.nanoTime() + ".part");
                Files.copy(data, part.toPath());
                Files.move(part.toPath(), new File(box, System.currentTimeMillis() + "-" + count.incrementAndGet() + ".eml").toPath());
            }
        }));
        server.setBindAddress(InetAddress.getLoopbackAddress());
        int port = Integer.parseInt(Host.setting("host.mail.port", "2525"));
        if (port == 0)
        {
            // a free port, published as host.mail.port for the SMTP configuration
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
            {
                port = free.getLocalPort();
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
        server.setPort(port);
        server.start();
        System.setProperty("host.mail.port", String.valueOf(port));
    }

    /** The folder holding a folder of received messages for each recipient. */
    public static File mailboxes()
    {
        return new File(Host.setting("host.mail.dir", new File(System.getProperty("java.io.tmpdir"), "mail").getPath()));
    }
}
