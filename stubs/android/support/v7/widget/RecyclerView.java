// Stand-in for the Android support library's android.support.v7.widget.RecyclerView
// (only the members the app calls): a scrolling vertical list (a framework ScrollView
// holding a vertical LinearLayout) that creates and binds one row per adapter item and
// rebuilds its rows when the adapter's data change. Rows are not recycled.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {

	final LinearLayout rows;
	private Adapter adapter;
	LinearLayoutManager layoutManager;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) this.adapter.recyclerView = null;
		this.adapter = adapter;
		if (adapter != null) adapter.recyclerView = this;
		rebuild();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setLayoutManager(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		layoutManager.recyclerView = this;
	}

	// The library's hint that adapter changes don't resize the view; rebuilding the rows
	// of this plain list needs no such hint.
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	void rebuild() {
		rows.removeAllViews();
		if (adapter == null) return;
		int count = adapter.getItemCount();
		for (int position = 0; position < count; position++) {
			rows.addView(createRow(adapter, rows, position));
		}
	}

	private static <VH extends ViewHolder> android.view.View createRow(Adapter<VH> adapter, ViewGroup parent, int position) {
		// The view type is always 0 here; the library passes getItemViewType(position).
		VH holder = adapter.onCreateViewHolder(parent, 0);
		adapter.onBindViewHolder(holder, position);
		return holder.itemView;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (layoutManager != null) layoutManager.applyPendingScroll();
	}

	public static abstract class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			// Rebuilds the rows at once; the library leaves the new rows to its next layout pass.
			if (recyclerView != null) recyclerView.rebuild();
		}
	}

	public static abstract class ViewHolder {
		public final android.view.View itemView;

		public ViewHolder(android.view.View itemView) {
			this.itemView = itemView;
		}
	}
}
