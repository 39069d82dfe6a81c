/*
 * Builds and removes the app's two notifications: the new-mail alert and the ongoing sync notice
 * that WorkManager shows for foreground work. `allowed` tells callers whether a new-mail alert
 * would be visible at all. `showMail` attaches a tap intent that carries the registration key to
 * MailNotificationActivity. `cancel` removes that alert and its pending intent. Both notifications
 * go through `builder`, which creates the matching channel on Android 8 and later, or sets a
 * priority on older versions.
 */
package cz.brivadex.mmailer.host;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.work.ForegroundInfo;

final class MailNotifications {
    /**
     * Intent extra name that carries the binding key from the notification to
     * MailNotificationActivity.
     */
    static final String REGISTRATION = "registration";

    private static final String MAIL_CHANNEL = "new_mail";
    private static final String SYNC_CHANNEL = "mail_sync";
    private static final int MAIL_NOTIFICATION = 1;
    private static final int SYNC_NOTIFICATION = 2;

    private MailNotifications() {
    }

    /**
     * Returns false when the runtime notification permission is missing on Android 13 and later,
     * when the user has turned off notifications for the app, or when the new-mail channel is set
     * to no importance.
     */
    static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        NotificationChannel channel = manager.getNotificationChannel(MAIL_CHANNEL);
        // A channel that doesn't exist yet counts as allowed, because `builder` creates it with
        // default importance on the first alert.
        return channel == null ||
                channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static void showMail(Context context, MailState.Binding binding) {
        // The request code and FLAG_UPDATE_CURRENT reuse a single pending intent, so a later alert
        // replaces the registration extra instead of adding a second intent.
        PendingIntent content = PendingIntent.getActivity(
                context,
                MAIL_NOTIFICATION,
                new Intent(context, MailNotificationActivity.class)
                        .putExtra(REGISTRATION, binding.key),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification.Builder notification = builder(
                context,
                MAIL_CHANNEL,
                "Nová pošta",
                true
        )
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(content);

        context.getSystemService(NotificationManager.class)
                .notify(MAIL_NOTIFICATION, notification.build());
    }

    static void cancel(Context context) {
        context.getSystemService(NotificationManager.class).cancel(MAIL_NOTIFICATION);

        // Also cancels the notification's content intent, if one still exists.
        PendingIntent content = PendingIntent.getActivity(
                context,
                MAIL_NOTIFICATION,
                new Intent(context, MailNotificationActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE
        );
        if (content != null) {
            content.cancel();
        }
    }

    /**
     * Ongoing low-importance notice that is handed to WorkManager while a sync runs as foreground
     * work.
     */
    static ForegroundInfo foreground(Context context) {
        Notification notification = builder(context, SYNC_CHANNEL, "Synchronizace pošty", false)
                .setOngoing(true)
                .build();

        return new ForegroundInfo(SYNC_NOTIFICATION, notification);
    }

    private static Notification.Builder builder(
            Context context,
            String channelId,
            String title,
            boolean important
    ) {
        Notification.Builder builder;

        // Creating a channel that already exists only updates its name, so calling this each time
        // doesn't reset the user's channel settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    title,
                    important
                            ? NotificationManager.IMPORTANCE_DEFAULT
                            : NotificationManager.IMPORTANCE_LOW
            );
            // The title also serves as the channel name shown in the system settings.
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context)
                    .setPriority(important
                            ? Notification.PRIORITY_DEFAULT
                            : Notification.PRIORITY_LOW);
        }

        // Private visibility hides the content on a secure lock screen and shows only a redacted
        // version.
        return builder
                .setSmallIcon(R.drawable.ic_mail_notification)
                .setContentTitle(title)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
    }
}
