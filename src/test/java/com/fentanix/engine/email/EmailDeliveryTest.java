/*
 * Sends one message through EmailServices to the in-process mail server from host.mail, then reads
 * the files that server stored per recipient. The test itself fills the session, transport and
 * connection flag that SmtpSend reads. It wraps the calls in a handler call context, entered
 * before them and left in a finally block. Each delivered file is parsed back into a MimeMessage
 * to check subject, body and headers.
 */
package com.fentanix.engine.email;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.engine.context.HandlerCallContextImpl;

import host.mail.MailServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * Notification mail leaves through an SMTP transport set up as SmtpOpen sets it up for a plain
 * (not SSL) server, and reaches the local mail server, which keeps it for every recipient.
 */
public class EmailDeliveryTest {

    static {
        // Set when the class initializes, before any test method runs.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    @Test
    public void aMessageIsDeliveredToEveryRecipientsMailbox() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is closed at once so the
        // mail server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The mail server reads its port and folder from these properties, so they are set before
        // start.
        System.setProperty("host.mail.port", String.valueOf(port));
        System.setProperty("host.mail.dir", Files.createTempDirectory("mail").toString());
        MailServer.start();

        HandlerCallContextImpl.enter();
        try {
            EmailServices ems = new EmailServices();
            Properties props = new Properties();
            props.put("mail.smtp.host", "127.0.0.1");
            props.put("mail.smtp.port", port);
            props.put("mail.smtp.auth", "false");
            ems.session = Session.getInstance(props);
            ems.tr = ems.session.getTransport("smtp");
            // Connects with null user and password, matching mail.smtp.auth set to false.
            ems.tr.connect("127.0.0.1", null, null);
            ems.goodConnection = true;
            // 0 means success; Bob is addressed only through the third address list.
            assertEquals(0, ems.SmtpSend("ann@example.com", null, "Bob@Example.com", "engine@example.com", null,
                "Document checked in", "Plan v2 is in.", null, null));
            ems.SmtpClose();
        } finally {
            HandlerCallContextImpl.leave();
        }

        for (String box : new String[] { "ann@example.com", "bob@example.com" }) {
            File[] mails = new File(MailServer.mailboxes(), box).listFiles();
            assertEquals(1, mails.length, box);
            try (InputStream in = new FileInputStream(mails[0])) {
                MimeMessage m = new MimeMessage(null, in);
                assertEquals("Document checked in", m.getSubject());
                assertEquals("Plan v2 is in.", ((String) m.getContent()).trim());
                // Bob still receives the message, yet no stored copy carries a Bcc header.
                assertNull(m.getHeader("Bcc"));
            }
        }
    }
}
