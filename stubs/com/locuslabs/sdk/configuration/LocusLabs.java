package com.locuslabs.sdk.configuration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the LocusLabs indoor-map SDK's entry point (com.locuslabs.sdk.configuration.LocusLabs;
 * the vendor's SDK is not served by any registry). It keeps the application context, with which the
 * stand-in map classes make their views, and reports readiness on the main looper.
 */
public class LocusLabs {
    private static final String TAG = "LocusLabs";

    private static Context _context;

    public interface OnReadyListener {
        void onReady();
    }

    public static void initialize(Context context, String accountId, final OnReadyListener listener) {
        _context = context.getApplicationContext();
        Log.d(TAG, "initialized for account " + accountId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReady();
            }
        });
    }

    /**
     * Stand-in only: the context given to initialize.
     */
    public static Context getContext() {
        if (_context == null)
            throw new IllegalStateException("LocusLabs.initialize has not been called");
        return _context;
    }
}
