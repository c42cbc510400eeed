/*
 * Supplies list rows from a caller's list. getView gets a ViewHolder from ViewHolder.get, which
 * either inflates layoutId or reuses a recycled row, then passes it and the item at that position
 * to the subclass's convert to fill in.
 */
package com.dalrario.baselib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    private Context context;
    /**
     * Holds the caller's list itself, so getCount and getItem read its current contents on each
     * call.
     */
    private List<T> items;
    private int layoutId;

    public abstract void convert(ViewHolder viewHolder, T item);

    public BaseListAdapter(Context context, List<T> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public T getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = ViewHolder.get(this.context, view, viewGroup, this.layoutId, position);
        convert(viewHolder, getItem(position));
        return viewHolder.getConvertView();
    }
}
