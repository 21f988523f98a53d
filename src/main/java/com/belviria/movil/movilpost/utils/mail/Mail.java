/*
 * Contract for composing an email (recipients, subject, text and attached files) and sending it.
 */
package com.belviria.movil.movilpost.utils.mail;

import java.io.File;

public interface Mail {
    String[] getTo();

    void setTo(String[] to);

    void setSubject(String subject);

    void attachText(String text);

    void attachFile(File file);

    boolean send() throws Exception;
}
