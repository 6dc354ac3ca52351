/*
 * Feeds a ViewPager from a fixed array of fragments and titles each page with the TITLES entry at
 * the same index. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is resumed
 * and the others are held at started.
 */
package app.qr.scanner.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

/**
 * Pages of HistoryActivity: scanned items first, generated items second, in the order of the
 * fragments array.
 */
public class HistoryPagerAdapter extends FragmentPagerAdapter {

    public static final int[] TITLES = {R.string.history_tab_scanned, R.string.history_tab_generated};

    public Context context;
    public Fragment[] fragments;

    public HistoryPagerAdapter(Context context, FragmentManager fm, Fragment[] fragments) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The same fragment instances are returned each time; FragmentPagerAdapter asks for an
        // item only when no fragment is attached yet for that position.
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // TITLES has two entries, so with more than two fragments the title lookup for a third
        // page throws ArrayIndexOutOfBoundsException.
        return context.getString(TITLES[position]);
    }
}
