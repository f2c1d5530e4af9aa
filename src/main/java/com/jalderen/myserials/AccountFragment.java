/*
 * Shows the account screen, where the user signs in or out and copies their groups and serials to
 * or from a server. onCreateView inflates the layout, hides the activity's two floating menus,
 * draws the login state through updateUi and registers a refresh listener with MainActivity so
 * that state can be redrawn later. Button clicks go through onClick, which checks for a connection
 * before starting sign-in, save or restore. Saving reads every group and serial from the local
 * database into one JSON object and posts it. Loading posts the user key and refills the local
 * tables from the reply. Both requests share one static progress dialog, which is shown before the
 * request and dismissed by hideAlertDialog when the response or failure arrives.
 */
package com.jalderen.myserials;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionMenu;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalderen.myserials.utils.DBHelper;
import com.jalderen.myserials.utils.GoogleHelper;
import com.jalderen.myserials.utils.ModGroup;
import com.jalderen.myserials.utils.ModSerials;
import com.jalderen.myserials.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for all four account buttons, so onClick tells them apart
 * by view id instead of each button getting its own listener object.
 */
public class AccountFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onCreateView as the hosting MainActivity; the database helpers, toasts and both
     * network handlers all use it, so no button action can run before onCreateView has assigned
     * it.
     */
    private MainActivity mContext;
    /**
     * Every control is looked up through this inflated layout, so updateUi must not run before
     * onCreateView assigns it.
     */
    View rootView;
    ListView lv;
    private TextView mIdTokenTextView;

    /**
     * First refreshes the shared Utils.USER_IS_LOGIN flag from Utils.isUserLogined and then sets
     * the controls from it. When signed in, only sign-out is visible and both cloud buttons are
     * enabled. When signed out, only sign-in is visible and both cloud buttons are disabled, so
     * save and restore can only be clicked while the flag is true.
     */
    private void updateUi() {
        Utils.USER_IS_LOGIN = Utils.isUserLogined(mContext);
        if (Utils.USER_IS_LOGIN) {
            Log.e(Utils.TAG, "USER_IS_LOGIN");
            ((TextView) rootView.findViewById(R.id.login_status))
                    .setText(R.string.signed_in);

            rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.sign_out_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.save_cloud_button).setEnabled(true);
            rootView.findViewById(R.id.restore_cloud_button).setEnabled(true);
        } else {
            Log.e(Utils.TAG, "USER_NOT_LOGIN");
            ((TextView) rootView.findViewById(R.id.login_status))
                    .setText(R.string.not_logedin);

            rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sign_out_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.save_cloud_button).setEnabled(false);
            rootView.findViewById(R.id.restore_cloud_button).setEnabled(false);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stored before updateUi runs, because updateUi passes it to Utils.isUserLogined.
        mContext = (MainActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_accaunt, container, false);

        // The two floating menus belong to the activity's layout, not to this fragment's, so they
        // are found through getActivity() and hidden while the account screen is shown.
        FloatingActionMenu small_menu = getActivity().findViewById(R.id.small_menu);
        small_menu.setVisibility(View.GONE);
        FloatingActionMenu big_menu = getActivity().findViewById(R.id.big_menu);
        big_menu.setVisibility(View.GONE);

        // Draws the initial state. The listener registered next redraws it whenever MainActivity
        // calls onRefresh on it.
        updateUi();

        ((MainActivity) getActivity())
                .setFragmentRefreshListener(new MainActivity.FragmentRefreshListener() {

                    @Override
                    public void onRefresh() {
                        //Refresh your stuff here
                        updateUi();
                    }
                });

        // Button listeners
        mIdTokenTextView = rootView.findViewById(R.id.login_status);
        // Sign-in and sign-out share this fragment as listener, and so do the two cloud buttons
        // below.
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(this);
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(this);

        rootView.findViewById(R.id.save_cloud_button).setOnClickListener(this);
        rootView.findViewById(R.id.restore_cloud_button).setOnClickListener(this);
        return rootView;
    }

    /**
     * Static, so one reference is shared by every instance of this fragment. Each showAlertDialog
     * call replaces it, and hideAlertDialog dismisses only the dialog most recently stored here.
     */
    public static MaterialDialog mDialog;

    /**
     * Builds an indeterminate progress dialog with the wait text (progress(true, 0) means no
     * percentage) and shows it at once; each network path later closes it with hideAlertDialog.
     */
    private void showAlertDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext)
                .content(R.string.wait)
                .progress(true, 0);
        mDialog = builder.build();
        mDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                if (Utils.checkInternetConnection(mContext)) {
                    // Sign-in asks GoogleHelper for an ID token and then shows the dialog. This
                    // branch itself never calls hideAlertDialog, and it redraws the UI right after
                    // the call.
                    GoogleHelper.getIdToken(mContext);
                    showAlertDialog();
                    updateUi();
                } else {
                    Toast.makeText(mContext, R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.sign_out_button:
                // Sign-out shows the dialog, signs out through GoogleHelper, redraws the controls
                // and dismisses the dialog, all within this one click.
                showAlertDialog();
                GoogleHelper.signOut(mContext);
                updateUi();
                hideAlertDialog();
                break;
            case R.id.save_cloud_button:
                // Without a connection no request is started and only a short toast appears. The
                // same check guards the restore branch below.
                if (Utils.checkInternetConnection(mContext)) {
                    saveDataOnCloud();
                } else {
                    Toast.makeText(mContext, R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.restore_cloud_button:
                if (Utils.checkInternetConnection(mContext)) {
                    loadDataFromCloud();
                } else {
                    Toast.makeText(mContext, R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Posts the user key. When the reply has code 2 and at least one group, it rebuilds the local
     * groups and then the serials from data.groups and data.serials, and refreshes the navigation
     * menu.
     */
    private void loadDataFromCloud() {
        showAlertDialog();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // regHash is the account key the server uses to find the stored data. saveDataOnCloud
        // sends the same key.
        params.put("regHash", Utils.getUserKey(mContext));

        // The handler runs once the request finishes. Every path through it, including the
        // JSON-error path after the catch, ends in hideAlertDialog.
        client.post(Utils.getAbsoluteUrl(Utils.URL_LOAD_GROUPS_SERIALS), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONObject result = response.getJSONObject("result");
                    int code = result.getInt("code");
                    // Code 2 is the only value treated as success. Any other code shows
                    // result.message as a toast and leaves local data unchanged.
                    if (code == 2) {
                        JSONObject data = result.getJSONObject("data");

                        JSONArray groups = data.getJSONArray("groups");
                        int groups_length = groups.length();
                        String gid;
                        String name;
                        String nums;
                        String icon;
                        String added;
                        // The group table is emptied only when the reply holds at least one group.
                        // An empty groups array leaves all local data untouched, serials included,
                        // because the serial import, the menu refresh and the success toast all
                        // sit inside this branch.
                        if(groups_length > 0){
                            // Truncating before the loop means the table afterwards holds only the
                            // rows sent by the server, each with the server's gid.
                            DBHelper.TruncateGroup(mContext);
                            // Each entry is read with getJSONObject. An entry that is not an
                            // object throws JSONException, which ends the import at that row and
                            // keeps the rows already inserted.
                            for (int i = 0; i < groups_length; i++){
                                gid = groups.getJSONObject(i).optString("gid");
                                name = groups.getJSONObject(i).optString("name");
                                nums = groups.getJSONObject(i).optString("nums");
                                icon = groups.getJSONObject(i).optString("icon");
                                added = groups.getJSONObject(i).optString("added");
                                // Each numeric field is a decimal integer; a blank, null or missing
                                // one takes its column's default. Only name stays a string here.
                                DBHelper.ApiInsertGroup(mContext, Utils.toInt(gid, 0), name, Utils.toInt(nums, 0), Utils.toInt(icon, 0), Utils.toInt(added, 0));
                            }

                            JSONArray serials = data.getJSONArray("serials");
                            int serials_length = serials.length();
                            String sid;
                            String description;
                            String note;
                            String season;
                            String episode;
                            String changed;
                            String iswatch;
                            String rating;
                            // The serial table is likewise emptied only when the reply holds at
                            // least one serial.
                            if(serials_length > 0){
                                DBHelper.TruncateSerial(mContext);
                                for (int i = 0; i < serials_length; i++){
                                    sid = serials.getJSONObject(i).optString("sid");
                                    gid = serials.getJSONObject(i).optString("gid");
                                    name = serials.getJSONObject(i).optString("name");
                                    description = serials.getJSONObject(i).optString("description");
                                    note = serials.getJSONObject(i).optString("note");
                                    season = serials.getJSONObject(i).optString("season");
                                    episode = serials.getJSONObject(i).optString("episode");
                                    changed = serials.getJSONObject(i).optString("changed");
                                    iswatch = serials.getJSONObject(i).optString("iswatch");
                                    rating = serials.getJSONObject(i).optString("rating");
                                    added = serials.getJSONObject(i).optString("added");

                                    // Defaults differ from the groups: season, episode and iswatch
                                    // fall back to 1, and the other numbers fall back to 0. For
                                    // example, a serial without a "season" key is stored with
                                    // season 1.
                                    DBHelper.ApiInsertSerial(mContext, Utils.toInt(sid, 0), Utils.toInt(gid, 0), name, description, note, Utils.toInt(season, 1), Utils.toInt(episode, 1), Utils.toInt(changed, 0), Utils.toInt(iswatch, 1), Utils.toInt(rating, 0), Utils.toInt(added, 0));
                                }
                            }
                            // mContext, as the screen may have been left before the answer came.
                            mContext.updateNavigationMenu();
                            Toast.makeText(mContext, R.string.cloud_load, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // On failure the server's own message is shown as the toast text.
                        Toast.makeText(mContext, result.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged. Execution falls through to
                    // hideAlertDialog, so the dialog still closes.
                    e.printStackTrace();
                }
                hideAlertDialog();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // A failure with a text body shows that text directly as a toast and then closes
                // the dialog. The JSON overload below also routes here.
                Toast.makeText(mContext, res, Toast.LENGTH_SHORT).show();
                hideAlertDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                // A JSON body, or none (a time-out), comes here instead.
                onFailure(statusCode, headers, res != null ? res.toString() : t.getMessage(), t);
            }
        });
    }

    /**
     * Serializes the whole local database into {"groups": [...], "serials": [...]}, sends it as
     * the form field data together with regHash, and reports the server's answer. A key is left
     * out when its table is empty; for example, with no groups the object holds only "serials",
     * and with nothing at all it is {}.
     */
    private void saveDataOnCloud() {
        showAlertDialog();

        JSONObject send_object = new JSONObject();
        ArrayList<ModGroup> listModGroup = DBHelper.getGroup(mContext);
        int size_category = listModGroup.size();
        if (size_category > 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < size_category; i++) {
                final JSONObject group_data = new JSONObject();
                ModGroup items = listModGroup.get(i);

                try {
                    // The keys are the same names loadDataFromCloud reads back, so a restored row
                    // maps onto the fields saved here.
                    group_data.put("gid", items.getId());
                    group_data.put("name", items.getName());
                    group_data.put("nums", items.getNum());
                    group_data.put("icon", items.getIcon());
                    group_data.put("added", items.getAdded());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                /* JSON array */
                jsonArray.put(group_data);
            }
            /* Add JSON array to object */
            try {
                send_object.put("groups", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ArrayList<ModSerials> listSerials = DBHelper.getAllSerials(mContext);
        int size_serial = listSerials.size();
        if (size_serial > 0) {
            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < size_serial; i++) {
                final JSONObject serial_data = new JSONObject();
                ModSerials items = listSerials.get(i);

                try {
                    serial_data.put("sid", items.getId());
                    serial_data.put("gid", items.getGid());
                    serial_data.put("name", items.getName());
                    serial_data.put("description", items.getDescription());
                    serial_data.put("note", items.getNote());
                    serial_data.put("season", items.getSeason());
                    serial_data.put("episode", items.getEpisode());
                    serial_data.put("changed", items.getChanged());
                    serial_data.put("iswatch", items.getIswatch());
                    serial_data.put("rating", items.getRating());
                    serial_data.put("added", items.getAdded());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                /* JSON array */
                jsonArray.put(serial_data);
            }
            /* Add JSON array to object */
            try {
                send_object.put("serials", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("regHash", Utils.getUserKey(mContext));
        // The JSON is sent as one string inside a form field, not as a JSON request body.
        params.put("data", send_object.toString());

        client.post(Utils.getAbsoluteUrl(Utils.URL_SAVE_GROUPS_SERIALS), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONObject result = response.getJSONObject("result");
                    int code = result.getInt("code");
                    // Only code 2 counts as saved. Local data is not changed on either outcome.
                    if (code == 2) {
                        Toast.makeText(mContext, R.string.cloud_saved, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, result.getString("message" ), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                hideAlertDialog();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Toast.makeText(mContext, res, Toast.LENGTH_SHORT).show();
                hideAlertDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                // Same routing as in loadDataFromCloud: a JSON error body is shown as its text,
                // and when there is no body the throwable's message is shown instead.
                onFailure(statusCode, headers, res != null ? res.toString() : t.getMessage(), t);
            }
        });
    }

    /**
     * Does nothing when no dialog has been created yet. Otherwise it dismisses whichever dialog
     * was shown last, which can belong to another instance because mDialog is static.
     */
    private void hideAlertDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
