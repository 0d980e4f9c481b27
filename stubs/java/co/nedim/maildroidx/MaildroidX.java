// Stand-in for MaildroidX (co.nedim.maildroidx), which no registry serves: the members the app
// calls, sending through JavaMail (com.sun.mail:javax.mail) over SMTP on a background thread.
package co.nedim.maildroidx;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MaildroidX {

    public interface onCompleteCallback {
        void onSuccess();

        void onFail(String errorMessage);

        /** Milliseconds to wait before the callback is called on the main thread. */
        long getTimeout();
    }

    public static class Builder {
        private MaildroidXType type = MaildroidXType.PLAIN;
        private String from, to, subject, body, smtp, username, password, port = "25";
        private boolean startTLS;
        private final List<String> cc = new ArrayList<>(), bcc = new ArrayList<>(), attachments = new ArrayList<>();
        private onCompleteCallback callback;

        public Builder type(MaildroidXType type) { this.type = type; return this; }
        public Builder from(String from) { this.from = from; return this; }
        public Builder to(String to) { this.to = to; return this; }
        public Builder subject(String subject) { this.subject = subject; return this; }
        public Builder body(String body) { this.body = body; return this; }
        public Builder smtp(String smtp) { this.smtp = smtp; return this; }
        public Builder smtpUsername(String username) { this.username = username; return this; }
        public Builder smtpPassword(String password) { this.password = password; return this; }
        public Builder port(String port) { this.port = port; return this; }
        public Builder isStartTLSEnabled(boolean startTLS) { this.startTLS = startTLS; return this; }
        public Builder cc(String address) { cc.add(address); return this; }
        public Builder cc(List<String> addresses) { cc.addAll(addresses); return this; }
        public Builder bcc(String address) { bcc.add(address); return this; }
        public Builder bcc(List<String> addresses) { bcc.addAll(addresses); return this; }
        public Builder attachment(String path) { attachments.add(path); return this; }
        public Builder attachments(List<String> paths) { attachments.addAll(paths); return this; }
        public Builder onCompleteCallback(onCompleteCallback callback) { this.callback = callback; return this; }

        public void send() {
            new Thread(() -> {
                String error = null;
                try {
                    Transport.send(buildMessage());
                } catch (Exception e) {
                    error = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                if (callback != null) {
                    final String failure = error;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (failure == null) callback.onSuccess();
                        else callback.onFail(failure);
                    }, callback.getTimeout());
                }
            }).start();
        }

        private Message buildMessage() throws Exception {
            Properties props = new Properties();
            props.put("mail.smtp.host", smtp);
            props.put("mail.smtp.port", port);
            props.put("mail.smtp.starttls.enable", String.valueOf(startTLS));
            boolean auth = username != null && !username.isEmpty();
            props.put("mail.smtp.auth", String.valueOf(auth));
            Session session = Session.getInstance(props, !auth ? null : new javax.mail.Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            });
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            for (String a : cc) message.addRecipients(Message.RecipientType.CC, InternetAddress.parse(a));
            for (String a : bcc) message.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(a));
            message.setSubject(subject, "UTF-8");
            MimeBodyPart text = new MimeBodyPart();
            if (type == MaildroidXType.HTML) text.setContent(body, "text/html; charset=utf-8");
            else text.setText(body, "UTF-8");
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(text);
            for (String path : attachments) {
                MimeBodyPart part = new MimeBodyPart();
                part.attachFile(new File(path));
                multipart.addBodyPart(part);
            }
            message.setContent(multipart);
            return message;
        }
    }
}
