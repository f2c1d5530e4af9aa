/*
 * Test helpers that act on a MainActivity through its views, toolbar menu, navigation drawer and
 * Material dialogs, and read back what it shows. After each action they run the main looper for
 * half a second of virtual time, so posted work lands before the next check. await repeats that
 * with real sleeps for answers that come from other threads.
 */
package com.jalderen.myserials;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives MainActivity through its views, as a user would. */
final class Ui {
    /**
     * Advances the paused main looper by 500 ms, running the tasks and delayed messages due in
     * that time.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper until the condition holds, for answers that come over HTTP. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds (about 5 s of sleeping plus looper time) without failing, so
        // callers must check the condition again themselves.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks the view that shows the text, or the nearest ancestor that takes clicks. */
    static void clickText(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        // Walks up from the matching TextView to the first ancestor with a click listener, such as
        // the row or item that holds the label.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // Depth-first in child order, the first TextView whose whole text equals the string wins;
        // contentEquals also matches styled CharSequence text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Fires the item through the toolbar's menu rather than through a view, so the item needs no
     * visible button.
     */
    static void menu(MainActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static void drawer(MainActivity activity, String entry) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        idle();
        clickText(activity.findViewById(R.id.nav_view), entry);
    }

    /** Each drawer entry as its title, followed by its series count for a section. */
    static List<String> drawerEntries(MainActivity activity) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            View count = menu.getItem(i).getActionView();
            // For example, an entry titled Watching whose count view shows 3 gives "Watching 3";
            // an entry with no action view gives its title alone.
            entries.add(menu.getItem(i).getTitle() + (count == null ? "" : " " + ((TextView) count).getText()));
        }
        return entries;
    }

    /** The text of one field in every row the list shows. */
    static List<String> column(MainActivity activity, int field) {
        ListView list = activity.findViewById(R.id.list);
        List<String> texts = new ArrayList<>();
        // Only rows the ListView has built as child views are read, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(field)).getText().toString());
        }
        return texts;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle();
    }
}
