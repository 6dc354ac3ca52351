/*
 * Shows two tabbed pages of saved scan records, a HistoryFragment and a GenerateHistoryFragment,
 * titled as scan history or favorites by the isHistory intent extra. That flag is also passed to
 * both fragments when they are created. The fragments go into HistoryPagerAdapter, and the
 * TabLayout is bound to the ViewPager. The title bar's operate button opens a confirmation dialog
 * that clears only the page currently showing.
 */
package com.syderix.qrscanner.activity.history;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.qr.scanner.adapter.HistoryPagerAdapter;

import com.syderix.qrscanner.activity.base.BaseActivity;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;
import com.syderix.qrscanner.view.TitleView;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.ui.history.GenerateHistoryFragment;
import app.ui.history.HistoryFragment;

public class HistoryActivity extends BaseActivity {

    @ViewId(R.id.view_title)
    public TitleView titleView;
    @ViewId(R.id.tab_history)
    public TabLayout tabLayout;
    @ViewId(R.id.vp_history)
    public ViewPager viewPager;

    public HistoryPagerAdapter pagerAdapter;
    /**
     * Indexed by tab position and filled by initFragments before initData builds the adapter, so
     * the adapter receives both slots non-null.
     */
    public Fragment[] fragments = new Fragment[2];
    /**
     * Defaults to true when the extra is absent. True titles the screen scan history and false
     * titles it favorites, and the same value goes to each newly created fragment.
     */
    public boolean isHistory = true;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_history;
    }

    @Override
    public void parseIntent() {
        Intent intent = getIntent();
        isHistory = intent.getBooleanExtra("isHistory", true);
    }

    @Override
    public void initListeners() {
        titleView.setListener(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        if (isHistory) {
            titleView.setTitle(R.string.scan_history);
        } else {
            titleView.setTitle(R.string.favorites);
        }
        // This right-hand image is the clear-all button handled by onOperateClick.
        titleView.setOperateImage(R.drawable.ic_clear, ImageView.ScaleType.CENTER_CROP);

        // Must run before the adapter is constructed, because HistoryPagerAdapter is given the
        // fragments array as it stands at this point.
        initFragments(savedInstanceState);
        pagerAdapter = new HistoryPagerAdapter(this, getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    // Reuses fragments restored by the fragment manager, creating any that are missing
    public final void initFragments(Bundle savedInstanceState) {
        // After recreation the fragment manager already holds restored instances; adopting them
        // keeps the pager on those instances instead of adding new ones beside them.
        if (savedInstanceState != null) {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            for (final Fragment fragment : fragmentList) {
                if (fragment instanceof HistoryFragment) {
                    fragments[0] = fragment;
                } else if (fragment instanceof GenerateHistoryFragment) {
                    fragments[1] = fragment;
                }
            }
        }
        // Slot 0 must hold a HistoryFragment and slot 1 a GenerateHistoryFragment. onOperateClick
        // casts by this order.
        if (fragments[0] == null) {
            fragments[0] = HistoryFragment.newInstance(isHistory);
        }
        if (fragments[1] == null) {
            fragments[1] = GenerateHistoryFragment.newInstance(isHistory);
        }
    }

    @Override
    public void onOperateClick() {
        AlertDialog.Builder clearDialog = new AlertDialog.Builder(this);
        clearDialog.setTitle(R.string.scan_history);
        clearDialog.setMessage(R.string.history_clear_all);
        clearDialog.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 is the HistoryFragment tab, so the current pager position decides
                // whose records are cleared; the other tab's records are left as they are.
                if (viewPager.getCurrentItem() == 0) {
                    ((HistoryFragment) fragments[0]).clearHistory();
                } else {
                    ((GenerateHistoryFragment) fragments[1]).clearHistory();
                }
            }
        });
        // A null listener means Cancel only dismisses the dialog without clearing anything.
        clearDialog.setNegativeButton(R.string.cancel, null);
        clearDialog.show();
    }
}
