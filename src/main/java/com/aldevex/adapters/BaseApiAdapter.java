/*
 * Supplies a list-adapter base that builds its `LayoutInflater` from the given context and uses
 * each row's position as its id.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

public abstract class BaseApiAdapter extends BaseAdapter {
    protected LayoutInflater inflater;

    public BaseApiAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
