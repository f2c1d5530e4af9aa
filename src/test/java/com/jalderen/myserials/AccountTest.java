/*
 * Drives MainActivity's account screen in Robolectric against a local ApiServer. Before each test
 * the server is created, its base URL goes into the "myserials.baseUrl" property, the activity
 * starts and the account screen is opened through the menu. Sign-in answers the started sign-in
 * request with a result Intent. Save and restore are clicked and then awaited until
 * AccountFragment.mDialog stops showing. The tests then compare the server's stored data, the
 * local tables, the drawer and the latest toast. After each test the server is stopped and the
 * property cleared.
 */
package com.jalderen.myserials;

import static com.google.android.gms.auth.api.signin.GoogleSignInAccount.EXTRA_DISPLAY_NAME;
import static com.google.android.gms.auth.api.signin.GoogleSignInAccount.EXTRA_EMAIL;
import static com.google.android.gms.auth.api.signin.GoogleSignInAccount.EXTRA_ID;
import static com.jalderen.myserials.Ui.click;
import static com.jalderen.myserials.Ui.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.view.View;

import com.jalderen.myserials.utils.DBHelper;
import com.jalderen.myserials.utils.ModGroup;
import com.jalderen.myserials.utils.ModSerials;
import com.jalderen.myserials.utils.Utils;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private ApiServer server;
    private MainActivity activity;
    private View screen;

    @Before
    public void start() throws Exception {
        // The server has to exist first because its base URL goes into the property before the
        // activity starts.
        server = new ApiServer(0);
        System.setProperty("myserials.baseUrl", server.getBaseUrl());
        activity = Ui.start();
        Ui.menu(activity, R.id.action_account);
        // The fragment is found by tag once the menu action has opened it; every assertSignedIn
        // call reads its status text and buttons from this root view.
        screen = activity.getSupportFragmentManager().findFragmentByTag("AccountFragment").getView();
    }

    @After
    public void stop() {
        server.stop();
        // Clearing the property means a later test does not inherit a base URL that points at a
        // stopped server.
        System.clearProperty("myserials.baseUrl");
    }

    /**
     * The sign-in click must start an activity for result with request code 9002, or the assertion
     * fails. The given Intent is then fed back with RESULT_OK as the answer to that request. The
     * helper does not wait for the server; callers wait on their own.
     */
    private void answerSignIn(Intent answer) {
        click(activity, R.id.sign_in_button);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9002, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    private void signIn(Intent answer) throws InterruptedException {
        answerSignIn(answer);
        // A stored user key is the sign that the server accepted the sign-in.
        Ui.await(() -> Utils.getUserKey(activity) != null);
    }

    private void signIn() throws InterruptedException {
        // Ann's display name sent here is what later tests expect in the server record and in the
        // drawer header.
        signIn(new Intent().putExtra(EXTRA_ID, "g-1").putExtra(EXTRA_EMAIL, "ann@mail.test").putExtra(EXTRA_DISPLAY_NAME, "Ann"));
    }

    private void cloud(int button) throws InterruptedException {
        click(activity, button);
        // The dialog is static on AccountFragment, so it can still be checked after the account
        // screen has been left. The failure tests show it also closes when the answer is an error.
        Ui.await(() -> !AccountFragment.mDialog.isShowing());
    }

    private String header() {
        // This is the login line in the first header view of the navigation drawer.
        return text(activity.navigationView.getHeaderView(0), R.id.userlogin);
    }

    private void assertSignedIn(boolean signedIn) {
        // Checks the whole signed-in or signed-out state: the status text, which one of sign-in
        // and sign-out is visible, and whether both cloud buttons are enabled.
        assertEquals(activity.getString(signedIn ? R.string.signed_in : R.string.not_logedin), text(screen, R.id.login_status));
        assertEquals(signedIn ? View.GONE : View.VISIBLE, screen.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(signedIn ? View.VISIBLE : View.GONE, screen.findViewById(R.id.sign_out_button).getVisibility());
        assertEquals(signedIn, screen.findViewById(R.id.save_cloud_button).isEnabled());
        assertEquals(signedIn, screen.findViewById(R.id.restore_cloud_button).isEnabled());
    }

    /** Both local tables, a row a line. */
    private List<String> tables() {
        // Groups come first, then series, with fields joined by "|". Series fields go sid, gid,
        // name, description, note, season, episode, changed, iswatch, rating, added, so a row
        // reads like "9|4|Lost|||2|1|0|0|0|0".
        List<String> rows = new ArrayList<>();
        for (ModGroup g : DBHelper.getGroup(activity)) {
            rows.add(String.join("|", g.getId(), g.getName(), g.getNum(), g.getIcon(), g.getAdded()));
        }
        for (ModSerials s : DBHelper.getAllSerials(activity)) {
            rows.add(String.join("|", s.getId(), s.getGid(), s.getName(), s.getDescription(), s.getNote(), s.getSeason(),
                    s.getEpisode(), s.getChanged(), s.getIswatch(), s.getRating(), s.getAdded()));
        }
        return rows;
    }

    private void twoSectionsWithSeries() {
        // Drama (icon 2) gets Lost, with season 2, episode 7, watch flag 1 and rating 4. Crime
        // (icon 5) gets Fargo, with watch flag 0 and rating 5. In an empty database Drama takes
        // gid 1.
        int drama = DBHelper.InsertGroup(activity, "Drama", 2);
        DBHelper.InsertSerial(activity, drama, "Lost", 2, 7, "note", "island", 1, 4);
        DBHelper.InsertSerial(activity, DBHelper.InsertGroup(activity, "Crime", 5), "Fargo", 1, 3, "", "snow", 0, 5);
    }

    @Test
    public void startRegistersPushTokenAndSignInSendsIt() throws Exception {
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // The service runs on this thread, but it posts the token send to the main looper, so the
        // test has to wait for the user id. The first id is expected to be 1.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).handleIntent();
        Ui.await(() -> Utils.getUserId(activity) != 0);
        assertEquals(1, Utils.getUserId(activity));
        String token = Utils.getUserToken(activity);

        signIn();
        // The server's account record must carry the same push token and the user id as the text
        // "1".
        assertEquals(token, server.account(Utils.getUserKey(activity)).get("pushToken"));
        assertEquals("1", server.account(Utils.getUserKey(activity)).get("id"));
    }

    @Test
    public void signInStoresKeyAndShowsAccountThenSignOutClearsIt() throws Exception {
        assertSignedIn(false);
        signIn();
        assertEquals("Ann", server.account(Utils.getUserKey(activity)).get("getDisplayName"));
        assertSignedIn(true);
        assertEquals("Ann", header());

        click(activity, R.id.sign_out_button);
        assertNull(Utils.getUserKey(activity));
        assertSignedIn(false);
        assertEquals(activity.getString(R.string.not_logedin), header());
    }

    @Test
    public void failedSignInStoresNothing() throws Exception {
        // An answer with no account extras must leave no key and keep the signed-out screen and
        // header.
        signIn(new Intent());
        assertNull(Utils.getUserKey(activity));
        assertSignedIn(false);
        assertEquals(activity.getString(R.string.not_logedin), header());
    }

    @Test
    public void withoutConnectionAccountButtonsToastAndSendNothing() throws Exception {
        signIn();
        twoSectionsWithSeries();
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Both mobile and Wi-Fi are marked disconnected, so the app sees no network of either
            // type.
            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type,
                    ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        String noInternet = activity.getString(R.string.no_internet);
        for (int button : new int[]{R.id.save_cloud_button, R.id.restore_cloud_button, R.id.sign_in_button}) {
            // The toast is reset before each click, so the check below reads the toast of that
            // click only.
            ShadowToast.reset();
            click(activity, button);
            assertEquals(noInternet, ShadowToast.getTextOfLatestToast());
        }
        // No sign-in activity may start, and the server must hold no groups for the key even
        // though two sections exist locally.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(0, server.load(Utils.getUserKey(activity)).getJSONArray("groups").length());
    }

    @Test
    public void saveToCloudStoresEverySectionAndSeries() throws Exception {
        signIn();
        twoSectionsWithSeries();
        cloud(R.id.save_cloud_button);
        assertEquals(activity.getString(R.string.cloud_saved), ShadowToast.getTextOfLatestToast());
        JSONObject data = server.load(Utils.getUserKey(activity));
        JSONArray groups = data.getJSONArray("groups");
        JSONArray serials = data.getJSONArray("serials");
        List<String> saved = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            saved.add(groups.getJSONObject(i).getString("name") + " " + groups.getJSONObject(i).getString("nums"));
        }
        for (int i = 0; i < serials.length(); i++) {
            saved.add(serials.getJSONObject(i).getString("name") + " " + serials.getJSONObject(i).getString("rating"));
        }
        // Each section's nums is 1 because each holds one series; series appear with their
        // ratings, in the order they were inserted.
        assertEquals(asList("Drama 1", "Crime 1", "Lost 4", "Fargo 5"), saved);
    }

    @Test
    public void restoreFromCloudReplacesLocalTablesAndDrawer() throws Exception {
        signIn();
        twoSectionsWithSeries();
        List<String> before = tables();
        cloud(R.id.save_cloud_button);
        // After the save, local data is changed on purpose: Drama (gid 1) is deleted and a new
        // section with one series is added. The restore must undo both.
        DBHelper.DeleteGroup(activity, "1");
        DBHelper.InsertSerial(activity, DBHelper.InsertGroup(activity, "Local", 0), "Dark", 1, 1, "", "", 1, 0);

        cloud(R.id.restore_cloud_button);
        assertEquals(before, tables());
        // Besides restoring the tables, the restore rebuilds the drawer with the restored sections
        // and their counts.
        assertEquals(asList("Watch", "Watched", "Drama 1", "Crime 1"), Ui.drawerEntries(activity));
        assertEquals(activity.getString(R.string.cloud_load), ShadowToast.getTextOfLatestToast());

        // Leaving the account screen before the answer comes still restores and rebuilds the drawer.
        DBHelper.DeleteGroup(activity, "1");
        // The click goes to the view directly and back is pressed at once, so the account screen
        // closes while the request is still running.
        activity.findViewById(R.id.restore_cloud_button).performClick();
        activity.onBackPressed();
        Ui.await(() -> !AccountFragment.mDialog.isShowing());
        assertEquals(before, tables());
        assertEquals(asList("Watch", "Watched", "Drama 1", "Crime 1"), Ui.drawerEntries(activity));
    }

    @Test
    public void restoreGivesBlankNumbersTheirColumnDefaults() throws Exception {
        signIn();
        // Only some fields are given: the group has a blank icon and no added; the series has a
        // null episode, a blank changed and no rating or added.
        String data = "{\"groups\":[{\"gid\":\"4\",\"name\":\"Drama\",\"nums\":\"1\",\"icon\":\"\"}],"
                + "\"serials\":[{\"sid\":\"9\",\"gid\":\"4\",\"name\":\"Lost\",\"description\":\"\",\"note\":\"\","
                + "\"season\":\"2\",\"episode\":null,\"changed\":\"\",\"iswatch\":\"0\"}]}";
        // Saved as another device or an older server would, with blank, null and missing numbers.
        HttpURLConnection post = (HttpURLConnection) new URL(Utils.getAbsoluteUrl(Utils.URL_SAVE_GROUPS_SERIALS)).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("regHash=" + Utils.getUserKey(activity) + "&data=" + URLEncoder.encode(data, "UTF-8")).getBytes());
        // The test only goes on when the server's answer has code 2 under "result".
        assertEquals(2, new JSONObject(new String(post.getInputStream().readAllBytes())).getJSONObject("result").getInt("code"));

        cloud(R.id.restore_cloud_button);
        // The blanks turn into defaults. For the group, icon ""→0 and missing added→0. For the
        // series, null episode→1, ""changed→0, and missing rating and added→0. Season 2 and watch
        // flag 0 are kept.
        assertEquals(asList("4|Drama|1|0|0", "9|4|Lost|||2|1|0|0|0|0"), tables());
        assertEquals(asList("Watch", "Watched", "Drama 1"), Ui.drawerEntries(activity));
        assertEquals(activity.getString(R.string.cloud_load), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedAnswersCloseTheDialogAndShowTheBody() throws Exception {
        signIn();
        // A second local server answers every path with HTTP 503 and a small JSON body.
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        down.createContext("/", exchange -> {
            byte[] body = "{\"error\":\"down\"}".getBytes();
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        down.start();
        // This replaces the base URL set in start, so every later request in this test goes to the
        // failing server.
        System.setProperty("myserials.baseUrl", "http://127.0.0.1:" + down.getAddress().getPort() + "/");
        for (int button : new int[]{R.id.save_cloud_button, R.id.restore_cloud_button}) {
            ShadowToast.reset();
            cloud(button);
            // On a failed answer, the raw response body is what the toast shows.
            assertEquals("{\"error\":\"down\"}", ShadowToast.getTextOfLatestToast());
        }
        click(activity, R.id.sign_out_button);
        ShadowToast.reset();
        answerSignIn(new Intent().putExtra(EXTRA_ID, "g-1"));
        Ui.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // A sign-in whose server call fails also toasts the body and leaves the screen signed out.
        assertEquals("{\"error\":\"down\"}", ShadowToast.getTextOfLatestToast());
        assertSignedIn(false);
        down.stop(0);
    }

    @Test
    public void restoreWithNothingSavedKeepsLocalData() throws Exception {
        // With nothing saved on the server, a restore must keep local rows as they are and show no
        // toast at all.
        signIn();
        twoSectionsWithSeries();
        List<String> before = tables();
        cloud(R.id.restore_cloud_button);
        assertEquals(before, tables());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownKeyGetsServersMessageOnSaveAndRestore() throws Exception {
        signIn();
        twoSectionsWithSeries();
        List<String> before = tables();
        // Only the stored key is replaced; the name and email stay, so the screen still counts as
        // signed in.
        Utils.setUserLogin(activity, "Ann", "ann@mail.test", "not-a-key");
        for (int button : new int[]{R.id.save_cloud_button, R.id.restore_cloud_button}) {
            ShadowToast.reset();
            cloud(button);
            // For an unknown key, the server's message text is toasted on both save and restore,
            // and the restore must not touch the local tables.
            assertEquals("Unknown user key", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(before, tables());
    }
}
