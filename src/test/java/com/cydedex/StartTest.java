/*
 * Launches the app as the launcher does and waits for the list. It then checks that the first
 * pager page shows the book title and volumes 1 and 2. After switching to the second page, it
 * checks that the only texts there are Share, Rate and More Apps. Each tab's texts are printed
 * with its title.
 */
package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cydedex.activity.MainActivity;
import com.cydedex.services.AppElements;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start: MainActivity as the manifest launches it. README's start command runs this and
 * prints what each tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsServedVolumesThenExtras() throws Exception {
        FragmentActivity activity = launch();
        assertTrue(activity instanceof MainActivity);
        waitForList(activity);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        List<String> books = texts(pager.getChildAt(0));
        System.out.println("Tab " + pager.getAdapter().getPageTitle(0) + ": " + books);
        // containsAll ignores order and any further texts on the page.
        assertTrue(books.containsAll(List.of(AppElements.BOOK_TITLE, "Volume: 1", "Volume: 2")));

        pager.setCurrentItem(1);
        // The extras buttons are reached through the parent of btnWatchAdsVideo. assertEquals then
        // needs exactly these three texts in this order, so any other text under that parent fails
        // the test.
        View extras = (View) activity.findViewById(R.id.btnWatchAdsVideo).getParent();
        List<String> buttons = texts(extras);
        System.out.println("Tab " + pager.getAdapter().getPageTitle(1) + ": " + buttons);
        assertEquals(List.of("Share", "Rate", "More Apps"), buttons);
    }
}
