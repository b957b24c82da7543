/*
 * Hosts the app's two tabs in a ViewPager: the first page is DashboardFragment and the second is
 * ExtrasFragment. The pager adapter supplies the fragments, and TabLayout takes each tab's label
 * from getPageTitle. Before the pages are built, onCreate copies AppElements.isFirstTime into
 * shouldShowAtResume.
 */
package com.cydedex.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.cydedex.R;
import com.cydedex.fragments.DashboardFragment;
import com.cydedex.fragments.ExtrasFragment;
import com.cydedex.services.AppElements;

/**
 * The launcher: the book list and the extras page as two tabs.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The interstitial is asked for at each start until the user has closed one.
        AppElements.shouldShowAtResume = AppElements.isFirstTime;

        // The order here must match getItem: index 0 labels the DashboardFragment page and index 1
        // labels the ExtrasFragment page.
        final int[] titles = {R.string.tab_books, R.string.tab_extras};
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gets ExtrasFragment, so a third entry in titles would
                // also get ExtrasFragment unless this branch changes.
                return position == 0 ? new DashboardFragment() : new ExtrasFragment();
            }

            @Override
            public int getCount() {
                // Tying the count to titles keeps the page count and the tab labels the same
                // length.
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }
}
