/*
 * Shows the serials of one list or section in a ListView and opens EpisodeFragment for a tapped
 * serial. The id of the list to show is KEY_GROUP_ID, which comes from the constructor, or from
 * Utils.CURRENT_SECTION when built with no argument. MainActivity changes it in place by calling
 * loadSerials. A long press asks whether to delete the serial, and after a deletion it refreshes
 * the activity's drawer counts and reloads this list.
 */
package com.jalderen.myserials;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionMenu;
import com.jalderen.myserials.utils.AdtSerials;
import com.jalderen.myserials.utils.DBHelper;
import com.jalderen.myserials.utils.ModSerials;
import com.jalderen.myserials.utils.Utils;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class MainFragment extends Fragment {
	View rootView;
  ListView lv;
  private Integer KEY_GROUP_ID;
  
  
  public MainFragment(){
	  // The system recreates fragments through the no-argument constructor, so this one takes the
	  // current section from Utils.
	  if (KEY_GROUP_ID == null) {
		  KEY_GROUP_ID = Utils.CURRENT_SECTION;
	  }
  }
  
  public MainFragment(Integer KEY_GROUP_ID) {
	  this.KEY_GROUP_ID = KEY_GROUP_ID;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        lv = rootView.findViewById(R.id.list);
        // lv must be set before this call; loadSerials uses it at once.
        loadSerials(KEY_GROUP_ID);
        
        FloatingActionMenu small_menu = getActivity().findViewById(R.id.small_menu);
      	// Only a positive group id shows the section menu, which matches MainActivity's choice.
      	if(KEY_GROUP_ID > 0) {
      		small_menu.setVisibility(View.VISIBLE);
      	} else {
      		small_menu.setVisibility(View.GONE);
      	}
      	FloatingActionMenu big_menu = getActivity().findViewById(R.id.big_menu);
	    big_menu.setVisibility(View.VISIBLE);
        return rootView;
    }

	/**
	 * This method needs onCreateView to have run first, because it sets the adapter and listeners
	 * on lv. Each call builds a new adapter and new listeners.
	 */
	public void loadSerials(Integer gid) {
		KEY_GROUP_ID = gid;
		final Context mContext = getActivity();
        final ArrayList<ModSerials> listData = DBHelper.getSerials(mContext, KEY_GROUP_ID, 0);

        AdtSerials adapter = new AdtSerials(listData);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView ser_id = view.findViewById(R.id.id);
                // The serial id is read from the row's id TextView and parsed as an int.
                int ser_id_val = Integer.parseInt(ser_id.getText().toString());

                EpisodeFragment fragment = new EpisodeFragment(KEY_GROUP_ID,ser_id_val);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, fragment, "NewFragmentTag");
                ft.addToBackStack(null);
                ft.commit();
            }
        });  

       lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
            	// listData belongs to this call, so pos indexes the same rows the adapter shows.
            	final ModSerials obj = listData.get(pos);
				MaterialDialog dialog = new MaterialDialog.Builder(mContext).title(R.string.del_serial)
                .positiveText(R.string.delete)
                .content(obj.getName())
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
					  @Override
					  public void onClick(MaterialDialog dialog, DialogAction which) {
						  DBHelper.DeleteSerial(mContext, obj.getId(),Integer.parseInt(obj.getGid()));
						  ((MainActivity) getActivity()).updateNavigationMenu();
						  loadSerials(KEY_GROUP_ID);
					  }
					})
    			.build();
				dialog.show();
                return true;
            }
        });
	}
}
