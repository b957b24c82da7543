/*
 * Turns a push message into a system notification that opens the given intent when tapped, and can
 * play the default notification sound. Every message uses the same notification id and request
 * code, so only the latest one is shown and only its tap target stays valid.
 */
package com.cydedex.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

/**
 * Posts push messages as notifications; a new message replaces the one before it.
 */
public class NotificationUtils {
    /**
     * Posting with a fixed id replaces the earlier notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 100;
    private Context mContext;

    public NotificationUtils(Context context) {
        mContext = context;
    }

    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP brings
        // an existing instance of the target to the front rather than stacking a copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_CANCEL_CURRENT, the pending intent of the previous
        // notification is cancelled, so only the newest intent and its extras are delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(message)
                .setSubText(timeStamp)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public void playNotificationSound() {
        Ringtone ringtone = RingtoneManager.getRingtone(mContext,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // getRingtone can return null when no default notification sound resolves, so play is
        // skipped in that case.
        if (ringtone != null) {
            ringtone.play();
        }
    }
}
