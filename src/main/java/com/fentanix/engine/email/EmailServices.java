/*
 * Wraps a JavaMail SMTP session that sends email using settings read from the server's SMTP
 * configuration object. Callers call SmtpOpen, then any number of SmtpSend calls, then SmtpClose.
 * The goodConnection flag is set only after a successful connect, and SmtpSend and SmtpClose both
 * check it; the Transport opened in SmtpOpen is shared by every send. SmtpSend splits large
 * recipient lists into batches of at most 30 addresses per header and reports 0 for success or a
 * ClbReasonCode message id. EmsParamSubstitute is a separate static helper that fills ${key}
 * placeholders in a template.
 */
package com.fentanix.engine.email;

import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.collaboration.activitystream.impl.LoggerService;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.util.Encryption;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class EmailServices
{

    /**
     * Set true only after SmtpOpen connects, and set back to false by SmtpClose; SmtpSend refuses
     * to send while it is false.
     */
    Boolean     goodConnection;
    Session     session;
    /**
     * Transport connected in SmtpOpen and reused for every message that SmtpSend sends.
     */
    Transport   tr;

    GCDObject   smtpConfig;
    
    /**
     * These configuration values are read afresh on every SmtpOpen call, so changes take effect at
     * the next open.
     */
    Boolean     EMAIL_SERVICES_ENABLED;
    String      SMTP_HOST_NAME;
    Integer     SMTP_PORT;
    String      SMTP_SERVER_LOGIN_ID;
    byte []     SMTP_SERVER_LOGIN_PASSWORD;
    /**
     * Plain-text password produced by decrypting the stored binary value; it is passed to
     * Transport.connect.
     */
    String      SMTP_SERVER_LOGIN_PASSWORD_decoded;
    Boolean     IS_SSL_ENABLED;
    /**
     * Derived from a prefix on the configured host name, not read from configuration.
     */
    Boolean     IS_STARTTLS_ENABLED;
    Boolean     VALIDATE_CERTIFICATE_HOST;
    Boolean     VALIDATE_SERVER_CERTIFICATE;
    String      DEFAULT_FROM_NAME;
    String      DEFAULT_REPLY_TO_NAME;
            
    public void SmtpOpen()
    {
        goodConnection = false;

        smtpConfig = ServerConfigHelper.getConfigObject(GCDObjectType.SMTP_CONFIGURATION);
        
        EMAIL_SERVICES_ENABLED              = smtpConfig.getBooleanValue(GCDAttributeId.EMAIL_SERVICES_ENABLED, 0);
        SMTP_HOST_NAME                      = smtpConfig.getStringValue( GCDAttributeId.SMTP_HOST_NAME, 0);
        SMTP_PORT                           = smtpConfig.getIntegerValue(GCDAttributeId.SMTP_PORT, 0, 0);
        SMTP_SERVER_LOGIN_ID                = smtpConfig.getStringValue( GCDAttributeId.SMTP_SERVER_LOGIN_ID, 0);
        SMTP_SERVER_LOGIN_PASSWORD          = smtpConfig.getBinaryValue( GCDAttributeId.SMTP_SERVER_LOGIN_PASSWORD, 0);
        IS_SSL_ENABLED                      = smtpConfig.getBooleanValue(GCDAttributeId.IS_SSL_ENABLED, 0);
        VALIDATE_CERTIFICATE_HOST           = smtpConfig.getBooleanValue(GCDAttributeId.VALIDATE_CERTIFICATE_HOST, 0);
        VALIDATE_SERVER_CERTIFICATE         = smtpConfig.getBooleanValue(GCDAttributeId.VALIDATE_SERVER_CERTIFICATE, 0);
        DEFAULT_FROM_NAME                   = smtpConfig.getStringValue( GCDAttributeId.DEFAULT_FROM_NAME, 0);
        DEFAULT_REPLY_TO_NAME               = smtpConfig.getStringValue( GCDAttributeId.DEFAULT_REPLY_TO_NAME, 0);
        
        SMTP_SERVER_LOGIN_PASSWORD_decoded  = Encryption.masterDecryptDecodeString(this.SMTP_SERVER_LOGIN_PASSWORD);
        
        /* support for STARTTLS mode */
        this.IS_STARTTLS_ENABLED = (this.SMTP_HOST_NAME != null) && this.SMTP_HOST_NAME.startsWith("STARTTLS:");
        // A host configured as "STARTTLS:" followed by a name selects STARTTLS mode. The
        // 9-character prefix is stripped, leaving only the name. SSL is forced off so that the
        // plain smtp transport is used and then upgraded.
        if (this.IS_STARTTLS_ENABLED) {
            this.SMTP_HOST_NAME = this.SMTP_HOST_NAME.substring(9);
            this.IS_SSL_ENABLED = false;
        }

        // When the service is disabled or has no host, the method returns with goodConnection
        // still false, so later sends return the connection error id rather than throwing.
        if (!this.EMAIL_SERVICES_ENABLED) {
            LoggerService.logException(new ClbRuntimeException(ClbReasonCode.EMS_SMTP_OPEN_ERROR_DISABLED, null));
            return;
        }
        // A port of zero counts as unset, the same as a missing host.
        if ((this.SMTP_HOST_NAME == null) || (this.SMTP_PORT == 0)) {
            LoggerService.logException(new ClbRuntimeException(ClbReasonCode.EMS_SMTP_OPEN_ERROR_HOST, null));
            return;
        }

        Properties props = new Properties();
        // JavaMail reads only the property prefix that matches the transport protocol, so the
        // smtps transport needs mail.smtps keys and the smtp transport needs mail.smtp keys.
        if (this.IS_SSL_ENABLED) {
            props.put("mail.smtps.host",                    this.SMTP_HOST_NAME);
            props.put("mail.smtps.port",                    this.SMTP_PORT);
            props.put("mail.smtps.connectiontimeout",       "15000");   // 15 sec
            props.put("mail.smtps.timeout",                 "15000");   // 15 sec
            props.put("mail.smtps.writetimeout",            "15000");   // 15 sec
            props.put("mail.smtps.localhost",               "localhost");
            props.put("mail.smtps.auth",                    "true");
            props.put("mail.smtps.ssl.enable",              "true");
            // Whether the server certificate's host name is checked follows
            // VALIDATE_CERTIFICATE_HOST.
            props.put("mail.smtps.ssl.checkserveridentity", String.valueOf(this.VALIDATE_CERTIFICATE_HOST));
        } else {
            props.put("mail.smtp.host",                     this.SMTP_HOST_NAME);
            props.put("mail.smtp.port",                     this.SMTP_PORT);
            props.put("mail.smtp.connectiontimeout",        "15000");
            props.put("mail.smtp.timeout",                  "15000");   // 15 sec
            props.put("mail.smtp.writetimeout",             "15000");   // 15 sec
            props.put("mail.smtp.localhost",                "localhost");
            // Plain SMTP does not request authentication unless the STARTTLS block below turns it
            // on.
            props.put("mail.smtp.auth",                     "false");
            props.put("mail.smtp.ssl.enable",               "false");
        }
        // Because SSL was forced off above, STARTTLS always runs in the smtp branch, and these
        // mail.smtp keys override the values just set there.
        if (this.IS_STARTTLS_ENABLED) {
            props.put("mail.smtp.starttls.enable",          "true");
            props.put("mail.smtp.starttls.required",        "true");
            props.put("mail.smtp.ssl.checkserveridentity",  String.valueOf(this.VALIDATE_CERTIFICATE_HOST));
            props.put("mail.smtp.auth",                     "true");    // STARTTLS requires AUTH
        }

        try {
            // Session.getInstance builds a new session from these properties rather than sharing
            // the default one.
            this.session = Session.getInstance(props);

            if (this.IS_SSL_ENABLED) {
                this.tr = this.session.getTransport("smtps");
            } else {
                this.tr = this.session.getTransport("smtp");
            }

            // Any failure while getting the transport or connecting is caught below and only
            // logged, which leaves goodConnection false.
            this.tr.connect(this.SMTP_HOST_NAME, this.SMTP_SERVER_LOGIN_ID, this.SMTP_SERVER_LOGIN_PASSWORD_decoded);

            this.goodConnection = true;

        } catch (Exception e) {
            LoggerService.logException(new ClbRuntimeException(ClbReasonCode.EMS_SMTP_OPEN_ERROR_CONNECTION, null, e));
        }

        return;
    }

    public int SmtpSend(String toNames, String ccNames, String bccNames, String fromNames, String replyToNames, String subject, String body, String bodyContentType, String bodyContentCharset)
    {
        // Without a successful SmtpOpen, the call returns the connection error id at once and
        // sends nothing.
        if (!this.goodConnection) {
            LoggerService.logException(new ClbRuntimeException(ClbReasonCode.EMS_SMTP_SEND_ERROR_CONNECTION, null));
            return ClbReasonCode.EMS_SMTP_SEND_ERROR_CONNECTION.messageId();
        }

        if (toNames == null) { toNames = ""; }
        if (ccNames == null) { ccNames = ""; }
        if (bccNames == null) { bccNames = ""; }
        // A blank or missing sender falls back to the configured default. If that is blank too, a
        // fixed placeholder address is used.
        if ((fromNames == null) || (fromNames.trim().equals(""))) {
            if ((this.DEFAULT_FROM_NAME == null) || (this.DEFAULT_FROM_NAME.trim().equals(""))) {
                fromNames = "unknown@unknown.com";
            } else {
                fromNames = this.DEFAULT_FROM_NAME;
            }
        }
        // Only a null reply-to takes the default. An empty string passed in stays empty and yields
        // no Reply-To addresses.
        if (replyToNames == null) { 
            if (this.DEFAULT_REPLY_TO_NAME != null) {
                replyToNames = this.DEFAULT_REPLY_TO_NAME;
            } else {
                replyToNames = "";
            }
        }
        if (subject == null)  { subject = ""; }
        if (body == null)  { body = ""; }
        // The charset chosen here is also used to encode the subject.
        if (bodyContentType == null)  { bodyContentType = "text/plain"; }
        if (bodyContentCharset == null)  { bodyContentCharset = "UTF-8"; }

        InternetAddress[] TOaddress = null;
        InternetAddress[] CCaddress = null;
        InternetAddress[] BCCaddress = null;

        try {
            // Strict parsing rejects a malformed list with AddressException, while an empty string
            // parses to an empty array. A bad address in any one list aborts the whole send before
            // anything goes out.
            TOaddress = InternetAddress.parse(toNames, true);
            CCaddress = InternetAddress.parse(ccNames, true);
            BCCaddress = InternetAddress.parse(bccNames, true);
        } catch (AddressException e) {
            LoggerService.logException(new ClbRuntimeException(ClbReasonCode.EMS_SMTP_SEND_ERROR_BAD_ADDRESS, null, e));
            return ClbReasonCode.EMS_SMTP_SEND_ERROR_BAD_ADDRESS.messageId();
        }
        
        //To avoid sending to too much recipients at same line.
        //Divide the recipients to more than one batch of recipients.
        //Send to one batch of recipients at time. 
        
        final int MAXGROUPSIZE = 30;        //Max number of recipients in TO/CC/BCC per batch of recipients
        // The batch count depends on the largest of the three lists. For example, 65 TO, 10 CC and
        // no BCC give MaxRecipients 65 and TotalGroups ceil(65/30) = 3. If all three lists are
        // empty, TotalGroups is 0, no message is sent, and 0 is returned.
        final int MaxRecipients = Math.max( //Biggest group in TO/CC/BCC
            TOaddress.length, 
            Math.max(CCaddress.length, BCCaddress.length)); 
        final int TotalGroups = (int)Math.ceil(MaxRecipients / (double)MAXGROUPSIZE);//Total batch of recipients
        int idxTO = 0, idxCC = 0, idxBCC = 0;
                
        for (int g = 0; g < TotalGroups; g++)
        {
            //Get the sublist of recipients
            ArrayList<InternetAddress> TOtemp = new ArrayList<InternetAddress>();
            ArrayList<InternetAddress> CCtemp = new ArrayList<InternetAddress>();
            ArrayList<InternetAddress> BCCtemp = new ArrayList<InternetAddress>();
            // Each pass takes up to 30 addresses from each list independently. With 65 TO and 10
            // CC, batch 0 gets 30 TO and all 10 CC, batch 1 gets 30 TO and no CC, and batch 2 gets
            // the last 5 TO.
            for (int x = 0; x < MAXGROUPSIZE; x++)
            {
                if (idxTO < TOaddress.length)
                {
                    TOtemp.add(TOaddress[idxTO]);
                    idxTO++;
                }

                if (idxCC < CCaddress.length)
                {
                    CCtemp.add(CCaddress[idxCC]);
                    idxCC++;
                }
                
                if (idxBCC < BCCaddress.length)
                {
                    BCCtemp.add(BCCaddress[idxBCC]);
                    idxBCC++;
                }
            }        

            //The current batch of recipients
            InternetAddress[] TOgroup = new InternetAddress[TOtemp.size()];
            InternetAddress[] CCgroup = new InternetAddress[CCtemp.size()];
            InternetAddress[] BCCgroup = new InternetAddress[BCCtemp.size()];
            for (int i = 0; i < TOtemp.size(); i++)
                TOgroup[i] = TOtemp.get(i);
            for (int i = 0; i < CCtemp.size(); i++)
                CCgroup[i] = CCtemp.get(i);
            for (int i = 0; i < BCCtemp.size(); i++)
                BCCgroup[i] = BCCtemp.get(i);

            //send current batch of recipients
            try {

                // A separate message is built for each batch, with the same sender, subject and
                // body but that batch's recipient headers.
                Message msg = new MimeMessage(this.session);
                msg.setFrom(new InternetAddress(fromNames));

                msg.setReplyTo(InternetAddress.parse(replyToNames, true));

                msg.setRecipients(Message.RecipientType.TO, TOgroup);
                msg.setRecipients(Message.RecipientType.CC, CCgroup);
                msg.setRecipients(Message.RecipientType.BCC, BCCgroup);

                // Q-encoding in the body charset carries non-ASCII subjects;
                // MimeUtility.encodeText leaves plain ASCII text unchanged.
                msg.setSubject(MimeUtility.encodeText(subject, bodyContentCharset, "Q"));
                msg.setSentDate(new Date());
                
                msg.setContent(body, bodyContentType+"; charset="+bodyContentCharset);
                
                // The envelope recipients are the TO, CC and BCC arrays together, so every address
                // in the batch is delivered to, BCC included.
                this.tr.sendMessage(msg, msg.getAllRecipients());

            } catch (SendFailedException e) {
                // SendFailedException extends MessagingException, so it must be caught first to
                // get its own code; the sweep handler treats this code as a final failure. Any
                // failed batch returns at once, and batches already sent stay sent.
                e.printStackTrace();
                System.out.println("SmtpSend() Err: SendFailedException");
                LoggerService.logException(new ClbRuntimeException(ClbReasonCode.EMS_SMTP_SEND_ERROR_SENDFAIL, null, e));
                return ClbReasonCode.EMS_SMTP_SEND_ERROR_SENDFAIL.messageId();
            } catch (MessagingException e) {
                e.printStackTrace();
                System.out.println("SmtpSend() Err: MessagingException");
                LoggerService.logException(new ClbRuntimeException(ClbReasonCode.EMS_SMTP_SEND_ERROR_MSGFAIL, null, e));
                return ClbReasonCode.EMS_SMTP_SEND_ERROR_MSGFAIL.messageId();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("SmtpSend() Err: Exception");
                LoggerService.logException(new ClbRuntimeException(ClbReasonCode.EMS_SMTP_SEND_ERROR_UNKNOWN, null, e));
                return ClbReasonCode.EMS_SMTP_SEND_ERROR_UNKNOWN.messageId();
            }
        }//end for
        
        return 0;
    }

    public void SmtpClose()
    {
        // Closing without an open connection only logs an error; nothing is thrown.
        if (!this.goodConnection) {
            LoggerService.logException(new ClbRuntimeException(ClbReasonCode.EMS_SMTP_CLOSE_ERROR_CONNECTION, null));
            return;
        }

        try {
            this.tr.close();
        } catch (Exception e) {
            LoggerService.logException(new ClbRuntimeException(ClbReasonCode.EMS_SMTP_CLOSE_ERROR_UNKNOWN, null, e));
        }

        // Cleared even when close throws, so the instance needs a new SmtpOpen before it can send
        // again.
        this.goodConnection = false;
        return;
    }
    
    /**
     * Replaces every ${key} occurrence with the matching property value; for example, template "Id
     * ${n}" with n=42 gives "Id 42". A null or empty template gives an empty string, and empty
     * params return the template unchanged.
     */
    public static String EmsParamSubstitute(String template, Properties params)
    {
        if (template == null) 
            return "";
        
        if (template.length() == 0)
            return "";
        
        if (params.size() == 0)
            return template;
        
        String merged_template = new String(template);   //Make a temp copy
        
        try {
            // propertyNames also includes keys from the Properties defaults. Keys are applied one
            // at a time in enumeration order, so a value that contains another ${key} is replaced
            // only if that key comes later.
            for (Enumeration e = params.propertyNames(); e.hasMoreElements(); ) 
            {
              String key = (String) e.nextElement();
              String value = params.getProperty(key);
              merged_template = merged_template.replace("${" + key + "}", value);
            }        
        } catch (Exception e) {
            // After logging, the text merged so far is still returned.
            LoggerService.logException(new ClbRuntimeException(ClbReasonCode.EMS_SMTP_PS_ERROR_UNKNOWN, null, e));
        }
        
        return merged_template;
    }
}
