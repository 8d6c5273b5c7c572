// Stand-in for Google Play services' connection result codes (not part of this project).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
