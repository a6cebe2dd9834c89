package com.valvovio.droidguide.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter over a list of items, each shown in a row inflated from one layout and filled by
 * {@link #instantiateView(View, Object)}. The adapter reads the given list directly, so callers
 * that change it must call notifyDataSetChanged, or hand a new list to {@link #updateItems(List)}.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
  private List<T> items;
  private final int itemLayoutId;
  private final LayoutInflater inflater;

  public BaseListAdapter(List<T> items, int itemLayoutId, Context context) {
    // Null stands for no items, so items is never null.
    this.items = items == null ? new ArrayList<T>() : items;
    this.itemLayoutId = itemLayoutId;
    this.inflater = LayoutInflater.from(context);
  }

  /**
   * Fills a row view, new or recycled, with the item's data.
   */
  public abstract void instantiateView(View view, T item);

  public LayoutInflater getInflater() {
    return inflater;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public T getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so an item's id changes when the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      // The parent is passed so the row's layout params are read, but the list adds the row
      // itself.
      view = inflater.inflate(itemLayoutId, parent, false);
    }
    // A recycled row still holds the previous item's data, so instantiateView must set every field
    // it uses.
    instantiateView(view, getItem(position));
    return view;
  }

  /**
   * Shows the given items instead of the current ones; null shows none.
   */
  public void updateItems(List<T> newItems) {
    items = newItems == null ? new ArrayList<T>() : newItems;
    notifyDataSetChanged();
  }
}
