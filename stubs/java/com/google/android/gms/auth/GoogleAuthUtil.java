// Stand-in for Google Play services auth: hands out fixed local tokens, no network, no Play services.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    /** Returns "standin-" + accountName; scope is not checked. No account is a GoogleAuthException. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("no account selected");
        }
        return "standin-" + accountName;
    }

    /** Nothing is cached, so nothing to clear. */
    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
    }
}
