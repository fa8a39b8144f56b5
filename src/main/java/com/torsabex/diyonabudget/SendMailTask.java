/*
 * Sends one plain-text e-mail on a background thread and returns whether it was handed to the SMTP
 * server. It logs in with SMTP AUTH over STARTTLS. The five string parameters are positional:
 * sender address, sender password, recipients, subject and body. The sender address is both the
 * login name and the From header.
 */
package com.torsabex.diyonabudget;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one e-mail over SMTP.
 * execute(fromAddress, fromPassword, to, subject, body); the SMTP host and port are read at run time
 * from the settings diy.smtp.host / diy.smtp.port.
 */
public class SendMailTask extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... params) {
        final String from = params[0];
        final String password = params[1];

        Properties props = new Properties();
        // When the system property is unset, the built-in default host is used.
        props.put("mail.smtp.host", System.getProperty("diy.smtp.host", "smtp.app-mail.example"));
        // Integer.getInteger returns 587 when the property is missing or not a parsable int. The
        // value is turned back into a String to be stored in the Properties.
        props.put("mail.smtp.port", String.valueOf(Integer.getInteger("diy.smtp.port", 587)));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");

        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(from, password);
            }
        });

        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            // InternetAddress.parse accepts a comma-separated list, so params[2] may name several
            // recipients. A malformed address throws AddressException, a MessagingException, which
            // ends in false.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(params[2]));
            message.setSubject(params[3], "UTF-8");
            message.setText(params[4], "UTF-8");
            // Transport.send opens the connection, sends and closes it within this call.
            Transport.send(message);
            return true;
        } catch (MessagingException e) {
            Log.i("--- ", "SendMailTask: " + e);
            return false;
        }
    }
}
