// Stand-in for Google Play services Drive: only the file scope constant (the Drive API itself is not provided).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    private Drive() {}
}
