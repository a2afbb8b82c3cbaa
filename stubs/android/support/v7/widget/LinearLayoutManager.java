// Stand-in for the Android support library's android.support.v7.widget.LinearLayoutManager
// (only the members the app calls): scrolls the RecyclerView stand-in to a row and finds
// the first row that is wholly on screen, from the rows' real positions.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

	RecyclerView recyclerView;
	// A position asked for before the rows were laid out; scrolled to after the next layout.
	private int pendingPosition = -1;

	// The rows take the RecyclerView's own context; the manager keeps none.
	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		pendingPosition = position;
		if (recyclerView != null && !recyclerView.isLayoutRequested()) applyPendingScroll();
	}

	void applyPendingScroll() {
		if (pendingPosition < 0) return;
		View row = recyclerView.rows.getChildAt(pendingPosition);
		pendingPosition = -1;
		// Always puts the row at the top, where the library scrolls only as far as needed to show
		// it.
		if (row != null) recyclerView.scrollTo(0, recyclerView.rows.getTop() + row.getTop() - recyclerView.getPaddingTop());
	}

	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null) return -1;
		int top = recyclerView.getScrollY() + recyclerView.getPaddingTop();
		int bottom = recyclerView.getScrollY() + recyclerView.getHeight() - recyclerView.getPaddingBottom();
		int offset = recyclerView.rows.getTop();
		for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
			View row = recyclerView.rows.getChildAt(i);
			if (row.getHeight() > 0 && offset + row.getTop() >= top && offset + row.getBottom() <= bottom) return i;
		}
		return -1;
	}
}
