/*
 * Builds an ongoing notification announcing that security is active, which opens LoginActivity
 * when tapped. On Android O and later it first makes sure its channel exists and builds with the
 * platform builder; older versions use NotificationCompat with default priority. create returns a
 * new instance on each call, with the result left in the notification field.
 */
package com.dravoza.patronus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class SecurityNotification {

    protected Notification notification;

    private SecurityNotification(Context context) {
        // With request code 20 and no flags, calls with the same intent get back the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 20, new Intent(context, LoginActivity.class), 0);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Channel settings can't be altered after creation, so an existing channel is simply
            // left as it is.
            if (notificationManager.getNotificationChannel("patronus_security_notification") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("patronus_security_notification", "Patronus Security", NotificationManager.IMPORTANCE_DEFAULT);

                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            final Notification.Builder builder = new Notification.Builder(context, "patronus_security_notification")
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle("Patronus Security")
                    .setContentText("Patronus security is active.");

            builder.setContentIntent(pendingIntent);
            builder.setCategory(Notification.CATEGORY_SERVICE);
            // Ongoing marks the notification as not dismissable by the user.
            builder.setOngoing(true);

            notification = builder.build();

        } else {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle("Patronus Security")
                    .setContentText("Patronus security is active.");

            builder.setContentIntent(pendingIntent);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setOngoing(true);

            notification = builder.build();
        }
    }

    /**
     * synchronized only serializes construction, which keeps concurrent calls from both passing
     * the channel check; each call still builds and returns a fresh object.
     */
    protected static synchronized SecurityNotification create(Context context) {
        return new SecurityNotification(context);
    }

}
