/*
 * Holds one Google account plus a token scope and fetches auth tokens for them through
 * GoogleAuthUtil. Instances come from the scope factories, from an account-picker flow that sets
 * the selected account, or from get(key), which rebuilds one saved earlier by storeAs(key). Saved
 * state lives in the private "GoogleAccountCredential" preferences file under key:name, key:type
 * and key:scope, so isLogin, get and storeAs must be given the same key.
 */
package com.belviria.movil.movilpost.api.drive;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.belviria.movil.movilpost.App;

import java.io.IOException;

import juno.util.Collect;
import juno.util.Strings;

public class GoogleAccountCredential {

    public static void checkArgument(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    public static GoogleAccountCredential usingOAuth2(Context context, String... scopes) {
        checkArgument(scopes != null && scopes.length > 0);
        // Scopes are joined with spaces after the "oauth2: " prefix, e.g. scopes "a" and "b" give
        // "oauth2: a b".
        String scope = "oauth2: " + Collect.join(scopes, " ");
        return new GoogleAccountCredential(context, scope);
    }

    public static GoogleAccountCredential usingAudience(Context context, String audience) {
        // An empty audience is rejected with IllegalArgumentException; a null one throws
        // NullPointerException from length().
        checkArgument(audience.length() != 0);
        String scope = "audience:" + audience;
        return new GoogleAccountCredential(context, scope);
    }

    public static boolean isLogin(String key) {
        SharedPreferences prefs = App.getSharedPreferences("GoogleAccountCredential");
        String name = prefs.getString(key + ":name", null);
        return Strings.isNotEmpty(name);
    }

    public static GoogleAccountCredential get(String key) {
        SharedPreferences prefs = App.getSharedPreferences("GoogleAccountCredential");
        String name = prefs.getString(key + ":name", null);
        String type = prefs.getString(key + ":type", null);
        String scope = prefs.getString(key + ":scope", null);

        // A missing or empty name means nothing was stored under this key, so the result is null
        // rather than a credential without an account.
        if (Strings.isEmpty(name)) {
            return null;
        }

        Context context = App.getAppContext();
        // Uses the application context because this static path receives none from the caller.
        return new GoogleAccountCredential(context, scope)
                .setSelectedAccount(new Account(name, type));
    }

    public boolean storeAs(String key) {
        SharedPreferences prefs = App.getSharedPreferences("GoogleAccountCredential");
        SharedPreferences.Editor editor = prefs.edit();

        // An account must be selected first; with none, selectedAccount.name throws
        // NullPointerException.
        editor.putString(key + ":name", selectedAccount.name);
        editor.putString(key + ":type", selectedAccount.type);
        editor.putString(key + ":scope", scope);

        // Also records this key as the default sign-in entry. commit writes synchronously and
        // returns whether the write succeeded.
        editor.putString("defaultGoogleSignInAccount", key);
        return editor.commit();
    }

    final Context context;
    final String scope;
    /**
     * Empty options bundle passed on every getToken call.
     */
    final Bundle bundle;
    private Account selectedAccount;

    public GoogleAccountCredential(Context context, String scope) {
        this.context = context;
        this.scope = scope;
        this.bundle = new Bundle();
    }

    public final GoogleAccountCredential setSelectedAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;
        return this;
    }

    public final Context getContext() {
        return context;
    }

    public final String getScope() {
        return scope;
    }

    public final Account getSelectedAccount() {
        return selectedAccount;
    }

    public final Intent newChooseAccountIntent() {
        String[] accountTypes = new String[]{"com.google"};
        boolean alwaysPromptForAccount = true;
        String descriptionOverrideText = null;
        String addAccountAuthTokenType = null;
        String[] addAccountRequiredFeatures = null;
        Bundle addAccountOptions = null;
        // Offers only Google accounts, always shows the picker and preselects the current account
        // when one is set.
        return AccountPicker.newChooseAccountIntent(
                selectedAccount, null, accountTypes, alwaysPromptForAccount,
                descriptionOverrideText, addAccountAuthTokenType, addAccountRequiredFeatures,
                addAccountOptions);
    }

    public String getToken() throws IOException, GoogleAuthException {
        // GoogleAuthUtil.getToken blocks on network I/O, so call this off the main thread, and
        // only after an account has been selected.
        return GoogleAuthUtil.getToken(context, selectedAccount, scope, bundle);
    }

}
