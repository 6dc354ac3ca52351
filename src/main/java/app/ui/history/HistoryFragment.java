/*
 * Shows either the scan history or the scan favorites, chosen by the isHistory argument, in a list
 * backed by what HistoryStore returns. Tapping an entry opens HistoryDetailActivity with request
 * code 0. When it returns RESULT_OK, onActivityResult removes at most one entry, matched by
 * timestamp, and refreshes the adapter. clearHistory empties the matching store and the displayed
 * list together.
 */
package app.ui.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.adapter.HistoryAdapter;
import app.qr.decoration.SpacingItemDecoration;
import app.qr.util.HistoryStore;
import app.qr.util.ScannerUtils;
import app.ui.base.BaseFragment;

import com.syderix.qrscanner.activity.history.HistoryDetailActivity;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.syderix.qrscanner.common.data.HistoryItem;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;
import com.syderix.qrscanner.view.ApListRecyclerView;
import com.syderix.qrscanner.view.CustomImageView;

import java.util.ArrayList;

public class HistoryFragment extends BaseFragment implements HistoryAdapter.ItemClickListener {

    @ViewId(R.id.rv_history)
    public ApListRecyclerView historyRecyclerView;
    @ViewId(R.id.im_empty)
    public CustomImageView emptyView;

    public HistoryAdapter adapter;
    public ArrayList<HistoryItem> items;
    /**
     * Set by readArguments before setupViews chooses between scan history and favorites.
     */
    public boolean isHistory = true;


    public static HistoryFragment newInstance(boolean isHistory) {
        Bundle args = new Bundle();
        args.putBoolean("isHistory",isHistory);
        HistoryFragment fragment = new HistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_history;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // There is no zero check here: a missing extra gives 0, and the loop then looks for an
            // item whose time is 0.
            long time = data.getLongExtra("time", 0);
            // In the favorites list, an explicit false drops the entry identified by favoriteTime.
            if (!isHistory && !data.getBooleanExtra("isFavorite", true)) {
                // Example: isHistory=false, isFavorite=false, time=100 and favoriteTime=250
                // removes entry 250 and leaves entry 100 in place.
                time = data.getLongExtra("favoriteTime", 0);
            }
            for (HistoryItem item: items){
                if(item.getTime()==time){
                    // Breaking right after remove stops the loop over the changed list and removes
                    // only the first match.
                    items.remove(item);
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onItemClick(View view, int position) {
        // There is no null check here, unlike the generated-history list, so the entry is passed
        // on as it is.
        Intent intent = new Intent(activity,HistoryDetailActivity.class);
        intent.putExtra("history_detail",items.get(position));
        startActivityForResult(intent,0);
    }

    @Override
    public void setupViews(Bundle savedInstanceState) {
        historyRecyclerView.setEmptyView(emptyView);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        historyRecyclerView.setHasFixedSize(true);
        if(isHistory){
            items = HistoryStore.getScanHistory();
        }else {
            items = HistoryStore.getFavorites();
        }
        // Passes false where GenerateHistoryFragment passes true; the adapter shares the items
        // list that onActivityResult edits.
        adapter = new HistoryAdapter(items,false,this);
        historyRecyclerView.addItemDecoration(new SpacingItemDecoration(ScannerUtils.dpToPx(activity,5.0F)));
        historyRecyclerView.setAdapter(adapter);
    }

    @Override
    public void setupListeners() {

    }

    @Override
    public void readArguments() {
        isHistory = getArguments().getBoolean("isHistory");
    }

    public void clearHistory(){
        if(isHistory){
            HistoryStore.clearScanHistory();
        }else {
            HistoryStore.clearFavorites();
        }
        // The displayed list is cleared too, so the screen empties without reloading from the
        // store.
        items.clear();
        adapter.notifyDataSetChanged();
    }
}
