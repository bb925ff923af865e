/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications, and stores each new
 * registration token under fcm_token in the tw_push preferences. onMessageReceived prefers the
 * notification payload and falls back to the data map per field. show, which NoticePullWorker also
 * calls, builds the notification on the channel that ensureChannel creates. Tapping it opens
 * MainActivity.
 */
package com.galvoza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives FCM messages: persists the token and shows a notification for
 * received messages (notification or data payload), ensuring the channel exists.
 */
public class PushService extends FirebaseMessagingService {

    static final String CHANNEL_ID = "galvoza_default";
    static final String KEY_TOKEN = "fcm_token";
    static final String PREFS = "tw_push";

    @Override
    public void onNewToken(String token) {
        // Each new token overwrites the previous one.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        String title = null, body = null;
        if (msg.getNotification() != null) {
            title = msg.getNotification().getTitle();
            body = msg.getNotification().getBody();
        }
        // The fallback is per field, so a notification title can be paired with a data-map body.
        if (title == null) title = msg.getData().get("title");
        if (body == null) body = msg.getData().get("body");
        // A message is shown only if it has a title or a body. A missing title becomes "GalvoZa"
        // and a missing body becomes "".
        if (title == null && body == null) return;
        show(this, title == null ? "GalvoZa" : title, body == null ? "" : body);
    }

    static void show(Context ctx, String title, String body) {
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // On Android 8+ a notification posted to a missing channel is not shown, so the channel is
        // created first.
        ensureChannel(ctx);
        Intent open = new Intent(ctx, MainActivity.class);
        // NEW_TASK is needed because ctx may be a service or worker context, not an Activity.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with the same intent gives one shared PendingIntent for all
        // notifications. FLAG_IMMUTABLE is required on newer Android versions.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi)
                .build();
        try {
            // The id is the time mod 100000, for example 250000 ms gives 50000. Posts made exactly
            // 100000 ms apart, or in the same millisecond, share an id, and the later one replaces
            // the earlier.
            nm.notify((int) (System.currentTimeMillis() % 100000), n);
        } catch (Throwable ignored) {}
    }

    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only once. After that, the user controls its importance and
        // settings, so edits below don't reach existing installs.
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "GalvoZa", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Offers & rewards notifications");
        ch.enableVibration(true);
        ch.enableLights(true);
        nm.createNotificationChannel(ch);
    }
}
