// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Play services): asks the platform
// AccountManager for the account's auth token of the given scope. Blocking; not on the main thread.
// Only the members this app calls.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** extras is not used by the platform call. */
    public static String getToken(Context context, Account account, String scope, Bundle extras)
            throws IOException, GoogleAuthException {
        String token;
        try {
            token = AccountManager.get(context).blockingGetAuthToken(account, scope, true);
        } catch (OperationCanceledException e) {
            throw new GoogleAuthException("Token request canceled", e);
        } catch (AuthenticatorException e) {
            throw new GoogleAuthException(e.getMessage(), e);
        }
        if (token == null) {
            throw new GoogleAuthException("No auth token for " + account.name + " (" + scope + ")");
        }
        return token;
    }
}
