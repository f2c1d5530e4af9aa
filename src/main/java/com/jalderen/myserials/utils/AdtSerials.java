/*
 * Shows ModSerials items in a list view, reading straight from the list passed to the constructor
 * rather than a copy. getView reuses a recycled row when offered or inflates serial_list_entry,
 * then copies only id, name, note, season and episode into the matching text views.
 */
package com.jalderen.myserials.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalderen.myserials.R;

import java.util.ArrayList;

public class AdtSerials extends BaseAdapter{
	
	ArrayList<ModSerials> result;
	
	public AdtSerials (ArrayList<ModSerials> listData)
	{
		result=listData;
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
		// Item ids are the serial's id string parsed as an int, e.g. "12" gives 12; a non-numeric
		// id throws NumberFormatException.
		return Integer.parseInt(result.get(itemPosition).getId());
	}
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
		ModSerials item = (ModSerials) getItem(position);
		
		View result;
		if (convertView == null) {
			result = LayoutInflater.from(parent.getContext()).inflate(R.layout.serial_list_entry, parent, false);
		} else {
			result = convertView;
		}
		
		((TextView) result.findViewById(R.id.id)).setText(item.getId());
		((TextView) result.findViewById(R.id.name)).setText(item.getName());
		((TextView) result.findViewById(R.id.note)).setText(item.getNote());
		((TextView) result.findViewById(R.id.season)).setText(item.getSeason());
		((TextView) result.findViewById(R.id.episode)).setText(item.getEpisode());
			
		return result;
    }
	
    
    
}
