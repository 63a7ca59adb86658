/*
 * Tests EmailServices.SmtpSend and EmsParamSubstitute without a network. setUp replaces the
 * service's transport with an anonymous subclass whose sendMessage only appends the message to the
 * sent list, and it marks the connection good. Each test calls SmtpSend with address lists and
 * text, then checks the return code and the captured MimeMessage objects. A handler call context
 * is entered before each test and left after it.
 */
package com.fentanix.engine.email;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.context.HandlerCallContextImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Notification mail is composed as MIME messages, in batches of at most 30 recipients a list,
 * and handed to the open transport (here one that keeps the messages instead of sending them).
 */
public class EmailServicesTest {

    static {
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    /**
     * Filled by the stub transport; JUnit creates a new instance for each test, so every test
     * starts with an empty list.
     */
    private final List<MimeMessage> sent = new ArrayList<MimeMessage>();
    private EmailServices ems;

    @BeforeEach
    public void setUp() {
        // The mail handler runs inside a handler call context, where its errors are logged.
        HandlerCallContextImpl.enter();
        ems = new EmailServices();
        ems.session = Session.getInstance(new Properties());
        // Overriding sendMessage is enough to capture output, and nothing connects to localhost.
        ems.tr = new Transport(ems.session, new URLName("smtp://localhost")) {
            public void sendMessage(Message msg, Address[] rcpts) {
                sent.add((MimeMessage) msg);
            }
        };
        ems.goodConnection = true;
        // The sender address every test uses unless it changes this value.
        ems.DEFAULT_FROM_NAME = "engine@example.com";
    }

    @AfterEach
    public void tearDown() {
        HandlerCallContextImpl.leave();
    }

    private static String names(int n, String prefix) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(i == 0 ? "" : ", ").append(prefix).append(i).append("@example.com");
        return sb.toString();
    }

    @Test
    public void composesOneMessagePerBatchOfThirtyRecipients() throws Exception {
        // 65 To and 10 Cc addresses are split into batches of 30 per list: To gives 30, 30 and 5,
        // while all 10 Cc fit in the first message.
        int rc = ems.SmtpSend(names(65, "to"), names(10, "cc"), null, null, null,
                "Caf\u00e9 changed", "<p>done</p>", "text/html", null);
        assertEquals(0, rc);
        assertEquals(3, sent.size());
        int[] to = { 30, 30, 5 };
        int[] cc = { 10, 0, 0 };
        for (int i = 0; i < 3; i++) {
            MimeMessage m = sent.get(i);
            // saveChanges refreshes the headers from the content, so the Content-Type read below
            // includes the charset.
            m.saveChanges();
            assertEquals(to[i], m.getRecipients(Message.RecipientType.TO).length);
            Address[] c = m.getRecipients(Message.RecipientType.CC);
            assertEquals(cc[i], c == null ? 0 : c.length);
            assertEquals("engine@example.com", m.getFrom()[0].toString());
            assertEquals("Caf\u00e9 changed", m.getSubject());
            // The non-ASCII subject is UTF-8 Q-encoded in the raw header, while getSubject decodes
            // it back.
            assertTrue(m.getHeader("Subject")[0].startsWith("=?UTF-8?Q?"), m.getHeader("Subject")[0]);
            assertEquals("text/html; charset=UTF-8", m.getContentType());
        }
        // Addresses keep their order, so the third message starts at the 61st To address, to60.
        assertEquals("to60@example.com", sent.get(2).getRecipients(Message.RecipientType.TO)[0].toString());
    }

    @Test
    public void badAddressOrClosedConnectionSendsNothing() {
        // One invalid Cc address stops the whole send with the bad-address code.
        int rc = ems.SmtpSend("ok@example.com", "not an address@", null, null, null, "s", "b", null, null);
        assertEquals(ClbReasonCode.EMS_SMTP_SEND_ERROR_BAD_ADDRESS.messageId(), rc);
        // With the connection flag false the send fails with the connection code, and sent stays
        // empty after both calls.
        ems.goodConnection = false;
        rc = ems.SmtpSend("ok@example.com", null, null, null, null, "s", "b", null, null);
        assertEquals(ClbReasonCode.EMS_SMTP_SEND_ERROR_CONNECTION.messageId(), rc);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void senderFallsBackToPlaceholderWhenNoDefaultIsSet() throws Exception {
        // A blank default and an empty from argument leave no sender, so a fixed placeholder is
        // used; the reply-to default still applies and null subject and body are accepted.
        ems.DEFAULT_FROM_NAME = " ";
        ems.DEFAULT_REPLY_TO_NAME = "desk@example.com";
        assertEquals(0, ems.SmtpSend("a@example.com", null, null, "", null, null, null, null, null));
        MimeMessage m = sent.get(0);
        assertEquals("unknown@unknown.com", m.getFrom()[0].toString());
        assertEquals("desk@example.com", m.getReplyTo()[0].toString());
    }

    @Test
    public void templateParametersAreSubstituted() {
        Properties p = new Properties();
        p.setProperty("user", "alice");
        p.setProperty("doc", "Plan");
        // Known names are replaced, an unknown ${other} is left as written, and a null template
        // gives an empty string.
        assertEquals("alice changed Plan (${other})",
                EmailServices.EmsParamSubstitute("${user} changed ${doc} (${other})", p));
        assertEquals("", EmailServices.EmsParamSubstitute(null, p));
    }
}
