/*
 * Base for the list adapters: holds the item list, inflates one layout per row, lets a subclass
 * fill each row and wires registered button listeners into every row. Each change method edits or
 * swaps data, then calls notifyDataSetChanged so the list redraws. getView reuses a recycled row
 * when one is given, binds it, then attaches each button listener again with that row's current
 * position and item.
 */
package com.belvivio.teltape.adapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belvivio.teltape.adapter.base.listener.OnItemButtonClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items, one row layout each, with click listeners for buttons in the
 * rows.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> data;
    /**
     * Maps a button view id to its listener. Each id must exist in the row layout, because getView
     * calls setOnClickListener on what findViewById returns.
     */
    private final SparseArray<OnItemButtonClickListener> buttonListeners = new SparseArray<>();

    public BaseListAdapter(Context context, List<T> data) {
        this.context = context;
        // A null list becomes an empty one, so getCount and the other methods can use data without
        // null checks.
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected abstract int getLayoutId();

    protected abstract void bindView(View view, T item, int position);

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    /**
     * Appends in place, so the current list must allow addAll. A null argument only redraws.
     */
    public void addData(List<T> more) {
        if (more != null) {
            data.addAll(more);
        }
        notifyDataSetChanged();
    }

    public void insert(int position, T item) {
        data.add(position, item);
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    public void setOnItemButtonClickListener(int viewId, OnItemButtonClickListener listener) {
        buttonListeners.put(viewId, listener);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(getLayoutId(), parent, false);
        final T item = data.get(position);
        bindView(row, item, position);
        // Listeners are set again on each bind because a recycled row's buttons still hold the
        // previous row's position and item.
        for (int i = 0; i < buttonListeners.size(); i++) {
            final OnItemButtonClickListener listener = buttonListeners.valueAt(i);
            row.findViewById(buttonListeners.keyAt(i)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemButtonClick(v, row, position, item);
                }
            });
        }
        return row;
    }
}
