/*
 * Wraps a ListAdapter given at construction and exposes it through getWrappedAdapter, the
 * WrapperListAdapter hook through which a list can reach the inner adapter. Counts, items, ids,
 * views and view types all come from that one adapter, so they stay consistent with each other. A
 * subclass that changes positions or the count must therefore override the related methods
 * together.
 */
package com.pritatra.securemessage.expandable;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Passes every adapter call on to the wrapped adapter; subclasses override what they change.
 */
public class ListAdapterWrapper implements WrapperListAdapter {

    /**
     * Package-private and final, so subclasses and classes in this package can read the inner
     * adapter directly; it is never checked for null.
     */
    final ListAdapter adapter;

    public ListAdapterWrapper(ListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    // Observers go to the wrapped adapter, so its notifyDataSetChanged reaches the list.
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids are only as stable as the wrapped adapter's getItemId, which is forwarded
        // unchanged.
        return adapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return adapter.getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    /**
     * Must agree with the forwarded getItemViewType: every type returned there has to lie in the
     * range 0 to this count minus one.
     */
    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }
}
