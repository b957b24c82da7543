/*
 * Prepares each Robolectric test. It writes two small PDF files into a folder named after the book
 * title, starts BooksServer on that folder, and routes HTTP through it. After the test it tears
 * down the launched activities and the server. The helpers launch the manifest's launcher activity
 * and poll the main looper until a condition holds. They also lay out a view tree at a fixed size
 * and collect the visible TextViews in depth-first order. Tests must call launch through this
 * class so their activities are destroyed before the server stops.
 */
package com.cydedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import books.BooksServer;

import com.cydedex.services.AppElements;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the books server stand-in on a folder of two PDF files made here and
 * points the JVM's proxy settings at it, as the app's requests for AppElements.BASE_URL need.
 */
public abstract class AppTestBase {
    /**
     * JUnit creates and deletes this folder for each test, so files and downloads do not carry
     * over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File bookFolder;
    protected BooksServer server;
    protected Application app;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This static flag would keep its value from an earlier test, so it is reset here to give
        // every test a first start.
        AppElements.isFirstTime = true;
        // The folder name is what the server serves for the book. DashboardTest shows that a
        // folder with another name makes the app show its error layout.
        bookFolder = tmp.newFolder(AppElements.BOOK_TITLE);
        for (int volume = 1; volume <= 2; volume++) {
            // Each file is a minimal PDF whose body names its volume, so the two volumes differ by
            // bytes. DownloadTest compares the downloaded copy with these bytes.
            Files.write(new File(bookFolder, volume + ".pdf").toPath(),
                    ("%PDF-1.4\n% volume " + volume + "\n%%EOF\n").getBytes());
        }
        // Port 0 lets the server pick a free port, which getPort then reports to the proxy
        // settings below.
        server = new BooksServer(bookFolder, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() {
        // Activities are paused, stopped and destroyed first, so their receivers and pending work
        // end before the server goes away.
        for (ActivityController<?> controller : launched) {
            controller.pause().stop().destroy();
        }
        server.stop();
        // Clearing these properties keeps later tests, and other code in the same JVM, from
        // sending requests to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Starts the activity that the manifest launches, as the launcher does. */
    protected FragmentActivity launch() throws Exception {
        // Resolving the launcher from the manifest tests whichever activity is actually declared,
        // rather than a class named here.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends FragmentActivity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(FragmentActivity.class);
        // setup runs create, start, postCreate, resume and makes the activity visible, the same as
        // a real launch.
        ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(cls, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times at 20 ms each, about 10 seconds. On timeout it returns quietly,
        // so the caller's next assertion reports the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Network callbacks post their results to the main looper, and this runs them so the
            // condition can change.
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static RecyclerView list(FragmentActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    /** Waits for the list of two books and its ad row, and lays it out. */
    protected static RecyclerView waitForList(FragmentActivity activity) throws InterruptedException {
        // A count of 3 means both stored books plus the ad row.
        waitFor(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 3);
        // Calling texts measures and lays out the list, so its child rows exist for the caller.
        texts(list(activity));
        return list(activity);
    }

    /** The texts of the shown TextViews (buttons too) under view, in layout order. */
    protected static List<String> texts(View view) {
        // A fixed 480 by 800 size gives RecyclerView room to bind and place rows, which it does
        // not do until it is measured.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (TextView textView : shown(view, new ArrayList<>())) {
            texts.add(textView.getText().toString());
        }
        return texts;
    }

    /** The first shown TextView (or button) under view whose text is text, or null. */
    protected static View findByText(View view, String text) {
        for (TextView textView : shown(view, new ArrayList<>())) {
            if (text.equals(textView.getText().toString())) {
                return textView;
            }
        }
        return null;
    }

    private static List<TextView> shown(View view, List<TextView> found) {
        // A view that is GONE or INVISIBLE is skipped together with its whole subtree, so hidden
        // layouts contribute no texts.
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        // The instanceof test sits in the loop condition, so a plain View has no children to walk.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
