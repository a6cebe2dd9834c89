package com.valvovio.droidguide.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A LinearLayout that shows every view of an adapter at once, for short lists placed inside a
 * scrolling screen where a ListView would not fit. It is vertical unless the layout sets an
 * orientation. The views are rebuilt whenever the adapter's data changes.
 */
public class LinearListView extends LinearLayout {
  private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

  /**
   * Called when a row of the list is clicked.
   */
  public interface OnItemClickListener {
    /**
     * @param parent the LinearListView holding the row
     * @param view the row clicked
     * @param position the row's position in the adapter
     * @param id the row's item id
     */
    void onItemClick(View parent, View view, int position, long id);
  }

  private ListAdapter adapter;
  private OnItemClickListener onItemClickListener;

  private final DataSetObserver dataObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      populate();
    }

    @Override
    public void onInvalidated() {
      populate();
    }
  };

  public LinearListView(Context context) {
    this(context, null);
  }

  public LinearListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // LinearLayout itself defaults to horizontal, so vertical is set only when the layout XML
    // gives no android:orientation.
    if (attrs == null || attrs.getAttributeValue(ANDROID_NAMESPACE, "orientation") == null) {
      setOrientation(VERTICAL);
    }
  }

  /**
   * Shows the adapter's views in place of the current ones, and follows its changes.
   */
  public void setAdapter(ListAdapter newAdapter) {
    // Unregister from the old adapter first, or its changes would keep rebuilding this view.
    if (adapter != null) {
      adapter.unregisterDataSetObserver(dataObserver);
    }
    adapter = newAdapter;
    if (adapter != null) {
      adapter.registerDataSetObserver(dataObserver);
    }
    populate();
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    onItemClickListener = listener;
    if (adapter == null) {
      return;
    }
    // Child i is adapter position i, because populate adds every row in order and nothing else
    // adds children.
    for (int i = 0; i < getChildCount(); i++) {
      bindClick(getChildAt(i), i);
    }
  }

  private void populate() {
    removeAllViews();
    if (adapter == null) {
      return;
    }
    for (int i = 0; i < adapter.getCount(); i++) {
      // convertView is always null, so every row is built anew on each change. This fits only
      // short lists.
      View child = adapter.getView(i, null, this);
      if (onItemClickListener != null) {
        bindClick(child, i);
      }
      addView(child);
    }
  }

  /**
   * Rows are clickable only while a listener is set and the adapter enables them; clearing the
   * listener clears the rows' click handlers.
   */
  private void bindClick(View child, final int position) {
    // Rows bound before the listener was cleared, or rows now disabled, lose their old handler.
    // setOnClickListener makes a view clickable even for null, so setClickable(false) must come
    // after it.
    if (onItemClickListener == null || !adapter.isEnabled(position)) {
      child.setOnClickListener(null);
      child.setClickable(false);
      return;
    }
    child.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Checked again at click time, because the listener may have been cleared since this row
        // was bound.
        if (onItemClickListener != null) {
          onItemClickListener.onItemClick(LinearListView.this, v, position,
              adapter.getItemId(position));
        }
      }
    });
  }
}
