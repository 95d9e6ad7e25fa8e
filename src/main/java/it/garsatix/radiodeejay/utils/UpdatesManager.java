/*
 * Keeps Update objects in a map keyed by update id, stored as one JSON string in the default
 * shared preferences. Every read decodes the whole map, and saveUpdate reads it, changes it and
 * rewrites it. getActiveUpdates takes a list of received updates and copies each saved copy's
 * performance parameters into it. It then keeps only the updates whose checkIfActive is true.
 */
package it.garsatix.radiodeejay.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.garsatix.radiodeejay.models.updates.Update;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class UpdatesManager {
    public static final String UPDATES = "updates";

    public static HashMap<String, Update> getUpdatesDictionary(Context context) {
        // An empty map when nothing is stored, so callers can get and put without a null check.
        HashMap<String, Update> updates = new HashMap<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = preferences.getString(UPDATES, null);
        if(json != null) {
            Type type = new TypeToken<HashMap<String, Update>>(){}.getType();
            updates = gson.fromJson(json, type);
        }
        return updates;
    }

    public static Update getUpdate(Context context, String updateId) {
        HashMap<String, Update> updates = getUpdatesDictionary(context);
        // Null when no update with this id has been saved.
        return updates.get(updateId);
    }

    public static void saveUpdate(Context context, Update update) {
        HashMap<String, Update> updates = getUpdatesDictionary(context);
        // An earlier update with the same id is replaced.
        updates.put(update.getUpdateId(), update);
        saveUpdatesDictionary(context, updates);
    }

    public static void saveUpdatesDictionary(Context context, HashMap<String, Update> updates) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = gson.toJson(updates);
        preferences.edit().putString(UPDATES, json).apply();
    }

    public static Update getUpdate(Context context, Update update) {
        HashMap<String, Update> updates = getUpdatesDictionary(context);
        Update savedUpdate = updates.get(update.getUpdateId());
        if(savedUpdate != null) {
            // The received object keeps its own data but takes performance parameters from the
            // saved copy; the stored map is not written back.
            update.updatePerformanceParameters(savedUpdate);
        }
        return update;
    }

    public static ArrayList<Update> getActiveUpdates(Context context, ArrayList<Update> updates) {
        ArrayList<Update> res = new ArrayList<>();
        // The input order is kept, and the returned objects are the input objects after merging.
        for(Update update : updates) {
            Update merged = getUpdate(context, update);
            if(merged.checkIfActive()) {
                res.add(merged);
            }
        }
        return res;
    }
}
