/*
 * Shows the edit form for one serial: blank for a new serial, or filled from the database for an
 * existing one. onCreateView reads the row when KEY_SERIAL_ID is not negative, fills the group
 * spinner in the order returned by DBHelper.getGroup, and wires plus and minus buttons for season
 * and episode. saveSeries reads the form and clamps season and episode to at least 1. It then
 * inserts or updates the row, moves the group counts when the group changed, sends an analytics
 * event and returns to the previous screen. The spinner and listModGroup must stay in the same
 * order, because saving maps one onto the other.
 */
package com.jalderen.myserials;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.jalderen.myserials.utils.DBHelper;
import com.jalderen.myserials.utils.ModGroup;
import com.jalderen.myserials.utils.ModSerials;
import com.jalderen.myserials.utils.Utils;

import java.util.ArrayList;

public class EpisodeFragment extends Fragment {

    /**
     * Must be set through the two-argument constructor before the view is created, because
     * onCreateView unboxes both values.
     */
    private Integer KEY_GROUP_ID;
    /**
     * A negative value opens the form for a new serial. Any other value is passed to
     * DBHelper.getSerials as the serial to edit.
     */
    private Integer KEY_SERIAL_ID;

    ArrayList<ModSerials> listData;
    private EditText season;
    private EditText episode;
    private Spinner section;
    private EditText name;
    private EditText note;
    private EditText description;
    private Switch mySwitch;
    private RatingBar ratingBar;
    /**
     * The group the serial had when it was loaded; saveSeries compares it with the chosen group to
     * adjust the counts. For a new serial it stays 0 and is not read.
     */
    private int current_gid;
    private ArrayList<ModGroup> listModGroup;
    Context mContext;
    View rootView;

    public EpisodeFragment() {}

    public EpisodeFragment(Integer KEY_GROUP_ID, Integer KEY_SERIAL_ID) {
        this.KEY_GROUP_ID = KEY_GROUP_ID;
        this.KEY_SERIAL_ID = KEY_SERIAL_ID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getActivity();
        rootView = inflater.inflate(R.layout.fragment_episode, container, false);

        FloatingActionMenu small_menu = getActivity().findViewById(R.id.small_menu);
        small_menu.setVisibility(View.GONE);
        FloatingActionMenu big_menu = getActivity().findViewById(R.id.big_menu);
        big_menu.setVisibility(View.GONE);

        mySwitch = rootView.findViewById(R.id.myswitch);

        name = rootView.findViewById(R.id.editText1);
        season = rootView.findViewById(R.id.editText0);
        episode = rootView.findViewById(R.id.editText2);
        note = rootView.findViewById(R.id.editText4);
        description = rootView.findViewById(R.id.editText5);

        section = rootView.findViewById(R.id.spinner0);
        ratingBar = rootView.findViewById(R.id.ratingBar);

        Drawable drawable = ratingBar.getProgressDrawable();
        drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        // Starts as the group key passed in, so a new serial preselects that group; an existing
        // serial replaces it with its stored gid.
        String gitem_id = Integer.toString(KEY_GROUP_ID);
        if (KEY_SERIAL_ID < 0) {
            season.setText("1");
            episode.setText("1");
        } else {
            listData = DBHelper.getSerials(mContext, KEY_GROUP_ID, KEY_SERIAL_ID);
            // The first row returned is taken as the serial being edited.
            ModSerials item = listData.get(0);
            name.setText(item.getName());
            season.setText(item.getSeason());
            episode.setText(item.getEpisode());
            note.setText(item.getNote());
            description.setText(item.getDescription());

            gitem_id = item.getGid();
            current_gid = Integer.parseInt(gitem_id);


            String iswatch = item.getIswatch();
            // "1" means on the watch list; any other value shows the switch off.
            if (iswatch.equals("1")) {
                mySwitch.setChecked(true);
            } else {
                mySwitch.setChecked(false);
            }
            String rating = item.getRating();
            // The stored rating is parsed as an integer, so the bar shows only whole stars.
            ratingBar.setRating(Integer.parseInt(rating));

        }

        listModGroup = DBHelper.getGroup(mContext);
        int size_category = listModGroup.size();
        // With no groups the adapter gets an empty array and the spinner shows nothing.
        String[] spinnerArray = new String[0];
        int position = 0;
        // The spinner shows the group names in listModGroup's order. If no group matches, the
        // first entry (position 0) is selected.
        if(size_category > 0){
            spinnerArray = new String[size_category];
            for(int i = 0; i < size_category; i++){
                ModGroup items = listModGroup.get(i);
                String g_id = items.getId();
                // Ids are compared as strings, so "3" matches "3" but not "03".
                if(g_id.equals(gitem_id)){
                    position = i;
                }
                spinnerArray[i] = items.getName();
            }

        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        section.setAdapter(adapter);

        section.setSelection(position);

        View minus1 = rootView.findViewById(R.id.minus1);
        minus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mSeason = season.getText().toString();
                int iSeason = Utils.toInt(mSeason, 0);
                // Seasons never go below 1. "1" stays "1" and "5" becomes "4"; an empty field counts
                // as 0. Plus has no upper bound.
                if (iSeason > 1) {
                    --iSeason;
                } else {
                    iSeason = 1;
                }
                season.setText(Integer.toString(iSeason));
            }
        });
        View plus1 = rootView.findViewById(R.id.plus1);
        plus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus adds 1 to the typed value; an empty field becomes "1".
                String mSeason = season.getText().toString();
                int iSeason = Utils.toInt(mSeason, 0);
                ++iSeason;
                season.setText(Integer.toString(iSeason));
            }
        });
        // The episode buttons repeat the season logic on the episode field, with the same floor of
        // 1 and no upper bound.
        View minus2 = rootView.findViewById(R.id.minus2);
        minus2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mEpisode = episode.getText().toString();
                int iEpisode = Utils.toInt(mEpisode, 0);
                if (iEpisode > 1) {
                    --iEpisode;
                } else {
                    iEpisode = 1;
                }
                episode.setText(Integer.toString(iEpisode));
            }
        });
        View plus2 = rootView.findViewById(R.id.plus2);
        plus2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mEpisode = episode.getText().toString();
                int iEpisode = Utils.toInt(mEpisode, 0);
                ++iEpisode;
                episode.setText(Integer.toString(iEpisode));
            }
        });
        View btnSave = rootView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSeries();
            }
        });
        return rootView;
    }

    private void saveSeries() {
        String mName = name.getText().toString();
        String mSeason = season.getText().toString();
        int iSeason = Utils.toInt(mSeason, 0);
        // Typed values below 1 are raised to 1 before saving, e.g. "0" or an empty field is saved
        // as 1.
        if (iSeason < 1) {
            iSeason = 1;
        }
        String mEpisode = episode.getText().toString();
        int iEpisode = Utils.toInt(mEpisode, 0);
        if (iEpisode < 1) {
            iEpisode = 1;
        }
        String mNote = note.getText().toString();
        String mDescr = description.getText().toString();
        // An enabled switch is stored as 1 and a disabled one as 0.
        int mWatch = 0;
        if (mySwitch.isChecked()) {
            mWatch = 1;
        }
        // The cast drops any half star, so a rating of 3.5 is saved as 3.
        int rating  = (int) ratingBar.getRating();

        // The spinner lists the groups in listModGroup's order, so its position gives the group
        // id even when two groups share a name.
        int new_gid = Integer.parseInt(listModGroup.get(section.getSelectedItemPosition()).getId());

        // New serials are inserted into the chosen group. Existing ones are updated in place, and
        // the new group id is passed along.
        if (KEY_SERIAL_ID < 0) {
            DBHelper.InsertSerial(mContext, new_gid, mName, iSeason, iEpisode, mNote, mDescr, mWatch, rating);
        } else {
            DBHelper.saveSerials(mContext, KEY_SERIAL_ID, mName, iSeason, iEpisode, mNote, mDescr, mWatch, rating, new_gid);
            // Moving a serial to another group decrements the old group's counter and increments
            // the new group's counter.
            if(current_gid != new_gid ) {
                DBHelper.minusSerialInGroup(mContext, current_gid);
                DBHelper.plusSerialInGroup(mContext, new_gid);
            }
        }

        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Episode")
                .setAction("Save")
                .setLabel(mName)
                .setValue(new_gid)
                .build());


        // After the toast, the activity's navigation menu is redrawn so it reflects the saved
        // data.
        Toast.makeText(mContext, R.string.saved, Toast.LENGTH_SHORT).show();
        ((MainActivity) getActivity()).updateNavigationMenu();

        // The keyboard is hidden before leaving, while the form still holds a window token.
        InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

        // Leaves the form through the activity's back handling, returning to the screen that
        // opened it.
        getActivity().onBackPressed();
    }
}
