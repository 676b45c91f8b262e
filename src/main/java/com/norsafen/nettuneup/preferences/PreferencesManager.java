package com.norsafen.nettuneup.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsafen.nettuneup.AppApplication;

import java.util.ArrayList;

/**
 * The app's one preference store, the private "NetTuneUp" file that NotificationsServices also
 * reads. init() binds it once; the static calls then read and write it.
 */
public class PreferencesManager {

    private static final String PREFERENCES_NAME = "NetTuneUp";
    private static SharedPreferences preferences;
    private final Context context;

    public PreferencesManager(Context context) {
        this.context = context;
    }

    public void init() {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return preferences.getString(key, "");
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * The list saved under the key, or null when none was saved.
     */
    public static ArrayList<String> getArrayList(String key) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    public static void saveArrayList(ArrayList<String> list, String key) {
        putString(key, new Gson().toJson(list));
    }

    /**
     * Limit alerts stay on until the user turns them off in Settings.
     */
    public static boolean getNotificationload() {
        return preferences.getBoolean(AppApplication.notificationkey, true);
    }

    public void setNotificationload(boolean notificationload) {
        putBoolean(AppApplication.notificationkey, notificationload);
    }
}
