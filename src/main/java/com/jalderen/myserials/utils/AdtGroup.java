/*
 * Shows a list of ModGroup items in a list view. The adapter keeps the list it was given, not a
 * copy, so changes to that list appear after the next redraw. getView reuses a recycled row when
 * one is offered, otherwise inflates group_list_entry, then writes the item's id, num and name
 * into that row's text views.
 */
package com.jalderen.myserials.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalderen.myserials.R;

import java.util.ArrayList;

public class AdtGroup extends BaseAdapter {
    ArrayList<ModGroup> result;

    public AdtGroup(ArrayList<ModGroup> listData) {
        this.result = listData;
    }

    @Override
    public int getCount() {
        return result.size();
    }

    @Override
    public Object getItem(int itemPosition) {
        return result.get(itemPosition);
    }

    @Override
    public long getItemId(int itemPosition) {
        // The string id must parse as an int, e.g. "4" gives 4; a non-numeric id throws
        // NumberFormatException.
        return Integer.parseInt(result.get(itemPosition).getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ModGroup item = (ModGroup) getItem(position);
        View result;
        if (convertView == null) {
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_entry, parent, false);
        } else {
            result = convertView;
        }
        ((TextView) result.findViewById(R.id.id)).setText(item.getId());
        ((TextView) result.findViewById(R.id.num)).setText(item.getNum());
        ((TextView) result.findViewById(R.id.name)).setText(item.getName());
        return result;
    }
}
