/*
 * Base list adapter over a caller-supplied ArrayList: count, item and id all come from that list,
 * and subclasses supply getView.
 */
package com.meldavel.ibeaconconfig.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class NPArrayAdapter<T> extends BaseAdapter {
    private ArrayList<T> allDevice;

    public NPArrayAdapter(ArrayList<T> mData) {
        // Keeps the caller's list reference rather than a copy, so later edits to that list show
        // up after notifyDataSetChanged.
        allDevice = mData;
    }

    public ArrayList<T> mData() {
        return allDevice;
    }

    @Override
    public int getCount() {
        return allDevice.size();
    }

    @Override
    public Object getItem(int position) {
       return allDevice.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
