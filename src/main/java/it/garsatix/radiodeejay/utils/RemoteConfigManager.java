/*
 * Stores the remote configuration as JSON in the default shared preferences and reads it back,
 * falling back to an empty RemoteConfigItem when nothing is stored. Each save also writes the
 * marker int 57. deleteRemoteConfigIfNeeded removes the stored JSON whenever the marker differs
 * from 57, including when the marker was never written and reads as the default 56.
 */
package it.garsatix.radiodeejay.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.garsatix.radiodeejay.models.remoteConfig.RemoteConfigItem;

import java.lang.reflect.Type;

public class RemoteConfigManager {
    public static final String REMOTE_CONFIG = "remote_config";
    public static final String REMOTE_CONFIG_LAST_SAVED = "remote_config_last_saved";

    /**
     * Returns a freshly built default item when no JSON is stored; otherwise Gson builds the item
     * from the saved string.
     */
    public static RemoteConfigItem getRemoteConfigItem(Context context) {
        RemoteConfigItem item = new RemoteConfigItem();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = preferences.getString(REMOTE_CONFIG, null);
        if(json != null) {
            Type type = new TypeToken<RemoteConfigItem>(){}.getType();
            item = gson.fromJson(json, type);
        }
        return item;
    }

    public static int getLastSavedRemoteConfig(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // 56 comes back only when the key is absent, and checkIfLastSavedIsToRemove then asks for
        // removal.
        return preferences.getInt(REMOTE_CONFIG_LAST_SAVED, 56);
    }

    public static void saveRemoteConfig(Context context, RemoteConfigItem item) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = gson.toJson(item);
        // apply() writes asynchronously; the marker follows in a separate edit.
        preferences.edit().putString(REMOTE_CONFIG, json).apply();
        saveLastSavedRemoteConfig(context);
    }

    public static void saveLastSavedRemoteConfig(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt(REMOTE_CONFIG_LAST_SAVED, 57).apply();
    }

    public static boolean checkIfLastSavedIsToRemove(Context context) {
        boolean res = false;
        int lastSaved = getLastSavedRemoteConfig(context);
        // Any value but 57 asks for removal; a fresh install reads 56 and so returns true.
        if(lastSaved != 57) {
            res = true;
        }
        return res;
    }

    public static void deleteRemoteConfigIfNeeded(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(checkIfLastSavedIsToRemove(context)) {
            // Only the JSON is removed; the marker key keeps whatever value it had.
            preferences.edit().remove(REMOTE_CONFIG).apply();
        }
    }
}
