// Stand-in for Google Play Services' ConnectionResult (Play Services can't be had here): the result code that the app checks.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
