/*
 * Static helpers that cache Gson-serialised objects in SharedPreferences with a save timestamp,
 * check whether that cache is still fresh, decode Base64 data into an app-private file and check
 * whether a path exists.
 */
package org.braviria.nice.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.graph.GraphAdapterBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;

public class DataUtils {

    private static final String TAG = "DataUtils";

    /**
     * Delegates with no graph adapter, so objects are serialised by Gson's default rules.
     */
    public static boolean saveInSharedPrefs(@NonNull Object data, @NonNull String key, @NonNull SharedPreferences prefs) {
        return saveInSharedPrefs(data, key, prefs, null);
    }

    public static boolean saveInSharedPrefs(@NonNull Object data, @NonNull String key, @NonNull SharedPreferences prefs, @Nullable GraphAdapterBuilder adapterBuilder) {
        if (data == null || key == null)
            return false;

        GsonBuilder gsonBuilder = new GsonBuilder();

        // Registering the graph adapter lets Gson handle object graphs that the default rules
        // would not; loading must register an equivalent builder to read such JSON back.
        if (adapterBuilder != null)
            adapterBuilder.registerOn(gsonBuilder);

        Gson formatter = gsonBuilder.create();

        String jsonData = formatter.toJson(data);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, jsonData);
        // The save time goes under key + "_SAVETIME" and is what cacheIsValid reads.
        editor.putLong(key + "_SAVETIME", System.currentTimeMillis());

        // commit writes synchronously and its boolean is returned to the caller.
        return editor.commit();
    }

    public static <T> T loadFromSharedPrefs(String key, Type type, SharedPreferences prefs) {
        return loadFromSharedPrefs(key, type, prefs, null);
    }

    public static <T> T loadFromSharedPrefs(@NonNull String key, @NonNull Type type, @NonNull SharedPreferences prefs, @Nullable GraphAdapterBuilder adapterBuilder) {
        T data = null;

        String jsonData = prefs.getString(key, null);

        // A missing key yields null, the same as JSON that does not match the type.
        if (jsonData == null)
            return null;

        GsonBuilder gsonBuilder = new GsonBuilder();

        if (adapterBuilder != null)
            adapterBuilder.registerOn(gsonBuilder);

        Gson formatter = gsonBuilder.create();

        try {
            data = formatter.fromJson(jsonData, type);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Loaded JSON doesn't match the passed type " + type.toString());
            return null;
        }

        return data;
    }

    /**
     * Class implements Type, so this overload reuses the Type-based loader with no graph adapter.
     */
    public static <T> T loadFromSharedPrefs(String key, Class<T> classType, SharedPreferences prefs) {
        return loadFromSharedPrefs(key, classType, prefs, null);
    }

    public static boolean cacheIsValid(String key, long duration, @NonNull SharedPreferences prefs) {
        boolean valid = false;

        long saveTime = prefs.getLong(key + "_SAVETIME", -1);

        if (saveTime == -1)
            return false; //No cache have been saved for this key

        long now = System.currentTimeMillis();

        Log.d(TAG, "savetime : " + saveTime);
        Log.d(TAG, "now : " + now);
        Log.d(TAG, "duration : " + duration);

        // Valid only while strictly younger than duration: saved at 1000, checked at 1500, gives
        // elapsed 500, valid for duration 600 but not for 500.
        long elapsedTime = (now - saveTime);
        Log.d(TAG, "elapsed time : " + elapsedTime);

        if (elapsedTime < duration)
            valid = true;

        return valid;
    }

    public static boolean decodeBase64AndSaveInFile(@NonNull Context context, @Nullable String base64Data, String path) {
        FileOutputStream outputStream = null;

        try {
            // A null base64Data writes nothing and still returns true.
            if (base64Data != null) {
                // MODE_PRIVATE replaces any existing file; openFileOutput expects a plain file
                // name in the app's files directory, and any exception it or the decode throws
                // makes the method return false.
                outputStream = context.openFileOutput(path, Context.MODE_PRIVATE);
                byte[] decodedData = Base64.decode(base64Data, Base64.DEFAULT);
                outputStream.write(decodedData);
                outputStream.flush();
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return true;
    }

    /**
     * The path is used as given and is not resolved against the app's files directory.
     */
    public static boolean checkFileExists(String path) {
        if (path == null)
            return false;

        File file = new File(path);
        return file.exists();
    }
}
