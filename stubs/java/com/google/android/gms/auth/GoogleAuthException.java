// Stand-in for Google Play services auth: a sign-in failure.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException() {}

    public GoogleAuthException(String message) {
        super(message);
    }
}
