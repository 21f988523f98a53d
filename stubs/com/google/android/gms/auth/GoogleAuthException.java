// Stand-in for com.google.android.gms.auth.GoogleAuthException: the checked exception GoogleAuthUtil
// throws when the account manager gives no token.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }

    public GoogleAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
