package com.dradalia.android.phone.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter over an ArrayList; subclasses make the rows.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {
    protected Activity mContext;
    protected ArrayList<T> mList;

    public ArrayListAdapter(Activity context) {
        mContext = context;
    }

    /** Shows this list instead of the one before. */
    public void setList(ArrayList<T> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
