/*
 * Shows and updates one download notification, keyed by the id passed to the constructor, which
 * opens MainActivity when tapped. The constructor posts it with an indeterminate bar;
 * updateProgress queues percentages that the handler turns into a determinate bar. Completion or
 * failure replaces the text, removes the bar and drops queued updates, so a late progress message
 * cannot overwrite the final state.
 */
package com.cydedex.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.cydedex.R;
import com.cydedex.activity.MainActivity;

import java.lang.ref.WeakReference;

public class NotificationHelper {

    private int mNotificationId = 1;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private Context mContext;
    /**
     * Built with no Looper, so it is bound to the thread that constructs the helper, which must
     * have one; progress messages are handled there, in send order.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The maximum is 100, so arg1 is read as a percentage: 42 gives a bar at 42/100 and
            // the text "42% Completed".
            mBuilder.setProgress(100, msg.arg1, false);
            mBuilder.setContentText(msg.arg1 + "% Completed");
            mNotifyManager.notify(mNotificationId, mBuilder.build());
            return false;
        }
    });

    public NotificationHelper(Context context, String contentTitle, String contentText, int notificationId) {

        if (mContext == null) {
            WeakReference<Context> contextWeakReference = new WeakReference<Context>(context);
            mContext = contextWeakReference.get();
        }

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, 0);
        mNotificationId = notificationId;
        mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(mContext);

        mBuilder.setContentTitle(contentTitle).setContentText(contentText).setSmallIcon(R.drawable.download_icon);

        // Zero max with indeterminate true shows a moving bar until the first progress update
        // arrives.
        mBuilder.setProgress(0, 0, true);
        mBuilder.setTicker(context.getString(R.string.app_name));
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        mNotifyManager.notify(mNotificationId, mBuilder.build());
    }

    public void notificationCompleted() {
        // Zero max with indeterminate false removes the bar, leaving only the text.
        mBuilder.setContentText("Download completed").setProgress(0, 0, false);
        mNotifyManager.notify(mNotificationId, mBuilder.build());
        // Clears pending progress messages, which would otherwise reapply a bar and percentage
        // text after the final state.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void notificationFailed() {
        mBuilder.setContentText("Download Failed").setProgress(0, 0, false);
        mNotifyManager.notify(mNotificationId, mBuilder.build());
        mHandler.removeCallbacksAndMessages(null);
    }


    public void updateProgress(int percentage) {

        // Messages go through the handler so callers on any thread can report progress.
        Message msg = new Message();
        msg.arg1 = percentage;
        mHandler.sendMessage(msg);
    }

    public void cancelNotification() {
        mNotifyManager.cancel(mNotificationId);

        // wakes a thread waiting on the manager's monitor
        synchronized (mNotifyManager) {
            mNotifyManager.notify();
        }
    }
}
