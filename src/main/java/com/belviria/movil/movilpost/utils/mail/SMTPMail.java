package com.belviria.movil.movilpost.utils.mail;

import com.belviria.movil.movilpost.config.Conf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Mail sent by this app itself through an SMTP account. The body is HTML and the files go as
 * attachments. When the port is the SSL port the connection is SSL from the start; otherwise it
 * is plain and upgraded with STARTTLS when the server offers it.
 */
public class SMTPMail implements Mail {

    /**
     * Connect and read timeout, so a dead server ends in a MessagingException instead of a hang.
     */
    private static final String TIMEOUT_MS = "30000";

    private final String host, port, sport, from, personal, psw;
    private String[] to = new String[0];
    private String subject = "";
    private String html = "";
    private final List<File> files = new ArrayList<>();

    public SMTPMail(String host, String port, String sport, String from, String personal, String psw) {
        this.host = host;
        this.port = port;
        this.sport = sport;
        this.from = from;
        this.personal = personal;
        this.psw = psw;
    }

    /**
     * The notifications account as configured in Conf at the time of the call.
     */
    public static SMTPMail notificaciones() {
        Conf conf = Conf.inst;
        return new SMTPMail(conf.email_host, conf.email_port, conf.email_sport,
                conf.email_from, conf.email_personal, conf.email_psw);
    }

    @Override
    public String[] getTo() {
        return to;
    }

    @Override
    public void setTo(String[] to) {
        this.to = to;
    }

    @Override
    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public void attachText(String text) {
        html = text;
    }

    /**
     * A missing or unreadable file throws at once, before anything is sent.
     */
    @Override
    public void attachFile(File file) {
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new RuntimeException("No se puede adjuntar el archivo: " + file);
        }
        files.add(file);
    }

    /**
     * Blank recipients are skipped. A wrong user or password throws
     * AuthenticationFailedException; any other SMTP failure throws MessagingException.
     */
    @Override
    public boolean send() throws Exception {
        Session session = Session.getInstance(propiedades(), new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(from, psw);
            }
        });

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from, personal, "UTF-8"));
        message.setRecipients(Message.RecipientType.TO, destinatarios());
        message.setSubject(subject, "UTF-8");

        Multipart multipart = new MimeMultipart();
        MimeBodyPart cuerpo = new MimeBodyPart();
        cuerpo.setContent(html == null ? "" : html, "text/html; charset=UTF-8");
        multipart.addBodyPart(cuerpo);
        for (File file : files) {
            MimeBodyPart adjunto = new MimeBodyPart();
            adjunto.attachFile(file);
            multipart.addBodyPart(adjunto);
        }
        message.setContent(multipart);
        message.setSentDate(new java.util.Date());

        Transport.send(message);
        return true;
    }

    private Properties propiedades() {
        Properties props = new Properties();
        String puerto = port.trim();
        props.put("mail.smtp.host", host.trim());
        props.put("mail.smtp.port", puerto);
        props.put("mail.smtp.connectiontimeout", TIMEOUT_MS);
        props.put("mail.smtp.timeout", TIMEOUT_MS);
        props.put("mail.smtp.writetimeout", TIMEOUT_MS);
        // Without a password there is nothing to authenticate with.
        props.put("mail.smtp.auth", String.valueOf(psw != null && !psw.isEmpty()));
        if (puerto.equals(sport == null ? null : sport.trim())) {
            props.put("mail.smtp.ssl.enable", "true");
        } else {
            props.put("mail.smtp.starttls.enable", "true");
        }
        return props;
    }

    private InternetAddress[] destinatarios() throws MessagingException {
        List<InternetAddress> lista = new ArrayList<>();
        if (to != null) {
            for (String addr : to) {
                if (addr != null && !addr.trim().isEmpty()) {
                    lista.add(new InternetAddress(addr.trim(), true));
                }
            }
        }
        return lista.toArray(new InternetAddress[0]);
    }
}
