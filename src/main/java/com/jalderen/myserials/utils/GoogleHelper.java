/*
 * Handles Google sign-in and push registration for MainActivity through static members. getIdToken
 * builds the shared GoogleApiClient on first use and opens the sign-in screen, and getAccountData
 * later reads the returned intent and posts the account to the login endpoint, storing the reply
 * through Utils. connectGoogleGSM registers a local receiver once and starts
 * RegistrationIntentService when Play services is present, while sendTokenToServer posts a token
 * to the device endpoint and hands the reply to MainActivity. HTTP calls are asynchronous, so
 * stored state changes only inside their callbacks.
 */
package com.jalderen.myserials.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalderen.myserials.MainActivity;
import com.jalderen.myserials.R;
import com.jalderen.myserials.RegistrationIntentService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleHelper{

    /**
     * Built once by initGoogleApi and reused for every later sign-in intent.
     */
    public static GoogleApiClient mGoogleApiClient;
    public static BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Guards registerReceiver so the receiver is added to LocalBroadcastManager only once per
     * process.
     */
    public static boolean isReceiverRegistered;
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private Context context;

    public GoogleHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns the display name at once, before the server answers, or the not_logedin text when
     * sign-in failed; the login itself is stored later, in the HTTP callback.
     */
    public static String getAccountData(final MainActivity mainActivity, Intent data) {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

        Log.d(Utils.TAG, "onActivityResult:GET_TOKEN:success:" + result.getStatus().isSuccess());
        String getDisplayName;
        if (result.isSuccess()) {
            // Signed in successfully, send the account data to the server.
            GoogleSignInAccount acct = result.getSignInAccount();
            final String getEmail = acct.getEmail();
            getDisplayName = acct.getDisplayName();
            String getId = acct.getId();

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("getId", getId);
            params.put("getEmail", getEmail);
            params.put("getDisplayName", getDisplayName);
            // The stored push token and user id from Utils go along with the account fields.
            params.put("pushToken", Utils.getUserToken(mainActivity));
            params.put("id", Utils.getUserId(mainActivity));
            client.post(Utils.getAbsoluteUrl(Utils.URL_LOGIN), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        JSONObject result = response.getJSONObject("result");
                        final int code = result.getInt("code");
                        final String data = result.getString("data");
                        // Only code 2 counts as success: data is saved with the name and email
                        // through Utils.setUserLogin and the current fragment is refreshed if it
                        // registered a listener. Any other code is ignored.
                        if (code == 2) {
                            Utils.setUserLogin(mainActivity, getDisplayName, getEmail, data);
                            if(mainActivity.getFragmentRefreshListener()!=null)
                                mainActivity.getFragmentRefreshListener().onRefresh();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // Shows the failure text as a short toast; the JSON overload below routes here
                    // with the body text or the exception message.
                    Toast.makeText(mainActivity, res, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                    // A JSON body, or none (a time-out), comes here instead.
                    onFailure(statusCode, headers, res != null ? res.toString() : t.getMessage(), t);
                }
            });

        } else {
            getDisplayName = mainActivity.getString(R.string.not_logedin);
        }

        return getDisplayName;
    }

    /**
     * Clears the stored key and resets the drawer header to the not-logged-in text;
     * mGoogleApiClient is left as it is.
     */
    public static void signOut(MainActivity mainActivity) {
        Utils.delUserKey(mainActivity);
        NavigationView navigationView = mainActivity.findViewById(R.id.nav_view);
        View hView =  navigationView.getHeaderView(0);
        TextView nav_user = hView.findViewById(R.id.userlogin);
        nav_user.setText(R.string.not_logedin);
    }

    /**
     * The sign-in result comes back to the activity's onActivityResult with request code Utils.RC_GET_TOKEN.
     */
    public static void getIdToken(MainActivity mainActivity) {
        initGoogleApi(mainActivity);
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        mainActivity.startActivityForResult(signInIntent, Utils.RC_GET_TOKEN);
    }

    /**
     * Builds the client only on the first call; requestIdToken with server_client_id makes the
     * sign-in result carry an ID token. Because the client lives in a static field,
     * enableAutoManage keeps it tied to the activity passed first.
     */
    public static void initGoogleApi(MainActivity mainActivity) {
        if(mGoogleApiClient==null)
        {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(mainActivity.getString(R.string.server_client_id))
                    .requestEmail()
                    .build();
            mGoogleApiClient = new GoogleApiClient.Builder(mainActivity)
                    .enableAutoManage(mainActivity /* FragmentActivity */, mainActivity /* OnConnectionFailedListener */)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
    }

    /**
     * A new receiver object is created on each call, then registered and the service started only
     * if checkPlayServices passes.
     */
    public static void connectGoogleGSM(final Activity mContext) {
        // This receiver does nothing when it receives a broadcast. It is registered for the
        // Utils.REGISTRATION_COMPLETE action.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }

        };
        registerReceiver(mContext);
        if (checkPlayServices(mContext)) {
            Intent intent = new Intent(mContext, RegistrationIntentService.class);
            mContext.startService(intent);
        }
    }

    public static void registerReceiver(Activity mContext){
        if(!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(Utils.REGISTRATION_COMPLETE));
            isReceiverRegistered = true;
        }
    }

    /**
     * Returns false whenever Play services is unavailable: a user-resolvable error shows Google's
     * error dialog, any other error finishes the activity.
     */
    private static boolean checkPlayServices(Activity mContext) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(mContext, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                mContext.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Posts the token to the register-device URL; on code 2 the numeric data is handed with the
     * token to MainActivity.setUserToken. Failures and other codes are dropped without notice.
     */
    public static void sendTokenToServer(final String token) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("idToken", token);
        client.post(Utils.getAbsoluteUrl(Utils.URL_REGISTER_DEVICE), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    JSONObject result = response.getJSONObject("result");
                    final int code = result.getInt("code");
                    final int data = result.getInt("data");
                    if (code == 2) {
                        MainActivity.setUserToken(token, data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            }
        });

    }
}
