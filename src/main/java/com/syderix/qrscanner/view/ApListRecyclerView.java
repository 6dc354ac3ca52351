/*
 * A RecyclerView that swaps visibility with a separate empty view according to its adapter's item
 * count. setAdapter moves one shared data observer from the old adapter to the new one and then
 * runs it once, so the state is right at once. The observer then reruns the check on full changes,
 * inserts and removals. setEmptyView does not run the check itself, so the swap takes effect at
 * the next setAdapter or data change.
 */
package com.syderix.qrscanner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class ApListRecyclerView extends RecyclerView {
    public View emptyView;
    // Shows the empty view instead of the list while the adapter has no items.
    public RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            RecyclerView.Adapter adapter = ApListRecyclerView.this.getAdapter();
            // Without an adapter or an empty view, neither view's visibility is touched.
            if (adapter != null && emptyView != null) {
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    ApListRecyclerView.this.setVisibility(View.GONE);
                    return;
                }
                emptyView.setVisibility(View.GONE);
                ApListRecyclerView.this.setVisibility(View.VISIBLE);
            }
        }

        // Only inserts and removals are forwarded, since they are the range events that change the
        // item count; range changes and moves keep the default no-op.
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }
    };

    public ApListRecyclerView(Context context) {
        super(context);
    }

    public ApListRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ApListRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // The previous adapter, the same one included, stops driving the visibility.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(this.adapterDataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(this.adapterDataObserver);
        }
        // Also runs for a null adapter, where the guard in onChanged makes it a no-op.
        this.adapterDataObserver.onChanged();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }
}
