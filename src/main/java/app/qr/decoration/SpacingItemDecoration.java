/*
 * RecyclerView calls getItemOffsets for each child during layout, and the insets set there push
 * the child in from its neighbours and from the list edges.
 */
package app.qr.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps spacePx on every side of each item. Only the first item gets the top space, so the gap
 * between two items stays spacePx.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    public int space;

    public SpacingItemDecoration(int spacePx) {
        this.space = spacePx;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = space;
        // The position is asked of the parent on every layout, so an item inserted above the first
        // one takes over the top space. A child whose position is NO_POSITION gets none.
        outRect.top = parent.getChildAdapterPosition(view) == 0 ? space : 0;
    }
}
