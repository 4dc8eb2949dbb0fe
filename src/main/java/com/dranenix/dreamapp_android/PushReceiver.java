/*
 * Turns each incoming push broadcast into a stored PushItem, an in-app broadcast to MainActivity
 * when one is registered, and a notification that opens MainActivity on the push. The item is
 * stamped and saved through the shared PushListManager before anything is shown, so the inbox
 * already holds it when either path reaches the activity. Both outgoing intents carry TYPE
 * PUSH_RECV and the item's JSON, re-serialized, under DATA.
 */
package com.dranenix.dreamapp_android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranenix.dreamapp_android.infobase.PushItem;
import com.dranenix.dreamapp_android.infobase.PushListManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes the pushes that GCM delivers (com.google.android.c2dm.intent.RECEIVE, the push as JSON in
 * the extra DATA): stores them, hands them to MainActivity when it runs, and posts a notification
 * that opens MainActivity on the push.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // String.valueOf turns a missing DATA extra into the text "null" rather than a null
        // reference, so PushItem always receives a string.
        PushItem item = new PushItem(String.valueOf(intent.getStringExtra("DATA")));
        // An item whose getJSON is null is dropped before anything is stored, broadcast or posted.
        if (item.getJSON() == null) {
            return;
        }
        // The pattern gives year-month-day and a 24-hour hour:minute; Locale.KOREA fixes only the
        // formatting locale, while the time zone stays the device default.
        item.setRegTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).format(new Date()));

        // The application context lives as long as the process, unlike the receiver's context.
        PushListManager manager = PushListManager.sharedInstance(context.getApplicationContext());
        manager.addPushItem(item);
        // Saving here, inside onReceive, writes the item to disk even if no activity ever reads
        // the in-memory list.
        manager.savePushListToDisk();

        String data = item.getJSON().toString();
        // A null action skips only the in-app broadcast; the notification below is posted either
        // way.
        if (MainActivity.push_recv_action != null) {
            Intent recv = new Intent(MainActivity.push_recv_action);
            recv.putExtra("TYPE", "PUSH_RECV");
            recv.putExtra("DATA", data);
            context.sendBroadcast(recv);
        }

        Intent open = new Intent(context, MainActivity.class);
        open.putExtra("TYPE", "PUSH_RECV");
        open.putExtra("DATA", data);
        // NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP hands the
        // intent to a MainActivity already on top through onNewIntent instead of stacking a new
        // one.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The millisecond clock cast to int keeps its low 32 bits, which may be negative; the same
        // number serves as the PendingIntent request code and the notification id, so each push
        // gets its own intent extras and its own notification.
        int id = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // If item.get returns null for a key, String.valueOf shows the text "null"; setAutoCancel
        // removes the notification once it is tapped.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_light91)
                .setContentTitle(String.valueOf(item.get(PushItem.KEY_TITLE)))
                .setContentText(String.valueOf(item.get(PushItem.KEY_CONTENT)))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }
}
