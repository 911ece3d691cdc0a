/*
 * Test helpers that start NiceAirportActivity under Robolectric and move its asynchronous work
 * forward by hand. launch resets the data singleton, builds the activity and runs the
 * IntentServices it asked for. It then pumps the main looper through waitUntil until the loading
 * dialog is gone and StandInServer knows the push registration id. The other helpers act on
 * AsyncTask's serial executor, the activity's lifecycle and the window tree, so tests can hold or
 * finish background work, send the app to the background and read what is on screen.
 */
package org.braviria.nice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import org.braviria.nice.activity.NiceAirportActivity;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.gcm.PushRegistrationManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Drives the app as a phone would for the tests and the start command: launches
 * NiceAirportActivity against the stand-in server and lets its web-service tasks finish.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Launches the activity as the launcher does (or with the given intent), runs the services it
     * starts, and waits until the loading dialog is gone and the push backend holds this device.
     */
    public static NiceAirportActivity launch(Intent intent) {
        // Started before the activity so that its first web-service calls find the server.
        StandInServer.start();
        // Runs before the activity is built, so the new activity loads its data afresh instead of
        // reusing an earlier launch's.
        newProcess();
        ActivityController<NiceAirportActivity> controller = intent == null
                ? Robolectric.buildActivity(NiceAirportActivity.class)
                : Robolectric.buildActivity(NiceAirportActivity.class, intent);
        // setup drives the activity through create, start, resume and visible.
        NiceAirportActivity activity = controller.setup().get();
        runStartedServices(activity);
        // All three must hold: the loading dialog removed, a registration id stored, and the
        // server holding a device under that id.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("loadingDialog") == null
                && PushRegistrationManager.getRegistrationId(activity) != null
                && StandInServer.pushDevice(PushRegistrationManager.getRegistrationId(activity)) != null);
        return activity;
    }

    /** Does the device's part: runs each service the app started (an IntentService through its onHandleIntent). */
    private static void runStartedServices(NiceAirportActivity activity) {
        Intent started;
        // Robolectric only records startService calls. This loop drains them until none are left,
        // including any started while an earlier service ran.
        while ((started = shadowOf(activity).getNextStartedService()) != null) {
            Class<? extends IntentService> service = ReflectionHelpers.loadClass(activity.getClassLoader(),
                    started.getComponent().getClassName()).asSubclass(IntentService.class);
            // Creates the service, hands it the intent on this thread and destroys it, as one run
            // of the service would.
            Robolectric.buildIntentService(service, started).create().handleIntent().destroy();
        }
    }

    /** Each launch starts as in a new process: the data manager singleton loses what an earlier launch loaded. */
    private static void newProcess() {
        // Built through reflection, so the constructor need not be public.
        DataManagerSingleton fresh = ReflectionHelpers.callConstructor(DataManagerSingleton.class);
        for (Field field : DataManagerSingleton.class.getDeclaredFields()) {
            // Only instance fields are copied into the existing instance, so code holding
            // getInstance() sees reset values. Static fields, the singleton holder among them,
            // stay as they are.
            if (!Modifier.isStatic(field.getModifiers())) {
                ReflectionHelpers.setField(DataManagerSingleton.getInstance(), field.getName(),
                        ReflectionHelpers.getField(fresh, field.getName()));
            }
        }
    }

    /** Runs the main looper, letting background tasks post their results, until the condition holds (20 s at most). */
    public static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs everything posted to the main thread so far, including results that background
            // tasks posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up, returning false as on a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Waits until the tasks queued so far on AsyncTask's serial executor have run, then delivers their results. */
    public static void finishQueuedTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        // The serial executor runs tasks one at a time in order, so the marker completes only
        // after every earlier task. get throws if that takes over 20 s.
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(20, TimeUnit.SECONDS);
        // A single looper pass delivers the results those tasks posted.
        waitUntil(() -> true);
    }

    /** Holds the tasks queued on AsyncTask's serial executor from now on until the returned gate is opened (counted down). */
    public static CountDownLatch holdQueuedTasks() {
        CountDownLatch gate = new CountDownLatch(1);
        // Blocks the serial executor, so every task queued after this one waits behind it until
        // the gate is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    /** Sends the activity to the background as the Home key does: paused, stopped, its state saved. */
    public static void toBackground(NiceAirportActivity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        // The state goes to a throwaway bundle; what matters is that the activity counts as having
        // saved its state.
        instrumentation.callActivityOnSaveInstanceState(activity, new Bundle());
    }

    /** The fragment shown in the content frame. */
    public static Fragment content(NiceAirportActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Every visible text of every window (the activity and its dialogs), one a line. */
    public static String screenText() {
        StringBuilder text = new StringBuilder();
        // WindowManagerGlobal keeps the root view of each added window, dialogs included, in this
        // private list.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View window : windows) {
            collectText(window, text);
        }
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // A hidden view is skipped together with its whole subtree, and empty texts add no line.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
