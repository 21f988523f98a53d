/*
 * Encrypts and decrypts text with Triple DES under a key derived from the llave field, carrying
 * ciphertext as Base64 text. Strings become UTF-8 bytes, run through a fresh Cipher from
 * obtieneCipher, and are Base64-encoded; decryption runs the same steps in reverse. The static
 * cifrar and descifrar use one shared instance and turn any failure into the caller's default
 * value.
 */
package com.belviria.movil.movilpost.utils;

import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import juno.util.Base64;

public class Cifrar {
    /**
     * Shared instance behind the static cifrar and descifrar.
     */
    final static private Cifrar CIFRAR = new Cifrar();
    private final static Charset CHARSET = Charset.forName("UTF-8");
    public final String llave = "CHANGE_ME_KEY";
    public Cifrar() {
    }

    public static byte[] bytes(String str) {
        return str.getBytes(CHARSET);
    }

    public static String str(byte[] bytes) {
        return new String(bytes, CHARSET);
    }

    public Cipher obtieneCipher(boolean modoCodificacion) throws Exception {
        byte[] digestOfPasswordMd5 = MessageDigest.getInstance("MD5").digest(bytes(llave));
        // MD5 yields 16 bytes; copyOf pads them with 8 zero bytes to reach 24.
        byte[] keyBytes = Arrays.copyOf(digestOfPasswordMd5, 24); // Se requieren 24 bytes para generar una llave TripleDES
        SecretKeySpec key = new SecretKeySpec(keyBytes, "DESede");
        // A new Cipher is built on every call, so no cipher state carries over between calls.
        Cipher cipher = Cipher.getInstance("DESede");
        if(modoCodificacion) {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key);
        }
        return cipher;
    }

    public byte[] cifra(byte[] bytes) throws Exception {
        Cipher cipher = obtieneCipher(true);
        return cipher.doFinal(bytes);
    }

    public byte[] descifra(byte[] bytes) throws Exception {
        Cipher cipher = obtieneCipher(false);
        return cipher.doFinal(bytes);
    }

    public String cifraString(String str) throws Exception {
        byte[] bytes = cifra(bytes(str));
        return Base64.getEncoder().encodeToString(bytes);
    }

    public String descifraString(String str) throws Exception {
        // Invalid Base64, or ciphertext that doesn't match this key, makes this step or descifra
        // throw.
        byte[] bytes = Base64.getDecoder().decode(str);
        return str(descifra(bytes));
    }

    public static String cifrar(String str, String defaultStr) {
        try {
            return CIFRAR.cifraString(str);
        } catch (Exception e) {
            Log.e("Cifrar", e.getMessage(), e);
            // Any failure is logged and the default returned, so callers never see an exception.
            return defaultStr;
        }
    }

    public static String descifrar(String str, String defaultStr) {
        try {
            return CIFRAR.descifraString(str);
        } catch (Exception e) {
            Log.e("Cifrar", e.getMessage(), e);
            return defaultStr;
        }
    }

    public static void main(String... args) throws Exception {
        // Round trip: prints the Base64 ciphertext, then the text recovered from it.
        String str = cifrar("CHANGE_ME_PASSWORD", "CHANGE_ME_PASSWORD");
        System.out.println(str);
        str = descifrar(str, str);
        System.out.println(str);
    }
}
