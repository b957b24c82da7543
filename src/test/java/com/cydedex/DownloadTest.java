/*
 * Tests the download flow end to end. Clicking a volume and confirming the dialog marks its row
 * IN_PROCESS and starts DownloadService. Running the service copies the server's file into
 * external storage, sets the row to DOWNLOADED and posts a notification. A later click then opens
 * the file in a PDF viewer. The other tests check that a failed or unstartable download resets the
 * row and stops polling at destroy, that a denied storage permission offers app settings, and that
 * boot starts the service.
 */
package com.cydedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.cydedex.dao.Book;
import com.cydedex.fragments.DashboardFragment;
import com.cydedex.manager.DatabaseManager;
import com.cydedex.preferences.Preferences;
import com.cydedex.services.AppElements;
import com.cydedex.services.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Download a volume through the dialog and DownloadService, then open it; the failure path, the
 * denied permission and the boot receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestBase {

    /**
     * Storage permission is granted only when asked. Without it, confirming the dialog leads to a
     * permission request instead of a download.
     */
    private FragmentActivity requestFirstVolume(boolean granted) throws Exception {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        FragmentActivity activity = launch();
        // The first row of the list is volume 1, because rows are listed in id order.
        waitForList(activity).getChildAt(0).findViewById(R.id.cardView).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Do you want to Download this file?"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    /**
     * Other services may have been started first, so the queue of started services is drained
     * until the DownloadService intent appears.
     */
    private String runDownload() throws Exception {
        Intent started;
        while (!(started = shadowOf(app).getNextStartedService()).getComponent().getClassName()
                .equals(DownloadService.class.getName())) {
        }
        // The service is built from the captured intent and given one start command, with flags 0
        // and start id 1, as the system would deliver it.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        // The download runs off the main thread; it has finished, with success or failure, once
        // the row is no longer IN_PROCESS.
        waitFor(() -> new DatabaseManager(app).getBooks().get(0).getDownloadStatus() != AppElements.IN_PROCESS);
        return notificationText();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationUtils always posts with the same id, so the first notification is the only
        // one.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void downloadRequestedVolumeThenOpenIt() throws Exception {
        FragmentActivity activity = requestFirstVolume(true);
        // Confirming the dialog marks the row before any service runs.
        assertEquals(AppElements.IN_PROCESS, (int) new DatabaseManager(app).getBooks().get(0).getDownloadStatus());

        assertEquals("Download completed", runDownload());
        File file = new File(Environment.getExternalStorageDirectory(), "/IslamicBooks/Mishkat_Shareef_1.pdf");
        // The stored copy must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(bookFolder, "1.pdf").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(AppElements.DOWNLOADED, (int) new DatabaseManager(app).getBooks().get(0).getDownloadStatus());
        texts(list(activity));
        View card = list(activity).getChildAt(0);
        // Once the file is downloaded, its row's download icon is hidden.
        assertEquals(View.GONE, card.findViewById(R.id.imgViewDownload).getVisibility());

        card.findViewById(R.id.cardView).performClick();
        // With the file in place, clicking the card opens it through Helper.openPdfFile instead of
        // offering a download.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals(Uri.fromFile(file), open.getData());
    }

    @Test
    public void failedDownloadResetsStatus() throws Exception {
        requestFirstVolume(true);
        // Deleting the source file after the request makes the server's transfer fail.
        new File(bookFolder, "1.pdf").delete();
        assertEquals("Download Failed", runDownload());
        // On failure the row goes back to NOT_DOWNLOADED, so the volume can be requested again.
        assertEquals(AppElements.NOT_DOWNLOADED, (int) new DatabaseManager(app).getBooks().get(0).getDownloadStatus());
    }

    @Test
    public void downloadThatCannotStartFailsAndPollingGoesOnUntilDestroy() throws Exception {
        // The row is inserted already IN_PROCESS and the requested flag is set, so the service's
        // onCreate alone picks up this download. The test expects that download to fail.
        new DatabaseManager(app).insertBook(new Book(null, AppElements.BOOK_TITLE, "Mishkat_Shareef_1.pdf", "1",
                "http://localhost/files/Volume 1.pdf", "0.01", AppElements.IN_PROCESS));
        Preferences.putSharedPreferencesBoolean(app, AppElements.IS_DOWNLOAD_REQUESTED, true);
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        idle();
        assertEquals("Download Failed", notificationText());
        assertEquals(AppElements.NOT_DOWNLOADED, (int) new DatabaseManager(app).getBooks().get(0).getDownloadStatus());
        // A nonzero time for the next task means the service still has a check posted on the main
        // looper after the failure.
        assertFalse(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());

        service.destroy();
        // After destroy, nothing is left scheduled, so the service removed its repeating check.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void deniedPermissionShowsSnackbarWithSettings() throws Exception {
        FragmentActivity activity = requestFirstVolume(false);
        // Without the grant, confirming the dialog asks for write access to storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DashboardFragment) {
                // The denied result is delivered straight to the dashboard fragment, using the
                // request code 1 that the test expects it to handle.
                fragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new int[]{PackageManager.PERMISSION_DENIED});
            }
        }
        idle();
        View decor = activity.getWindow().getDecorView();
        // The denial appears as a snackbar with a Settings action, found by its visible text.
        assertTrue(findByText(decor, "Permission Denied, Please allow to proceed !") != null);
        findByText(decor, "Settings").performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The Settings action opens this app's details page, addressed by package name.
        assertEquals("package:com.cydedex", settings.getDataString());
        // A denied permission leaves the row NOT_DOWNLOADED, so nothing is queued.
        assertEquals(AppElements.NOT_DOWNLOADED, (int) new DatabaseManager(app).getBooks().get(0).getDownloadStatus());
    }

    @Test
    public void bootStartsDownloadService() {
        // The boot receiver is declared in the manifest, and Robolectric delivers this broadcast
        // to it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
