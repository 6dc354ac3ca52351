/*
 * Shows either the generated-code history or the generated favorites, chosen by the isHistory
 * argument, in a list backed by what HistoryStore returns. Tapping an entry opens
 * GenerateHistoryDetailActivity with request code 0. When that activity returns RESULT_OK,
 * onActivityResult removes entries from items by timestamp and refreshes the adapter. clearHistory
 * empties the matching store and the displayed list together.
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

import com.syderix.qrscanner.activity.generate.GenerateHistoryDetailActivity;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.syderix.qrscanner.common.data.HistoryItem;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;
import com.syderix.qrscanner.view.ApListRecyclerView;
import com.syderix.qrscanner.view.CustomImageView;

import java.util.ArrayList;

public class GenerateHistoryFragment extends BaseFragment implements HistoryAdapter.ItemClickListener {

    @ViewId(R.id.rv_history)
    public ApListRecyclerView historyRecyclerView;
    @ViewId(R.id.im_empty)
    public CustomImageView emptyView;

    public HistoryAdapter adapter;
    public ArrayList<HistoryItem> items;
    /**
     * Starts as true and is overwritten by readArguments before setupViews uses it to pick the
     * list.
     */
    public boolean isHistory = true;


    /**
     * The flag travels in the arguments bundle so it is restored when the fragment is recreated.
     */
    public static GenerateHistoryFragment newInstance(boolean isHistory) {
        Bundle args = new Bundle();
        args.putBoolean("isHistory",isHistory);
        GenerateHistoryFragment fragment = new GenerateHistoryFragment();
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
            // A timestamp of 0 means none was returned, so no removal is attempted for it.
            long time = data.getLongExtra("time", 0);
            if(time!=0)
                removeItem(time);

            // The second removal happens only in favorites mode and only when the result
            // explicitly carries isFavorite=false; a missing extra defaults to true and keeps the
            // entry. Example: isHistory=false, isFavorite=false and favoriteTime=250 removes the
            // item whose time is 250.
            if(isHistory||data.getBooleanExtra("isFavorite",true))
            {
                //mean this is history or not removed  actual  item item from fav list
            }
            else {
                long favTime = data.getLongExtra("favoriteTime", 0);
                if(favTime!=0)
                    removeItem(favTime);
            }
            // One refresh covers both possible removals.
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onItemClick(View view, int position) {
        // Null entries are ignored, so tapping them opens nothing.
        if(items.get(position)!=null){
            Intent intent = new Intent(activity,GenerateHistoryDetailActivity.class);
            intent.putExtra("history_detail",items.get(position));
            // Request code 0 is the value onActivityResult checks for.
            startActivityForResult(intent,0);
        }
    }

    @Override
    public void setupViews(Bundle savedInstanceState) {
        historyRecyclerView.setEmptyView(emptyView);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        historyRecyclerView.setHasFixedSize(true);
        if(isHistory){
            items = HistoryStore.getGenerated();
        }else {
            items = HistoryStore.getGenerateFavorites();
        }
        // Passes true where HistoryFragment passes false; the adapter shares the items list, so
        // removals made here show up after notifyDataSetChanged.
        adapter = new HistoryAdapter(items,true,this);
        // Adds 5dp of item spacing, converted to pixels for the current display.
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
            HistoryStore.clearGenerated();
        }else {
            HistoryStore.clearGenerateFavorites();
        }
        // Clears the displayed list and refreshes it as well as the store, so the screen empties
        // at once.
        items.clear();
        adapter.notifyDataSetChanged();
    }

    public final void removeItem(long timeStamp)
    {
        if(timeStamp!=0){
            // Only the first match is removed, and breaking right after remove also stops the loop
            // before it advances over the changed list, which would throw
            // ConcurrentModificationException.
            for (HistoryItem item: items){
                if(item.getTime()==timeStamp){
                    items.remove(item);
                    break;
                }
            }
        }
    }
}
