package it.garsatix.radiodeejay.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.garsatix.radiodeejay.models.garsatix.GarsatixBlog;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPost;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The "leggi dopo" list: blog posts (GarsatixBlog) and articles (GarsatixPost) saved by the user,
 * kept as one JSON array in the default shared preferences, oldest first. Each entry carries its
 * type, since the list mixes the two classes. An item is known by its link.
 */
public class ReadLaterManagerUtils {

    /**
     * This is the preference key. The value is an array of {"type": "blog" or "post", "item": the
     * object's fields}.
     */
    public static final String READ_LATER = "read_later";

    private static final String KEY_TYPE = "type";
    private static final String KEY_ITEM = "item";
    private static final String TYPE_BLOG = "blog";
    private static final String TYPE_POST = "post";

    /**
     * Saves the item at the end of the list, unless an item with the same link is there already
     * or it is neither a GarsatixBlog nor a GarsatixPost with a link.
     */
    public static void addReadLater(Context context, Serializable item) {
        // A null link also stops any object that is neither class, since getLink gives null for
        // those.
        if (getLink(item) == null || checkIfIsReadLater(context, item)) {
            return;
        }
        List<Serializable> items = getListOfReadLater(context, false);
        // The item is appended at the end, which keeps the list oldest first.
        items.add(item);
        save(context, items);
    }

    /**
     * Removes every saved item with this link.
     */
    public static void removeReadLater(Context context, String link) {
        List<Serializable> items = getListOfReadLater(context, false);
        List<Serializable> kept = new ArrayList<>();
        for (Serializable saved : items) {
            // A null link matches nothing, so every item is kept.
            if (link == null || !link.equals(getLink(saved))) {
                kept.add(saved);
            }
        }
        save(context, kept);
    }

    public static boolean checkIfIsReadLater(Context context, Serializable item) {
        String link = getLink(item);
        if (link == null) {
            return false;
        }
        for (Serializable saved : getListOfReadLater(context, false)) {
            if (link.equals(getLink(saved))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The saved items, GarsatixBlog and GarsatixPost objects; with lastSavedFirst the most
     * recently saved comes first, otherwise the order of saving.
     */
    public static List<Serializable> getListOfReadLater(Context context, boolean lastSavedFirst) {
        List<Serializable> items = new ArrayList<>();
        String json = getPreferences(context).getString(READ_LATER, null);
        if (json != null) {
            Gson gson = new Gson();
            for (JsonElement element : new JsonParser().parse(json).getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                // An entry whose type is neither "blog" nor "post" is skipped.
                String type = entry.get(KEY_TYPE).getAsString();
                if (TYPE_BLOG.equals(type)) {
                    // The class comes from the stored type, because the item's JSON alone does not
                    // say which class it was.
                    items.add(gson.fromJson(entry.get(KEY_ITEM), GarsatixBlog.class));
                } else if (TYPE_POST.equals(type)) {
                    items.add(gson.fromJson(entry.get(KEY_ITEM), GarsatixPost.class));
                }
            }
        }
        if (lastSavedFirst) {
            // Only the returned copy is reversed; the stored order stays oldest first.
            Collections.reverse(items);
        }
        return items;
    }

    private static void save(Context context, List<Serializable> items) {
        Gson gson = new Gson();
        JsonArray array = new JsonArray();
        for (Serializable item : items) {
            JsonObject entry = new JsonObject();
            // Anything that is not a GarsatixBlog is tagged as a post; addReadLater lets in only
            // the two classes.
            entry.addProperty(KEY_TYPE, item instanceof GarsatixBlog ? TYPE_BLOG : TYPE_POST);
            entry.add(KEY_ITEM, gson.toJsonTree(item));
            array.add(entry);
        }
        // The whole list is rewritten on every change.
        getPreferences(context).edit().putString(READ_LATER, array.toString()).apply();
    }

    /**
     * The link that identifies a saved item: GarsatixBlog.link or GarsatixPost.getLinkUrl(); null
     * for any other object.
     */
    private static String getLink(Serializable item) {
        if (item instanceof GarsatixBlog) {
            return ((GarsatixBlog) item).link;
        } else if (item instanceof GarsatixPost) {
            return ((GarsatixPost) item).getLinkUrl();
        }
        return null;
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
