// Stand-in for juno.util.Base64 (outside library juno): standard Base64 (RFC 4648 alphabet, padding, no line breaks) via java.util.Base64.
package juno.util;

public final class Base64 {

    private Base64() {
    }

    public static java.util.Base64.Encoder getEncoder() {
        return java.util.Base64.getEncoder();
    }

    public static java.util.Base64.Decoder getDecoder() {
        return java.util.Base64.getDecoder();
    }
}
