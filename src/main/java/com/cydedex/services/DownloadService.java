/*
 * Runs a polling loop on a Handler that checks every TIME_DELAY milliseconds whether a download
 * was requested, none is in process and a network exists. When all three hold, it takes the first
 * pending book from the database and hands it to SkyElectricRestClient. Results come back through
 * mWebClient, which updates the notification, the book's stored status and the shared preference
 * flags, then schedules the next poll. The IS_DOWNLOAD_PROCESS and IS_DOWNLOAD_REQUESTED
 * preferences are the state shared with the rest of the app.
 */
package com.cydedex.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.cydedex.dao.Book;
import com.cydedex.fragments.DashboardFragment;
import com.cydedex.manager.DatabaseManager;
import com.cydedex.preferences.Preferences;
import com.cydedex.utils.Helper;
import com.cydedex.utils.NotificationHelper;

import java.util.List;

public class DownloadService extends Service {
    /**
     * Receives the outcome of the current download; both terminal callbacks post the next poll,
     * which keeps the loop alive.
     */
    private WebClient mWebClient = new WebClient() {

        @Override
        public <T> void onSuccess(T response) {
            // broadcast that the download has finished
            sendIntent();
            // The in-process flag is cleared before the next poll fires, so that poll can start
            // the next pending book.
            Preferences.putSharedPreferencesBoolean(DownloadService.this, AppElements.IS_DOWNLOAD_PROCESS, false);
            mHandler.sendMessageDelayed(new Message(), AppElements.TIME_DELAY);
            mNotificationHelper.notificationCompleted();
            // mBooks still holds the list read by the poll that started this download, so its
            // first entry is the book just fetched.
            if (mBooks != null && mBooks.size() > 0) {
                mBooks.get(0).setDownloadStatus(AppElements.DOWNLOADED);
                mDatabaseManager.updateBook(mBooks.get(0));
            }
        }

        @Override
        public void onFailure(String e, Class cls) {
            mNotificationHelper.notificationFailed();
            mHandler.sendMessageDelayed(new Message(), AppElements.TIME_DELAY);
            Preferences.putSharedPreferencesBoolean(DownloadService.this, AppElements.IS_DOWNLOAD_PROCESS, false);
            if (mBooks != null && mBooks.size() > 0) {
                // A failed book goes back to NOT_DOWNLOADED in the database rather than staying
                // IN_PROCESS.
                mBooks.get(0).setDownloadStatus(AppElements.NOT_DOWNLOADED);
                mDatabaseManager.updateBook(mBooks.get(0));
            }
        }

        @Override
        public void onProgressUpdate(int progressUpdate) {
            // Only rising values reach the notification. mPercent starts at 0 for each download, so
            // the -1 sent for an unknown size is dropped.
            if (progressUpdate > mPercent) {
                mPercent = progressUpdate;
                mNotificationHelper.updateProgress(progressUpdate);
            }
        }
    };
    private NotificationHelper mNotificationHelper;
    /**
     * Highest percentage reported for the current download, reset to 0 in downloadFile.
     */
    private int mPercent;
    private SkyElectricRestClient mSkyElectricClient;
    private List<Book> mBooks;
    private DatabaseManager mDatabaseManager;
    /**
     * Created without a Looper argument, so it binds to the thread that builds the service, which
     * is the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // All three must hold. For example, with a network and no download in process but
            // IS_DOWNLOAD_REQUESTED false, the else branch retries after 5 seconds.
            if (Helper.isNetworkAvailable(DownloadService.this)
                    && !Preferences.getSharedPreferencesBoolean(DownloadService.this, AppElements.IS_DOWNLOAD_PROCESS, false)
                    && Preferences.getSharedPreferencesBoolean(DownloadService.this, AppElements.IS_DOWNLOAD_REQUESTED, false)) {
                // Only the first pending book is fetched per round; the next one is picked up by
                // the poll scheduled after this download ends.
                mBooks = mDatabaseManager.getBooksToDownload();
                if (mBooks != null && mBooks.size() > 0) {
                    Book book = mBooks.get(0);
                    // This branch posts no new message; polling resumes only from the onSuccess or
                    // onFailure callback, which downloadFile also calls when the request cannot start.
                    downloadFile(book.getDownloadURL(), book.getName(),
                            book.getTitle() + " Volume " + book.getVolume(),
                            book.getId());
                } else {
                    // With nothing left to fetch, both flags are cleared, so no download starts
                    // until something sets IS_DOWNLOAD_REQUESTED again, though polling continues.
                    Preferences.putSharedPreferencesBoolean(DownloadService.this, AppElements.IS_DOWNLOAD_PROCESS, false);
                    Preferences.putSharedPreferencesBoolean(DownloadService.this, AppElements.IS_DOWNLOAD_REQUESTED, false);
                    mHandler.sendMessageDelayed(new Message(), AppElements.TIME_DELAY);
                }
            } else {
                mHandler.sendMessageDelayed(new Message(), AppElements.TIME_DELAY);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mDatabaseManager = new DatabaseManager(this);
        // Starts the loop immediately rather than after the first delay.
        mHandler.sendMessage(new Message());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        if (mNotificationHelper != null) {
            mNotificationHelper.cancelNotification();
        }
        // Drops pending polls so none runs after the database connections below are closed.
        mHandler.removeCallbacksAndMessages(null);
        mDatabaseManager.closeDbConnections();
        super.onDestroy();
    }

    public void downloadFile(String downloadUrl, String fileName,
                             String title, long id) {
        Preferences.putSharedPreferencesBoolean(this, AppElements.IS_DOWNLOAD_PROCESS, false);
        mPercent = 0;
        // A new client per download, wired to the same mWebClient callbacks.
        mSkyElectricClient = new SkyElectricRestClient<>(DownloadService.this, mWebClient);
        try {
            // The book id is narrowed to int for the notification id, so high bits are lost; for
            // example, 4294967297 becomes 1.
            mNotificationHelper = new NotificationHelper(DownloadService.this, title, "Download in Progress", (int) id);
            mSkyElectricClient.getDirectFileRequest(
                    downloadUrl,
                    AppElements.SKYELECTRIC_DIRECTORY,
                    fileName);
        } catch (Exception e) {
            e.printStackTrace();
            // A request that cannot start fails like any other, so the book is reset and polling
            // goes on.
            mWebClient.onFailure(e.toString(), null);
        }
    }

    private void sendIntent() {
        // A local broadcast with only the MESSAGE_PROGRESS action and no extras, delivered only to
        // receivers in this process.
        Intent intent = new Intent(DashboardFragment.MESSAGE_PROGRESS);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
