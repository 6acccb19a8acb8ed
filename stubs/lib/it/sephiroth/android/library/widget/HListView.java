// Stand-in for it.sephiroth.android.library.widget.HListView (a horizontal ListView library), which
// no registry serves. A horizontally scrolling row that shows one child view per adapter item and
// refills when the adapter's data changes. Views are not recycled.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends HorizontalScrollView {

    private final LinearLayout mItems;
    private ListAdapter mAdapter;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItems = new LinearLayout(context);
        mItems.setOrientation(LinearLayout.HORIZONTAL);
        addView(mItems, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        fill();
    }

    private void fill() {
        mItems.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        // Every item gets its view at once here, whereas the library's list makes views only for
        // the items on screen.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mItems.addView(mAdapter.getView(i, null, this));
        }
    }
}
