/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived reads the
 * title and body from the data map. On Android O and later it ties the notification to a channel
 * it creates on the spot, then posts the notification under a fixed ID. Messages with only a
 * notification payload are logged and post nothing here. sendNotification builds a separate
 * notification that opens MainActivity when tapped.
 */
package com.zalvovo.strmobiltv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class STTVFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "sttvFire";
    private static final String CHANNEL_ID = "sattraktmobiltv";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Only messages with data entries post a notification; a missing title or body key passes
        // null, leaving that text unset.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> map = remoteMessage.getData();

            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setContentTitle(map.get("title"))
                    .setContentText(map.get("body"))
                    .setSmallIcon(R.drawable.logo);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder.setChannelId(CHANNEL_ID);
            Notification notification = builder.build();

            NotificationManager nm = (NotificationManager)getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android O a notification shows only if its channel exists, so the channel is
            // created before notify. Creating an existing channel again does not change it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "STTV MobilTv";
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,name, NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(notificationChannel);
            }
            // The fixed ID 1 makes each new message replace the previous notification instead of
            // adding another.
            nm.notify(1, notification);
        }
        if (remoteMessage.getNotification() != null)
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
    }

    private void sendNotification(String title, String body) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("showNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TOP reuses an existing MainActivity by closing the activities above it, and
        // FLAG_ONE_SHOT makes the pending intent usable only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Posted under ID 0, apart from the ID 1 used above, so the two kinds do not replace each
        // other.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
