/*
 * Holds the Google API base address and the Drive scope built from it.
 */
package com.belviria.movil.movilpost.api.drive;

public class GoogleOAuth {

    public final static String SITE_URL = "https://www.googleapis.com/";
    public final static String SCOPE = SITE_URL + "auth/drive";
}
