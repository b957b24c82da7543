/*
 * Tests the extras page and the ads. The share, rate and more-apps buttons each start a matching
 * intent, and a toast appears when no activity can handle one. An ad row follows the books only
 * while the device is online and the app is not purchased. The interstitial comes exactly ten
 * seconds after the first resume and then clears both flags.
 */
package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cydedex.adapter.BooksAdapter;
import com.cydedex.manager.DatabaseManager;
import com.cydedex.preferences.Preferences;
import com.cydedex.services.AppElements;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The extras page's buttons, the ad row after the books, and the interstitial's schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtrasAdsTest extends AppTestBase {

    /**
     * Performs the click and returns the intent that the click started, or null if there was none.
     */
    private Intent click(FragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void extrasButtonsShareRateAndOpenDeveloperPage() throws Exception {
        FragmentActivity activity = launch();
        // Share goes through a chooser that wraps a plain-text send intent.
        Intent chooser = click(activity, R.id.btnWatchAdsVideo);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.cydedex", share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(Uri.parse("market://details?id=com.cydedex"), click(activity, R.id.btnPurchase).getData());
        Intent developer = click(activity, R.id.btnMoreApps);
        assertEquals(Intent.ACTION_VIEW, developer.getAction());
        assertEquals(activity.getString(R.string.account_link), developer.getDataString());

        // With activity checking on, startActivity fails for intents that nothing resolves, which
        // triggers the market error toast.
        shadowOf(app).checkActivities(true);
        click(activity, R.id.btnMoreApps);
        assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adRowFollowsBooksOnlyOnlineAndUnpaid() throws Exception {
        RecyclerView list = waitForList(launch());
        BooksAdapter adapter = (BooksAdapter) list.getAdapter();
        assertEquals(3, adapter.getItemCount());
        // The ad row is the third row, placed after the two books; the rows above hold no ad view.
        assertNotNull(list.getChildAt(2).findViewById(R.id.adView));
        assertEquals(null, list.getChildAt(1).findViewById(R.id.adView));

        // The rows below a short list go to its view cache; the network drops while it is shown.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Going offline while the ad row is shown does not remove it on its own; the row count
        // only changes on the next setData.
        shadowOf(manager).setActiveNetworkInfo(null);
        list.scrollBy(0, 800);
        assertEquals(3, adapter.getItemCount());
        adapter.setData(new DatabaseManager(app).getBooks());
        // setData rechecks the network, so the new data drops the ad row.
        assertEquals(2, adapter.getItemCount());
        shadowOf(manager).setActiveNetworkInfo(network);
        adapter.setData(new DatabaseManager(app).getBooks());
        assertEquals(3, adapter.getItemCount());
        Preferences.putSharedPreferencesBoolean(app, AppElements.APP_PURCHASED, true);
        // The purchase flag takes effect without a new setData, so the adapter rereads the
        // preference every time the count is asked for.
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void interstitialShowsTenSecondsAfterResume() throws Exception {
        launch();
        // At 9.9 seconds after resume, the interstitial has not been shown yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertTrue(AppElements.isFirstTime);
        // At 10 seconds it is shown, and both flags are cleared so that later resumes do not show
        // it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(AppElements.isFirstTime);
        assertFalse(AppElements.shouldShowAtResume);
    }
}
