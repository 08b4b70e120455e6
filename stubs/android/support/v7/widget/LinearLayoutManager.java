/*
 * Stand-in for the support library's LinearLayoutManager: the rows of a RecyclerView stand in a
 * vertical list, which it scrolls and reads the position of.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.list.setSelection(position);
        }
    }

    /** The first row that is shown whole, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        for (int i = 0; i < recyclerView.list.getChildCount(); i++) {
            View row = recyclerView.list.getChildAt(i);
            if ((row.getTop() >= 0) && (row.getBottom() <= recyclerView.list.getHeight())) {
                return recyclerView.list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
