// Stand-in for the device's push service of Google Play Services (Play Services can't be had here):
// each registration answers a new token; messages arrive as its broadcast com.google.android.c2dm.intent.RECEIVE.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return "token-" + UUID.randomUUID();
    }
}
