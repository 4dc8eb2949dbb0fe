// Stand-in for Google Play Services' exception of the same name (Play Services can't be had here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
