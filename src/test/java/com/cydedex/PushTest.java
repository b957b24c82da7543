/*
 * Sends push messages the way the platform reaches the app. deliver builds the messaging intent,
 * resolves it to the service declared for it, starts that service under Robolectric and returns
 * what it posted to the shadowed NotificationManager. One test checks the title, text, subtext and
 * tap intent of a message with a url. The other checks that a message without a url posts nothing.
 */
package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Push messages, delivered to the service that the manifest declares for MESSAGING_EVENT.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The arguments alternate key and value, so ("url", "u", "message", "m") adds two extras; an
     * odd count throws ArrayIndexOutOfBoundsException at data[i + 1].
     */
    private List<Notification> deliver(String... data) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Resolving before the extras are added is harmless, as extras take no part in matching;
        // if no service matches, services.get(0) throws.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        Class<? extends Service> cls = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
        // startCommand hands the intent, with its extras, to onStartCommand with flags 0 and start
        // id 1.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void dataMessagePostsNotificationOpeningUrl() throws Exception {
        List<Notification> posted = deliver("url", "https://example.org/news", "message", "New volume");
        // Exactly one notification shows that the message posts once.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Mishkat Shareef", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New volume", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notification.extras.getString(Notification.EXTRA_SUB_TEXT).length() > 0);
        // getSavedIntent gives the intent wrapped by the PendingIntent, which is what a tap would
        // start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.org/news", tap.getDataString());
    }

    @Test
    public void messageWithoutUrlPostsNothing() throws Exception {
        assertTrue(deliver("message", "New volume").isEmpty());
    }
}
