/*
 * Runs when a scheduled alarm fires and posts one notification built from the extras that
 * NotificationPlugin stored. The sound name loses its extension so it can address a raw resource.
 * The title comes from the app-name string resource or else the package name, and tapping the
 * notification opens the app's launch activity. On Android O and later the notification goes
 * through a single channel created on first use, while earlier versions set sound and priority on
 * the builder. Exceptions are swallowed, so a bad broadcast simply shows nothing.
 */
package com.alsano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class NotificationReceiver extends BroadcastReceiver {
    public static final String ANDROID_CHANNEL_ID = "ccom.example.demo.ANDROID";
    public static final String ANDROID_CHANNEL_NAME = "ANDROID CHANNEL";
    /** Android 12 and later require each pending intent to state its mutability; these never change. */
    static final int IMMUTABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            doPopNotification(context, intent);
        } catch (Exception e) {
        }
    }

    private void doPopNotification(final Context context, final Intent intent) {
        final Bundle extras = intent.getExtras();
        final String packageName = context.getApplicationContext().getPackageName();

        // The alarm id also serves as the notification tag, so a second alarm with the same id
        // replaces the notification already shown.
        final String alarmID = extras.getString("alarm_id");
        final String alarmMessage = extras.getString("alarm_message");
        String sound = extras.getString("alarm_sound");
        if (sound != null && sound.contains(".")) {
            // Raw resources are addressed without an extension, so "chime.ogg" becomes "chime".
            sound = sound.substring(0, sound.lastIndexOf('.'));
        }
        int iconId = extras.getInt("icon");
        int nameId = extras.getInt("app_name");
        String appName = packageName;
        if (nameId != 0) {
            // A name id of 0 means no resource was given, and the package name stays as the title.
            appName = context.getResources().getString(nameId);
        }

        try {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if(sound != null && !sound.isEmpty()) {
                // A null or empty sound keeps the system's default notification sound.
                alarmSound = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/raw/" + sound);
            }
            Notification.Builder builder = GetNotificationBuilder(context, alarmSound);
            builder.setContentTitle(appName);
            builder.setTicker(alarmMessage);
            builder.setContentText(alarmMessage);
            builder.setStyle(new Notification.BigTextStyle().bigText(alarmMessage));
            builder.setContentIntent(PendingIntent.getActivity(context, 0, context
                    .getPackageManager().getLaunchIntentForPackage(packageName), IMMUTABLE));
            builder.setSmallIcon(iconId);
            builder.setAutoCancel(true);

            Notification notif = builder.build();
            notif.flags |= Notification.FLAG_AUTO_CANCEL;

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notifications are told apart by their tag, since the numeric id is always 0.
            manager.notify(alarmID, 0, notif);
        } catch (Exception e) {
        }
    }

    private Notification.Builder GetNotificationBuilder(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = notificationManager.getNotificationChannel(ANDROID_CHANNEL_ID);
            // The channel is built only once, so on O and later a sound uri passed in later calls
            // does not change the existing channel's sound or lights.
            if ( channel == null) {
                channel = new NotificationChannel( ANDROID_CHANNEL_ID, ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setLightColor(Color.GREEN);
                channel.setDescription("Channel description");
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channel.setSound(uri, audioAttributes);
                notificationManager.createNotificationChannel(channel);
            }
            // On this path the channel supplies sound and importance, so nothing is set on the
            // builder.
            return new Notification.Builder(context, ANDROID_CHANNEL_ID);
        } else {
            return GetDeprecatedBuilder(context, uri);
        }
    }

    @SuppressWarnings("deprecation")
    private Notification.Builder GetDeprecatedBuilder(Context context, Uri uri) {
        Notification.Builder builder = new Notification.Builder(context);
        // Before channels existed, priority and sound were set on each notification.
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setSound(uri);
        return builder;
    }
}
