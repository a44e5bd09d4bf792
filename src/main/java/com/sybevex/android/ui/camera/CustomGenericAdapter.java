package com.sybevex.android.ui.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base for the library grid adapters: keeps the items, an inflater and the cell side in pixels
 * that subclasses give each cell.
 */
abstract class CustomGenericAdapter<T> extends BaseAdapter {
    protected ArrayList<T> arrayList;
    protected Context context;
    protected LayoutInflater layoutInflater;
    protected int size;

    CustomGenericAdapter(Context context, ArrayList<T> arrayList) {
        this.arrayList = arrayList;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return arrayList == null ? 0 : arrayList.size();
    }

    @Override
    public T getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Sets the cell side and redraws the grid with it.
     */
    void setLayoutParams(int size) {
        this.size = size;
        notifyDataSetChanged();
    }

    void releaseResources() {
        arrayList = null;
        context = null;
    }
}
