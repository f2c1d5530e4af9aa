/*
 * Exercises MainActivity end to end in Robolectric. Sections and series are written straight
 * through DBHelper, and then the activity is restarted with Ui.start so the drawer and lists load
 * them. The tests drive the section dialogs, the drawer, the series list and the new-series form.
 * They check the database rows, the drawer entries as "name count", the list columns, toasts and
 * the tracker's last hit. Other tests cover saving and recreating the activity, upgrading a
 * version-1 database, section id allocation and the two group adapters.
 */
package com.jalderen.myserials;

import static com.jalderen.myserials.Ui.click;
import static com.jalderen.myserials.Ui.column;
import static com.jalderen.myserials.Ui.drawer;
import static com.jalderen.myserials.Ui.drawerEntries;
import static com.jalderen.myserials.Ui.idle;
import static com.jalderen.myserials.Ui.press;
import static com.jalderen.myserials.Ui.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalderen.myserials.utils.AdtGroup;
import com.jalderen.myserials.utils.DBHelper;
import com.jalderen.myserials.utils.GoogleHelper;
import com.jalderen.myserials.utils.GroupAdapter;
import com.jalderen.myserials.utils.ModSerials;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Helpers such as newSeriesForm replace this with a freshly started activity, so tests read it
     * again after calling them.
     */
    private MainActivity activity;

    @Before
    public void start() {
        activity = Ui.start();
    }

    private int section(String name, int icon, String... series) {
        // A title ending in "*" is inserted with watch flag 0 and lands in the Watched list; every
        // other title gets flag 1 and shows in the Watch list. All start at season 1, episode 1,
        // rating 0.
        int gid = DBHelper.InsertGroup(activity, name, icon);
        for (String title : series) {
            DBHelper.InsertSerial(activity, gid, title, 1, 1, "", "", title.endsWith("*") ? 0 : 1, 0);
        }
        return gid;
    }

    private List<String> names(int gid) {
        List<String> names = new ArrayList<>();
        // Each series of the section comes out as "name@gid", so a moved series shows its new gid.
        for (ModSerials serial : DBHelper.getSerials(activity, gid, 0)) {
            names.add(serial.getName() + "@" + serial.getGid());
        }
        return names;
    }

    private View newSeriesForm(String section) {
        // The activity is restarted so sections inserted after setup appear in the drawer before
        // the section is opened and the new-series button is tapped.
        activity = Ui.start();
        drawer(activity, section);
        click(activity, R.id.ann_new_episode);
        return activity.getSupportFragmentManager().findFragmentByTag("NewFragmentTag").getView();
    }

    private Map<String, String> lastHit() {
        // The newest hit is the one the last user action recorded, as a map of its fields.
        List<Map<String, String>> hits = activity.mTracker.getHits();
        return hits.get(hits.size() - 1);
    }

    @Test
    public void startCreatesDatabaseAndShowsWatchListDrawerAndMenus() {
        // The database file already exists right after the first start, before any row is written.
        assertTrue(activity.getDatabasePath("myserials_sqlite.db").exists());
        int gid = section("Drama", 3);
        DBHelper.InsertSerial(activity, gid, "Lost", 2, 5, "good", "", 1, 4);
        activity = Ui.start();
        assertEquals("Watch", activity.getSupportActionBar().getTitle());
        assertEquals(asList("Watch", "Watched", "Drama 1"), drawerEntries(activity));
        // Icon number 3 stored with the section picks the ic_playlist_3 drawable for its drawer
        // item, found by the gid used as the item id.
        assertEquals(R.drawable.ic_playlist_3, shadowOf(activity.navigationView.getMenu().findItem(gid).getIcon()).getCreatedFromResId());
        assertEquals(asList("Lost"), column(activity, R.id.name));
        assertEquals(asList("good 2 5"), asList(column(activity, R.id.note).get(0) + " " + column(activity, R.id.season).get(0) + " " + column(activity, R.id.episode).get(0)));
        // On the Watch list the big menu is shown, the section menu is hidden and the new-series
        // button is disabled, because no section is open.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.big_menu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.small_menu).getVisibility());
        assertFalse(activity.findViewById(R.id.ann_new_episode).isEnabled());
    }

    @Test
    public void drawerShowsWatchWatchedAndSectionListsByNameAndBackClosesDrawerThenScreen() {
        section("Anime", 0, "Zeta", "Alpha*");
        section("Boxsets", 1, "Beta");
        activity = Ui.start();
        // Lists are sorted by name: Zeta was inserted first but comes after Beta. The starred
        // Alpha* is left out because its watch flag is 0.
        assertEquals(asList("Beta", "Zeta"), column(activity, R.id.name));
        drawer(activity, "Watched");
        assertEquals(asList("Alpha*"), column(activity, R.id.name));
        drawer(activity, "Anime");
        assertEquals("Anime", activity.getSupportActionBar().getTitle());
        assertEquals(asList("Alpha*", "Zeta"), column(activity, R.id.name));
        // Opening a section shows the small menu and enables adding a series.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.small_menu).getVisibility());
        assertTrue(activity.findViewById(R.id.ann_new_episode).isEnabled());
        drawer(activity, "Watch");
        assertEquals(asList("Beta", "Zeta"), column(activity, R.id.name));

        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        Ui.menu(activity, R.id.action_account);
        // The drawer opens without animation, so it is already open when back is pressed.
        drawerLayout.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        idle();
        // The first back press only closes the drawer, and the account screen stays.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("AccountFragment").isVisible());
        // Robolectric draws no frames, so the drawer's closing slide is finished here.
        drawerLayout.closeDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AccountFragment"));
        assertEquals(asList("Beta", "Zeta"), column(activity, R.id.name));
    }

    @Test
    public void addSectionAsksForNameThenListsItInDrawerAndTracksIt() {
        click(activity, R.id.add_new_section);
        MaterialDialog dialog = Ui.dialog();
        // An empty name gets an error on the field; the dialog stays open and no section is
        // written.
        press(DialogAction.POSITIVE);
        EditText name = dialog.getCustomView().findViewById(R.id.alertEditText);
        assertEquals(activity.getString(R.string.enter_section), name.getError());
        assertTrue(dialog.isShowing());
        assertTrue(DBHelper.getGroup(activity).isEmpty());

        // Spinner position 4 is stored as icon "4", since AdtSpinnerImage's position is the icon
        // number.
        name.setText("Drama");
        ((Spinner) dialog.getCustomView().findViewById(R.id.alertSpinner)).setSelection(4);
        press(DialogAction.POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.added_category), ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Watch", "Watched", "Drama 0"), drawerEntries(activity));
        assertEquals("4", DBHelper.getGroup(activity).get(0).getIcon());
        // The hit's value is 1 here, the same number the first section's id takes in an empty
        // database.
        assertEquals(Map.of("category", "Section", "action", "Add", "label", "Drama", "value", "1"), lastHit());
    }

    @Test
    public void renameSectionUpdatesTitleDrawerAndTracksIt() {
        int gid = section("Drama", 0);
        activity = Ui.start();
        drawer(activity, "Drama");
        click(activity, R.id.edit_section);
        EditText name = Ui.dialog().getCustomView().findViewById(R.id.alertEditText);
        assertEquals("Drama", name.getText().toString());
        name.setText("Crime");
        press(DialogAction.POSITIVE);
        assertEquals("Crime", activity.getSupportActionBar().getTitle());
        assertEquals(asList("Watch", "Watched", "Crime 0"), drawerEntries(activity));
        // For a rename, the hit's value is the section's gid, and the title and drawer take the
        // new name.
        assertEquals(Map.of("category", "Section", "action", "Save", "label", "Crime", "value", "" + gid), lastHit());
    }

    @Test
    public void deleteSectionRemovesItWithItsSeriesAndShowsWatchList() {
        int drama = section("Drama", 0, "Lost");
        int crime = section("Crime", 1, "Fargo");
        activity = Ui.start();
        drawer(activity, "Drama");
        click(activity, R.id.remove_section);
        press(DialogAction.POSITIVE);
        // Only Drama's series go with it: Fargo stays under Crime. The screen falls back to the
        // Watch list with the section menu hidden.
        assertEquals(asList("Watch", "Watched", "Crime 1"), drawerEntries(activity));
        assertEquals(asList(), names(drama));
        assertEquals(asList("Fargo@" + crime), names(crime));
        assertEquals("Watch", activity.getSupportActionBar().getTitle());
        assertEquals(asList("Fargo"), column(activity, R.id.name));
        assertEquals(View.GONE, activity.findViewById(R.id.small_menu).getVisibility());
    }

    @Test
    public void newSeriesFormSavesIntoSectionCountsItAndGoesBack() {
        int gid = section("Drama", 0);
        View form = newSeriesForm("Drama");
        ((EditText) form.findViewById(R.id.editText1)).setText("Lost");
        ((EditText) form.findViewById(R.id.editText4)).setText("pilot");
        // Season starts at 1, so minus1 stays at 1 and two plus1 clicks give 3. Episode goes from
        // 1 to 2 with plus2.
        for (int id : new int[]{R.id.minus1, R.id.plus1, R.id.plus1, R.id.plus2}) {
            click(activity, id);
        }
        assertEquals("3 2", text(form, R.id.editText0) + " " + text(form, R.id.editText2));
        ((RatingBar) form.findViewById(R.id.ratingBar)).setRating(4);
        click(activity, R.id.btnSave);

        ModSerials saved = DBHelper.getSerials(activity, gid, 0).get(0);
        // A new series is saved with watch flag 1, so it shows on the Watch list the activity
        // returns to.
        assertEquals("Lost pilot 3 2 1 4", saved.getName() + " " + saved.getNote() + " " + saved.getSeason() + " "
                + saved.getEpisode() + " " + saved.getIswatch() + " " + saved.getRating());
        assertEquals(asList("Watch", "Watched", "Drama 1"), drawerEntries(activity));
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Lost"), column(activity, R.id.name));
        // For a series save the hit's category is Episode, the label is the title and the value is
        // the section's gid.
        assertEquals(Map.of("category", "Episode", "action", "Save", "label", "Lost", "value", "" + gid), lastHit());
    }

    @Test
    public void leavingWithSeriesFormOpenComesBackOnWatchList() {
        section("Drama", 0, "Lost");
        // A controller is used instead of Ui.start so the test can step through pause, stop, save
        // and destroy itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        drawer(activity, "Drama");
        click(activity, R.id.ann_new_episode);
        Bundle state = new Bundle();
        // Android saves state before onStop for a target below 28, after it from 28 on.
        controller.pause();
        if (activity.getApplicationInfo().targetSdkVersion < 28) {
            controller.saveInstanceState(state).stop();
        } else {
            controller.stop().saveInstanceState(state);
        }
        controller.destroy();
        // The new activity is built from the saved bundle, yet it opens on the Watch list with no
        // form fragment.
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        idle();
        assertEquals("Watch", activity.getSupportActionBar().getTitle());
        assertEquals(asList("Lost"), column(activity, R.id.name));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("NewFragmentTag"));
        // The new activity has its own sign-in client, not the one the old activity stopped.
        assertTrue(GoogleHelper.mGoogleApiClient.isConnected());
    }

    @Test
    public void seasonAndEpisodeNeverGoBelowOne() {
        int gid = section("Drama", 0);
        View form = newSeriesForm("Drama");
        // Both fields start at 1, and minus does not take them below it.
        click(activity, R.id.minus1);
        click(activity, R.id.minus2);
        assertEquals("1 1", text(form, R.id.editText0) + " " + text(form, R.id.editText2));
        // An emptied field counts as 0: plus gives 1, minus and Save keep the floor of 1.
        ((EditText) form.findViewById(R.id.editText0)).setText("");
        ((EditText) form.findViewById(R.id.editText2)).setText("");
        // The empty season counts as 0, so plus1 gives 1; the empty episode counts as 0, so minus2
        // gives the floor of 1.
        click(activity, R.id.plus1);
        click(activity, R.id.minus2);
        assertEquals("1 1", text(form, R.id.editText0) + " " + text(form, R.id.editText2));
        ((EditText) form.findViewById(R.id.editText0)).setText("0");
        ((EditText) form.findViewById(R.id.editText2)).setText("");
        // Season "0" and an empty episode are both saved as 1.
        click(activity, R.id.btnSave);
        ModSerials saved = DBHelper.getSerials(activity, gid, 0).get(0);
        assertEquals("1 1", saved.getSeason() + " " + saved.getEpisode());
    }

    @Test
    public void editSeriesFromWatchListFillsFormAndMovesItsCount() {
        int drama = section("Drama", 0);
        int crime = section("Crime", 1);
        DBHelper.InsertSerial(activity, drama, "Lost", 2, 7, "note", "island", 1, 3);
        activity = Ui.start();
        ListView list = activity.findViewById(R.id.list);
        // The first row is Lost, the only series and on the Watch list because its flag is 1.
        // Clicking it opens the form filled from that row.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        View form = activity.getSupportFragmentManager().findFragmentByTag("NewFragmentTag").getView();
        assertEquals("Lost 2 7 note island", text(form, R.id.editText1) + " " + text(form, R.id.editText0) + " "
                + text(form, R.id.editText2) + " " + text(form, R.id.editText4) + " " + text(form, R.id.editText5));
        assertTrue(((Switch) form.findViewById(R.id.myswitch)).isChecked());
        assertEquals(3, (int) ((RatingBar) form.findViewById(R.id.ratingBar)).getRating());
        Spinner spinner = form.findViewById(R.id.spinner0);
        assertEquals("Drama", spinner.getSelectedItem());

        ((EditText) form.findViewById(R.id.editText1)).setText("Lost again");
        ((Switch) form.findViewById(R.id.myswitch)).setChecked(false);
        // Position 1 is Crime, because the spinner lists sections in insert order (Drama then
        // Crime).
        spinner.setSelection(1);
        click(activity, R.id.btnSave);
        assertEquals(asList("Lost again@" + crime), names(crime));
        // The count moves from Drama to Crime. Unchecking the switch sets the flag to 0, so the
        // series leaves the Watch list and appears under Watched.
        assertEquals(asList("Watch", "Watched", "Drama 0", "Crime 1"), drawerEntries(activity));
        assertEquals(asList(), column(activity, R.id.name));
        drawer(activity, "Watched");
        assertEquals(asList("Lost again"), column(activity, R.id.name));
    }

    @Test
    public void longPressDeletesSeriesAndLowersCount() {
        int gid = section("Drama", 0, "Lost", "Dark");
        activity = Ui.start();
        drawer(activity, "Drama");
        ListView list = activity.findViewById(R.id.list);
        // The long-click listener is called directly for row 0, which is Dark because the list is
        // sorted by name.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals("Dark", Ui.dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);
        assertEquals(asList("Lost@" + gid), names(gid));
        assertEquals(asList("Watch", "Watched", "Drama 1"), drawerEntries(activity));
        assertEquals(asList("Lost"), column(activity, R.id.name));
    }

    @Test
    public void versionOneDatabaseIsUpgradedOnStart() {
        File file = activity.getDatabasePath("myserials_sqlite.db");
        // The database created by setup is removed, so the hand-built file below takes its place.
        file.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Version-1 tables have no icon column in groups and no iswatch or rating columns in
        // serials.
        old.execSQL("CREATE TABLE groups (gid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, nums INTEGER DEFAULT 0, added INTEGER)");
        old.execSQL("CREATE TABLE serials (sid INTEGER PRIMARY KEY AUTOINCREMENT, gid INTEGER, name TEXT NOT NULL, description TEXT NOT NULL, note TEXT NOT NULL, season INTEGER DEFAULT 1, episode INTEGER DEFAULT 1, changed INTEGER DEFAULT 0, added INTEGER DEFAULT 0)");
        old.execSQL("INSERT INTO groups (gid, name, nums, added) VALUES (1, 'Drama', 1, 0)");
        old.execSQL("INSERT INTO serials (gid, name, description, note) VALUES (1, 'Lost', '', '')");
        old.setVersion(1);
        old.close();
        activity = Ui.start();
        // After the upgrade Lost shows on the Watch list, and its rating reads "0".
        assertEquals(asList("Watch", "Watched", "Drama 1"), drawerEntries(activity));
        assertEquals(asList("Lost"), column(activity, R.id.name));
        assertEquals("0", DBHelper.getSerials(activity, 1, 0).get(0).getRating());
    }

    @Test
    public void newSectionIdFollowsHighestId() {
        assertEquals(1, DBHelper.InsertGroup(activity, "A", 0));
        // A section written with an explicit id of 5 moves the next new id to 6, not 2.
        DBHelper.ApiInsertGroup(activity, 5, "B", 0, 0, 0);
        assertEquals(6, DBHelper.InsertGroup(activity, "C", 0));
    }

    @Test
    public void groupAdaptersShowGroupRows() {
        int gid = section("Drama", 2, "Lost");
        ListView list = new ListView(activity);
        View row = new AdtGroup(DBHelper.getGroup(activity)).getView(0, null, list);
        // AdtGroup shows the gid, the series count and the name, and getItemId returns the gid.
        assertEquals(gid + " 1 Drama", text(row, R.id.id) + " " + text(row, R.id.num) + " " + text(row, R.id.name));
        assertEquals(gid, new AdtGroup(DBHelper.getGroup(activity)).getItemId(0));

        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        // GroupAdapter takes raw rows as id, name, count: "7","Crime","3" shows count 3, name
        // Crime, and item id 7.
        rows.add(new ArrayList<>(asList("7", "Crime", "3")));
        GroupAdapter adapter = new GroupAdapter(activity, rows);
        row = adapter.getView(0, null, list);
        assertEquals("3 Crime 7", text(row, R.id.num) + " " + text(row, R.id.name) + " " + adapter.getItemId(0));
    }
}
