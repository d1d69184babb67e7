/*
 * Sends one plain-text mail asynchronously: construct it, then call start(), and run() builds the
 * message and hands it to Transport. Failures are logged to the tfa logger rather than thrown, so
 * the caller learns of them only from the log.
 */
package oracle.rat.tfa.util;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Sends one mail, on a thread of its own, through the SMTP server that config.properties names. */
public class Notification extends Thread {
    private final String from;
    private final String to;
    private final String cc;
    private final String bcc;
    private final String subject;
    private final String body;

    public Notification(String from, String to, String cc, String bcc, String subject, String body) {
        super("Notification");
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.body = body;
    }

    @Override
    public void run() {
        // The session is built from the Properties.config object current when run() executes, so a
        // config reloaded before sending is used.
        try {
            // config.properties sets mail.smtp.host and mail.smtp.port
            MimeMessage message = new MimeMessage(Session.getInstance(Properties.config));
            message.setFrom(new InternetAddress(from));
            // parse accepts a comma-separated list, so one mail can reach several addresses; a
            // malformed address throws AddressException, a MessagingException, which is logged.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            if (cc != null) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
            }
            if (bcc != null) {
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
            }
            message.setSubject(subject);
            message.setText(body);
            // Transport.send connects, sends and closes on each call; runtime exceptions are not
            // caught and end the thread.
            Transport.send(message);
            TFACLogger.logger.info("Mail sent to " + to + " subject " + subject);
        } catch (MessagingException e) {
            TFACLogger.logger.error("Failed to send mail to " + to + " subject " + subject, e);
        }
    }
}
