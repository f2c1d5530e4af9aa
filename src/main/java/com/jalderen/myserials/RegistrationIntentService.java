package com.jalderen.myserials;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.jalderen.myserials.utils.GoogleHelper;
import com.jalderen.myserials.utils.Utils;

import java.io.IOException;

/**
 * Started by GoogleHelper.connectGoogleGSM: gets this device's push token and registers it with
 * the server, then broadcasts Utils.REGISTRATION_COMPLETE.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            final String token = InstanceID.getInstance(this)
                    .getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            // This thread's looper quits when onHandleIntent returns, so the request and its
            // answer go through the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    GoogleHelper.sendTokenToServer(token);
                }
            });
        } catch (IOException e) {
            Log.e(Utils.TAG, "Push token refresh failed", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Utils.REGISTRATION_COMPLETE));
    }
}
