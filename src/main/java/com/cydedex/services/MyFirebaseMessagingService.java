/*
 * Turns incoming Firebase messages that carry a data payload into a system notification. The data
 * map is copied into a JSONObject, its url and message fields are read, and a notification titled
 * BOOK_TITLE is shown that opens the url when tapped, followed by a notification sound. Messages
 * with an empty data map, and any payload that fails to parse, are dropped without a notification.
 */
package com.cydedex.services;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cydedex.activity.MainActivity;
import com.cydedex.utils.NotificationUtils;

import java.util.Date;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final String TAG = "FirebaseMessagingService";
    private NotificationUtils notificationUtils;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage == null) {
            return;
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            try {
                JSONObject json = new JSONObject(remoteMessage.getData());
                handleDataMessage(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a notification whose tap intent opens MainActivity, stamped with the current time as
     * text.
     */
    private void handleNotification(String message) {
        NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
        Intent i = new Intent(this, MainActivity.class);
        notificationUtils.showNotificationMessage(AppElements.BOOK_TITLE,
                message, new Date().toString(), i);
        notificationUtils.playNotificationSound();
    }

    private void handleDataMessage(JSONObject json) {
        try {
            // getString throws JSONException when a key is missing, so both url and message are
            // required, or nothing is shown.
            String url = json.getString("url");
            String message = json.getString("message");

            handleNotification(message, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleNotification(String message, String url) {

        NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
        // Uri.parse does not validate the url; the handler is chosen when the user taps the
        // notification.
        Intent intentUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        notificationUtils.showNotificationMessage(AppElements.BOOK_TITLE,
                message, new Date().toString(), intentUrl);
        notificationUtils.playNotificationSound();
    }
}
