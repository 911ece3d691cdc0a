package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase's instance id (com.google.firebase.iid.FirebaseInstanceId, firebase-iid,
 * which needs Google's servers and the Play services app). Gives the device a messaging token,
 * made at random on first use and kept across starts in the app's SharedPreferences
 * ("FirebaseInstanceId", key "token"). The Task's success listeners run on the main looper.
 */
public class FirebaseInstanceId {
    private static final String PREFS = "FirebaseInstanceId";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId _instance;

    private FirebaseInstanceId() {
    }

    /**
     * This stub needs no FirebaseApp, while Firebase's getInstance throws IllegalStateException
     * when the default FirebaseApp is not initialized.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (_instance == null)
            _instance = new FirebaseInstanceId();
        return _instance;
    }

    /**
     * The token of the running application (found as Firebase does, without being given a context).
     */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = ActivityThread.currentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            // "<instance id>:<registration>", URL-safe so the app can put it in a path segment
            token = randomText(8) + ":APA91b" + randomText(96);
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        // The Task is already complete here, while Firebase's completes once its servers answer.
        return Tasks.forResult(new InstanceIdResult(token));
    }

    private static String randomText(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
