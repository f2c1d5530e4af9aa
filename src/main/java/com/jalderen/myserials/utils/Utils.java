/*
 * Holds app-wide helpers for building server URLs, parsing numbers, checking the network, and
 * saving and reading the user's login data in one private SharedPreferences file named by
 * SHARED_KEY. Each preference helper opens that file from the Activity it is given. setUserLogin
 * stores a login key, name and mail, and setUserToken stores a token and a numeric id.
 * isUserLogined checks only the first of these two records.
 */
package com.jalderen.myserials.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalderen.myserials.MainActivity;

public class Utils {

    private static final String BASE_URL = "https://server.example/myserials/";
    public static final String URL_REGISTER_DEVICE = "api.php?REGISTER";
    public static final String URL_LOGIN = "api.php?LOGIN";
    public static final String URL_LOAD_GROUPS_SERIALS = "api.php?LOAD_GROUPS_SERIALS";
    public static final String URL_SAVE_GROUPS_SERIALS = "api.php?SAVE_GROUPS_SERIALS";

    // constants
    public static final String TAG = "nice";
    private static final String SHARED_KEY = "MySerials";
    private static final String SHARED_VALUE_KEY = "uKey";
    private static final String SHARED_VALUE_NAME = "uName";
    private static final String SHARED_MAIL_KEY = "uMail";


    /**
     * Both values are negative, and CURRENT_SECTION below is shared mutable state that starts at
     * KEY_WATCH (-1).
     */
    public static final Integer KEY_WATCHED = -2;
    public static final Integer KEY_WATCH = -1;

    public static Integer CURRENT_SECTION = KEY_WATCH;
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    public static final int RC_GET_TOKEN = 9002;

    //USER
    public static final String USER_TOKEN = "USER_TOKEN";
    public static final String USER_ID = "USER_ID";

    /**
     * This flag is not kept in step with the stored login key that isUserLogined reads.
     */
    public static boolean USER_IS_LOGIN = false;

    /**
     * For example, getAbsoluteUrl(URL_LOGIN) gives the base followed by api.php?LOGIN.
     */
    public static String getAbsoluteUrl(String relativeUrl) {
        // BASE_URL (or the myserials.baseUrl setting that replaces it) ends with a slash, so
        // relative paths such as the URL_ constants must not start with one.
        return System.getProperty("myserials.baseUrl", BASE_URL) + relativeUrl;
    }

    /**
     * The whole number a text holds, or fallback when it is empty, "null" or no number, as an
     * emptied form field or a blank field from the server can be.
     */
    public static int toInt(String value, int fallback) {
        try {
            // Integer.parseInt also throws NumberFormatException for a null reference, so null
            // returns fallback. For example, toInt("12", 0) is 12 and toInt("1.5", 0) is 0.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static boolean checkInternetConnection(Activity source) {
        final ConnectivityManager conMgr = (ConnectivityManager) source.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo[] networkInfo = conMgr.getAllNetworkInfo();

        boolean state = false;

        // The loop stops at the first Wi-Fi, Ethernet or mobile network that is connected or still
        // connecting. If there is no such network, or the array is empty, the result stays false.
        for (NetworkInfo nInfo : networkInfo) {
            if ((nInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                    nInfo.getType() == ConnectivityManager.TYPE_ETHERNET ||
                    nInfo.getType() == ConnectivityManager.TYPE_MOBILE) &&
                    (nInfo.getState() == NetworkInfo.State.CONNECTED ||
                            nInfo.getState() == NetworkInfo.State.CONNECTING)) {
                state = true;
                break;
            }
        }

        return state;
    }

    public static boolean isUserLogined(Activity source) {

        String uKey = getUserKey(source);

        // A stored token alone does not count here, and delUserKey makes this return false.
        return uKey != null;
    }

    public static String getUserKey(Activity source) {
        return getPrivatePreference(SHARED_VALUE_KEY, source);
    }

    public static void delUserKey(Activity source) {
        SharedPreferences sharedPreferences =
                source.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();


        // Putting null removes the entry, so getUserKey then returns null. The name, mail, token
        // and id stay stored.
        editor.putString(SHARED_VALUE_KEY, null);
        editor.commit();
    }

    private static String getPrivatePreference(String Key, Activity source) {
        SharedPreferences sharedPreferences =
                source.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);

        // This returns null when the key was never written or has been removed.
        return sharedPreferences.getString(Key, null);
    }

    public static void closeCurrentActivity(Activity source, String toIntent) {
        // toIntent is used as an intent action. Finishing source after starting the new activity
        // takes the caller off the back stack.
        Intent intent = new Intent(toIntent);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        source.startActivity(intent);
        source.finish();
    }

    public static void setUserToken(Activity source, String token, int userId) {
        SharedPreferences sharedPreferences =
                source.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();

        editor.putString(USER_TOKEN, token);
        editor.putInt(USER_ID, userId);
        editor.commit();
    }

    public static String getUserToken(Activity source) {
        return getPrivatePreference(USER_TOKEN, source);
    }

    public static String getUserDisplayName(Activity source) {
        return getPrivatePreference(SHARED_VALUE_NAME, source);
    }

    public static int getUserId(Activity source) {
        SharedPreferences sharedPreferences =
                source.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);

        // This returns 0 when no id was stored, so an unset id looks the same as a real id of 0.
        return sharedPreferences.getInt(USER_ID, 0);
    }

    public static void setUserLogin(MainActivity source, String displayName, String email, String uId) {
        SharedPreferences sharedPreferences =
                source.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();

        // uId is saved as the login key that isUserLogined checks, not under USER_ID, which
        // setUserToken writes as an int.
        editor.putString(SHARED_VALUE_KEY, uId);
        editor.putString(SHARED_VALUE_NAME, displayName);
        editor.putString(SHARED_MAIL_KEY, email);
        editor.commit();
    }
}
