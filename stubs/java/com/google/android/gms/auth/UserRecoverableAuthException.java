// Stand-in for Google Play services auth: a sign-in failure the user can fix through the given Intent.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** A copy of the Intent to start for the user's fix, or null. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
