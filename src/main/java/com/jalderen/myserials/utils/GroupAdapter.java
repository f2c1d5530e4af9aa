/*
 * Shows groups given as raw string lists rather than model objects: in each row, index 0 is the
 * id, index 1 fills the name view and index 2 the num view of group_list_entry. The same list is
 * handed to ArrayAdapter and kept in listData, which getCount and getView read directly; recycled
 * rows are reused when offered.
 */
package com.jalderen.myserials.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalderen.myserials.R;

import java.util.ArrayList;

public class GroupAdapter extends ArrayAdapter<ArrayList<String>> {
    private final ArrayList<ArrayList<String>> listData;

    public GroupAdapter(Context mContext,ArrayList<ArrayList<String>> listData ) {
        super(mContext,R.layout.group_list_entry, listData);
        this.listData=listData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View result;
        if (convertView == null) {
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_entry, parent, false);
        } else {
            result = convertView;
        }
        final ArrayList<String> currentList = listData.get(position);
        ((TextView) result.findViewById(R.id.num)).setText(currentList.get(2));
        ((TextView) result.findViewById(R.id.name)).setText(currentList.get(1));
        return result;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public long getItemId(int arg0) {
        // Index 0 must be numeric, e.g. "7" gives 7; otherwise NumberFormatException is thrown.
        return Long.parseLong(listData.get(arg0).get(0));
    }
}
