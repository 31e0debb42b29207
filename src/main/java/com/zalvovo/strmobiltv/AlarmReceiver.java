/*
 * Turns a fired reminder alarm into a notification that shows the showtime title with a "begins
 * soon" text, creating the notification channel first on Android O and later.
 */
package com.zalvovo.strmobiltv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zalvovo.strmobiltv.networking.Showtime;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getBundleExtra("bundle");
        // The showtime arrives inside a nested Bundle under the keys AlarmMgr.add uses; a null
        // value falls back to an empty title.
        Showtime showtime = (Showtime)bundle.getSerializable("showtime");
        if (showtime == null) {
            showtime = new Showtime();
            showtime.title = "";
        }

        Notification notification = new NotificationCompat.Builder(context, "CHANNEL_ID")
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(showtime.title)
                .setContentText(context.getResources().getString(R.string.beginssoon))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later require a channel; creating one with an existing id does not add a
        // duplicate, so repeating this on every alarm keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("CHANNEL_ID", "ST TV", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // The showtime id is the notification id, so each showtime gets its own notification and a
        // repeat for the same showtime replaces it.
        notificationManager.notify(showtime.id, notification);
    }
}
