/*
 * Tests the dashboard list from start to finish. On the first launch the volumes are fetched from
 * the server and stored. A second launch with the server stopped still shows them from the
 * database. A failed fetch shows the error layout, and Retry recovers from it. Having no network
 * shows a no-internet message and hides the banner. The progress receiver goes away with the
 * fragment. The last test calls DatabaseManager directly to check insert, update, selection order,
 * delete and drop.
 */
package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import books.BooksServer;

import com.cydedex.activity.MainActivity;
import com.cydedex.dao.Book;
import com.cydedex.fragments.DashboardFragment;
import com.cydedex.manager.DatabaseManager;
import com.cydedex.services.AppElements;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The book list: fetched once, stored, shown again from the database; its error paths; and the
 * database's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestBase {

    @Test
    public void volumesStoredOnFirstStartShowOnSecondStartWithoutServer() throws Exception {
        FragmentActivity first = launch();
        // Fetching and storing happen in the background, so the test polls the database until both
        // volumes are stored.
        waitFor(() -> new DatabaseManager(app).getBooks().size() == 2);
        List<Book> stored = new DatabaseManager(app).getBooks();
        // The stored name is getFormattedName applied to the book title, volume 1 and ".pdf".
        assertEquals("Mishkat_Shareef_1.pdf", stored.get(0).getName());
        // Freshly fetched volumes are stored as not downloaded.
        assertEquals(AppElements.NOT_DOWNLOADED, (int) stored.get(1).getDownloadStatus());
        first.finish();
        // With the server stopped, the second launch can only get its rows from the database.
        server.stop();

        FragmentActivity second = launch();
        List<String> shown = texts(list(second));
        // The test files are a few dozen bytes each, which shows as 0.00 MB.
        assertTrue(shown.toString(), shown.containsAll(List.of("Volume: 1", "Volume: 2", "Size: 0.00 MB")));
        // A count of two after the second start shows that the stored rows were not inserted a
        // second time.
        assertEquals(2, new DatabaseManager(app).getBooks().size());
    }

    @Test
    public void errorStatusShowsErrorLayoutAndRetryShowsList() throws Exception {
        server.stop();
        // A folder with another name gives the server nothing for the book title, so the app's
        // request ends in its error state.
        server = new BooksServer(tmp.newFolder("Another Book"), 0);
        // Only the port changes; the proxy host set in the base class stays in place.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        FragmentActivity activity = launch();
        View error = activity.findViewById(R.id.relativeError);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(List.of(app.getString(R.string.error_occurred), "Retry"), texts(error));
        assertEquals(View.GONE, list(activity).getVisibility());

        server.stop();
        server = new BooksServer(bookFolder, 0);
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // After the server is pointed back at the real folder, Retry must hide the error layout
        // and show both volumes.
        activity.findViewById(R.id.btnRetry).performClick();
        waitFor(() -> list(activity).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(texts(list(activity)).contains("Volume: 2"));
    }

    @Test
    public void noNetworkShowsNoInternetAndHidesBanner() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Helper.isNetworkAvailable returns false before any request is
        // made.
        shadowOf(manager).setActiveNetworkInfo(null);
        FragmentActivity activity = launch();
        assertEquals(List.of(app.getString(R.string.no_internet_connectivity), "Retry"),
                texts(activity.findViewById(R.id.relativeError)));
        // The ad banner is hidden while offline.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
    }

    @Test
    public void progressBroadcastReachesOnlyAFragmentWithItsView() throws Exception {
        // A bare activity that is only created, plus a fragment added by hand, checks that a
        // progress broadcast reaching the fragment without MainActivity does not crash it.
        ActivityController<FragmentActivity> bare = Robolectric.buildActivity(FragmentActivity.class).create();
        bare.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new DashboardFragment()).commitNow();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DashboardFragment.MESSAGE_PROGRESS));
        idle();
        bare.destroy();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForList(main.get());
        main.pause().stop().destroy();
        // sendBroadcast returns false when no receiver matches, which proves that destroying the
        // activity unregistered the fragment's receiver.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DashboardFragment.MESSAGE_PROGRESS)));
    }

    @Test
    public void databaseRules() {
        DatabaseManager db = new DatabaseManager(app);
        Book[] books = new Book[3];
        for (int i = 0; i < 3; i++) {
            // The id starts null; insertBook fills it in, and the check on the next lines confirms
            // it matches the stored row.
            books[i] = new Book(null, "T", "n" + i, "" + i, "u" + i, "1", AppElements.NOT_DOWNLOADED);
            db.insertBook(books[i]);
        }
        assertEquals(3, db.getBooks().size());
        assertEquals(db.getBooks().get(2).getId(), books[2].getId());

        books[2].setDownloadStatus(AppElements.IN_PROCESS);
        db.updateBook(books[2]);
        books[0].setDownloadStatus(AppElements.IN_PROCESS);
        db.updateBook(books[0]);
        books[1].setDownloadStatus(AppElements.DOWNLOADED);
        db.updateBook(books[1]);
        // Two of the three rows are IN_PROCESS. They come back in id order, n0 then n2, even
        // though n2 was updated first.
        List<Book> toDownload = db.getBooksToDownload();
        assertEquals(2, toDownload.size());
        assertEquals("n0", toDownload.get(0).getName());
        assertEquals("n2", toDownload.get(1).getName());

        // Deleting n0, one of the two IN_PROCESS rows, leaves one row to download.
        assertTrue(db.deleteBookId(String.valueOf(books[0].getId())));
        assertEquals(1, db.getBooksToDownload().size());
        db.dropDatabase();
        assertEquals(0, db.getBooks().size());
        // Inserting a Book that already has an id still adds a new row, because the id is never
        // written.
        db.insertBook(books[0]);
        assertEquals(1, db.getBooks().size());
    }
}
