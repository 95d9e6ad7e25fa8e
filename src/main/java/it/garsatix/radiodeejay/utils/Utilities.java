package it.garsatix.radiodeejay.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.parse.ParseInstallation;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.models.content.Content;
import it.garsatix.radiodeejay.models.garsatix.GarsatixSpeaker;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Shared helpers: image choice from the images maps, ids and file names, store and settings
 * links, and the user's preferences (kept in the default shared preferences).
 */
public class Utilities {

    private static final String TAG = "Utilities";

    // Keys of the images maps, from the smallest to the largest picture
    public static final String IMAGE_THUMBNAIL = "thumbnail";
    public static final String IMAGE_MEDIUM = "medium";
    public static final String IMAGE_LARGE = "large";

    // Preference keys
    private static final String PREF_DEVICE_ID = "device_id";
    private static final String PREF_AUTOPLAY = "autoplay";
    private static final String PREF_PUSH = "push_notification";
    private static final String PREF_PUSH_PROGRAMMI = "push_programmi";
    private static final String PREF_PUSH_OSPITI = "push_ospiti";
    private static final String PREF_PUSH_NEWS = "push_news";
    private static final String PREF_PUSH_EVENTI = "push_eventi";
    private static final String PREF_SVEGLIA_VIBRAZIONE = "sveglia_vibrazione";
    private static final String PREF_SVEGLIA_RIPETIZIONE = "sveglia_ripetizione";
    private static final String PREF_SVEGLIA_ACTIVE = "sveglia_active";
    private static final String PREF_SVEGLIA_TIME = "sveglia_time";
    private static final String PREF_SVEGLIA_TONO = "sveglia_tono";
    private static final String PREF_CHAT_TELEPHONE = "chat_telephone";
    private static final String PREF_CHAT_MAIL = "chat_mail";

    // Fields of the Parse installation that tell the push backend which topics this device wants
    private static final String PARSE_PUSH_PROGRAMMI = "programmi";
    private static final String PARSE_PUSH_OSPITI = "ospiti";
    private static final String PARSE_PUSH_NEWS = "news";
    private static final String PARSE_PUSH_EVENTI = "eventi";
    private static final String PARSE_PUSH = "push";

    /**
     * Alarm time until the user picks one, as "HH:mm".
     */
    private static final String DEFAULT_SVEGLIA_TIME = "07:00";

    /**
     * Folder, inside the public pictures and music folders, for the photos and recordings of the
     * chat.
     */
    private static final String MEDIA_FOLDER = "Radio";

    /**
     * One Random is shared by all calls. java.util.Random can be used from several threads.
     */
    private static final Random RANDOM = new Random();

    /*
     * Images
     */

    public static String getProgrammaImageForList(HashMap<String, String> images) {
        return getImage(images, IMAGE_THUMBNAIL);
    }

    public static String getProgrammaImageForDetail(HashMap<String, String> images) {
        return getImage(images, IMAGE_LARGE);
    }

    public static String getProgrammaImageForOnAir(HashMap<String, String> images) {
        return getImage(images, IMAGE_MEDIUM);
    }

    public static String getNewsImageForListBig(HashMap<String, String> images) {
        return getImage(images, IMAGE_LARGE);
    }

    public static String getNewsImageForListSmall(HashMap<String, String> images) {
        return getImage(images, IMAGE_THUMBNAIL);
    }

    public static String getBlogImageForList(HashMap<String, String> images) {
        return getImage(images, IMAGE_THUMBNAIL);
    }

    public static String getViralImageForList(HashMap<String, String> images) {
        return getImage(images, IMAGE_MEDIUM);
    }

    /**
     * The picture under the wanted key; when the map lacks it, the nearest other size (larger
     * first). Null when the map is null or has no picture, which Picasso shows as the
     * placeholder.
     */
    private static String getImage(HashMap<String, String> images, String key) {
        if (images == null) {
            return null;
        }
        String[] order;
        if (IMAGE_THUMBNAIL.equals(key)) {
            order = new String[]{IMAGE_THUMBNAIL, IMAGE_MEDIUM, IMAGE_LARGE};
        } else if (IMAGE_MEDIUM.equals(key)) {
            order = new String[]{IMAGE_MEDIUM, IMAGE_LARGE, IMAGE_THUMBNAIL};
        } else {
            order = new String[]{IMAGE_LARGE, IMAGE_MEDIUM, IMAGE_THUMBNAIL};
        }
        for (String k : order) {
            // An empty string counts as missing, so a size mapped to "" falls through to the next
            // key in the order.
            if (!TextUtils.isEmpty(images.get(k))) {
                return images.get(k);
            }
        }
        return null;
    }

    /*
     * Text, ids and files
     */

    /**
     * Speaker names joined with ", "; "" for a null or empty list.
     */
    public static String serializeListOfSpeakers(List<GarsatixSpeaker> speakers) {
        String result = "";
        if (speakers != null) {
            for (GarsatixSpeaker speaker : speakers) {
                // Null speakers and empty names are skipped without leaving a stray separator, so
                // "A", "", "B" gives "A, B".
                if (speaker != null && !TextUtils.isEmpty(speaker.name)) {
                    if (!TextUtils.isEmpty(result)) {
                        result += ", ";
                    }
                    result += speaker.name;
                }
            }
        }
        return result;
    }

    /**
     * Nine random digits, for the "[Random9]" cache buster of the ad URLs.
     */
    public static String generateAdvRandomNumber() {
        // nextInt(1000000000) ranges over 0..999999999, and %09d pads with leading zeros, so 42
        // becomes "000000042" and the result is always nine characters.
        return String.format("%09d", RANDOM.nextInt(1000000000));
    }

    /**
     * SHA-256 of the text as lower-case hex.
     */
    public static String getHash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A null text throws NullPointerException here. It is not caught below.
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x prints a negative byte as its unsigned value, so -1 becomes "ff" and 0x0a
                // becomes "0a". The 32 bytes always give 64 hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform has SHA-256 and UTF-8
            throw new IllegalStateException(e);
        }
    }

    /**
     * Id of this installation of the app: made once, then kept in the preferences.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String deviceId = preferences.getString(PREF_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // commit() writes before returning, so the new id is on disk when it is handed out.
            // After this, the key is present and no other id is made.
            preferences.edit().putString(PREF_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    /**
     * Name, in the app files folder, of the downloaded copy of an audio URL: the hash of the URL
     * plus the extension of its file, so download, lookup and delete all find the same file.
     * Null for a null or empty URL.
     */
    public static String getLocalFileNameEncoded(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String extension = "";
        // Only the last path segment counts, without query or fragment. A segment "Ep1.MP3" gives
        // ".mp3", "a.tar.gz" gives ".gz", and a segment with no dot gives no extension.
        String path = Uri.parse(url).getLastPathSegment();
        if (path != null && path.lastIndexOf('.') >= 0) {
            extension = path.substring(path.lastIndexOf('.')).toLowerCase();
            // An extension longer than five characters, or with characters other than letters and
            // digits, is dropped and the name is the bare hash.
            if (!extension.matches("\\.[a-z0-9]{1,5}")) {
                extension = "";
            }
        }
        // The whole URL is hashed, query included, so the same file reached through two different
        // queries gets two different names.
        return getHash(url) + extension;
    }

    /**
     * Public folder for new chat media: pictures for PICTURE, music for the recordings. Made if
     * missing.
     */
    public static File getLocalMediaStorageDir(Content.Type type) {
        // Every type other than PICTURE goes to the music folder.
        String publicFolder = type == Content.Type.PICTURE
                ? android.os.Environment.DIRECTORY_PICTURES
                : android.os.Environment.DIRECTORY_MUSIC;
        File directory = new File(android.os.Environment.getExternalStoragePublicDirectory(publicFolder), MEDIA_FOLDER);
        // A failed mkdirs is only logged, and the caller still gets the path even though the
        // folder may not exist.
        if (!directory.exists() && !directory.mkdirs()) {
            Log.w(TAG, "Cannot create " + directory);
        }
        return directory;
    }

    /*
     * Actions
     */

    /**
     * Searches the song in the music section of the Play Store app, or of its web site when the
     * app is missing.
     */
    public static void buySongOnPlayStore(Context context, String artist, String title) {
        // Uri.encode escapes spaces and "&", so the names cannot break the query. A null artist or
        // title enters as the text "null".
        String query = Uri.encode(artist + " " + title);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + query + "&c=music")));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=" + query + "&c=music")));
        }
    }

    /**
     * Opens the system screen of this app's settings (notifications, permissions).
     */
    public static void goToAppSettings(Context context) {
        // Uri.fromParts gives "package:" plus the package name, the form the details screen
        // expects.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    /*
     * Preferences
     */

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void setBoolean(Context context, String key, boolean value) {
        // apply() writes to disk in background, but reads through the same preferences see the new
        // value at once.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    private static void setString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Whether the live stream starts by itself when the app opens; off until the user turns it
     * on.
     */
    public static boolean getPreferenceAutoplay(Context context) {
        return getPreferences(context).getBoolean(PREF_AUTOPLAY, false);
    }

    public static void setPreferenceAutoplay(Context context, boolean value) {
        setBoolean(context, PREF_AUTOPLAY, value);
    }

    /**
     * Push notifications as a whole; on until the user turns them off.
     */
    public static boolean getPreferencePushNotification(Context context) {
        return getPreferences(context).getBoolean(PREF_PUSH, true);
    }

    /**
     * Stores the choice and writes it on the Parse installation, as the topics are.
     */
    public static void setPreferencePushNotification(Context context, boolean value) {
        setBoolean(context, PREF_PUSH, value);
        // Unlike the topic setters below, this setter also sends the value to Parse.
        sendPushParameter(PARSE_PUSH, value);
    }

    // Push topics, all on until the user turns them off

    public static boolean getPushPreferenceProgrammi(Context context) {
        return getPreferences(context).getBoolean(PREF_PUSH_PROGRAMMI, true);
    }

    public static void setPushPreferenceProgrammi(Context context, boolean value) {
        setBoolean(context, PREF_PUSH_PROGRAMMI, value);
    }

    public static boolean getPushPreferenceOspiti(Context context) {
        return getPreferences(context).getBoolean(PREF_PUSH_OSPITI, true);
    }

    public static void setPushPreferenceOspiti(Context context, boolean value) {
        setBoolean(context, PREF_PUSH_OSPITI, value);
    }

    public static boolean getPushPreferenceNews(Context context) {
        return getPreferences(context).getBoolean(PREF_PUSH_NEWS, true);
    }

    public static void setPushPreferenceNews(Context context, boolean value) {
        setBoolean(context, PREF_PUSH_NEWS, value);
    }

    public static boolean getPushPreferenceEventi(Context context) {
        return getPreferences(context).getBoolean(PREF_PUSH_EVENTI, true);
    }

    public static void setPushPreferenceEventi(Context context, boolean value) {
        setBoolean(context, PREF_PUSH_EVENTI, value);
    }

    /**
     * Only the Parse installation is updated here. The local choice is stored by
     * setPushPreferenceProgrammi, which sends nothing.
     */
    public static void sendPushNotificationProgrammiParameter(Context context, boolean value) {
        sendPushParameter(PARSE_PUSH_PROGRAMMI, value);
    }

    public static void sendPushNotificationOspitiParameter(Context context, boolean value) {
        sendPushParameter(PARSE_PUSH_OSPITI, value);
    }

    public static void sendPushNotificationNewsParameter(Context context, boolean value) {
        sendPushParameter(PARSE_PUSH_NEWS, value);
    }

    public static void sendPushNotificationEventiParameter(Context context, boolean value) {
        sendPushParameter(PARSE_PUSH_EVENTI, value);
    }

    /**
     * Writes the topic choice on the Parse installation, which the push backend reads to pick the
     * devices of a push. The save runs in background; a failure (no network, Parse not set up) is
     * only logged, and the local preference is stored by the caller anyway.
     */
    private static void sendPushParameter(String field, boolean value) {
        try {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put(field, value);
            // Only what is thrown before the background save starts reaches the catch below. The
            // result of the save itself is not checked.
            installation.saveInBackground();
        } catch (RuntimeException e) {
            Log.w(TAG, "Push preference " + field + " not sent: " + e.getMessage());
        }
    }

    // Alarm clock

    public static boolean getSvegliaPreferenceVibrazione(Context context) {
        return getPreferences(context).getBoolean(PREF_SVEGLIA_VIBRAZIONE, false);
    }

    public static void setSvegliaPreferenceVibrazione(Context context, boolean value) {
        setBoolean(context, PREF_SVEGLIA_VIBRAZIONE, value);
    }

    public static boolean getSvegliaPreferenceRipetizione(Context context) {
        return getPreferences(context).getBoolean(PREF_SVEGLIA_RIPETIZIONE, false);
    }

    public static void setSvegliaPreferenceRipetizione(Context context, boolean value) {
        setBoolean(context, PREF_SVEGLIA_RIPETIZIONE, value);
    }

    public static boolean getSvegliaPreferenceActive(Context context) {
        return getPreferences(context).getBoolean(PREF_SVEGLIA_ACTIVE, false);
    }

    public static void setSvegliaPreferenceActive(Context context, boolean value) {
        setBoolean(context, PREF_SVEGLIA_ACTIVE, value);
    }

    /**
     * Alarm time as "HH:mm", "07:00" until the user sets one.
     */
    public static String getSvegliaPreferenceTime(Context context) {
        return getPreferences(context).getString(PREF_SVEGLIA_TIME, DEFAULT_SVEGLIA_TIME);
    }

    public static void setSvegliaPreferenceTime(Context context, String value) {
        // The text is stored as given, with no check of the "HH:mm" form.
        setString(context, PREF_SVEGLIA_TIME, value);
    }

    /**
     * Alarm tone: the text of R.string.tono_sveglia_streaming (the live radio, the default) or of
     * R.string.tono_sveglia_morse.
     */
    public static String getSvegliaPreferenceTono(Context context) {
        // The default is read from the app resources at each call, so it follows the current
        // locale. A value already stored stays as written.
        return getPreferences(context).getString(PREF_SVEGLIA_TONO, context.getString(R.string.tono_sveglia_streaming));
    }

    public static void setSvegliaPreferenceTono(Context context, String value) {
        setString(context, PREF_SVEGLIA_TONO, value);
    }

    // Chat contact data

    public static String getChatPreferenceTelephone(Context context) {
        return getPreferences(context).getString(PREF_CHAT_TELEPHONE, "");
    }

    public static String getChatPreferenceMail(Context context) {
        return getPreferences(context).getString(PREF_CHAT_MAIL, "");
    }

    public static void setChatPreference(Context context, String telephone, String mail) {
        getPreferences(context).edit()
                .putString(PREF_CHAT_TELEPHONE, telephone)
                .putString(PREF_CHAT_MAIL, mail)
                .apply();
    }

    /**
     * The chat is open once the user has given phone and e-mail (saved only after the privacy
     * consent).
     */
    public static boolean isUserGrantedForChat(Context context) {
        // Both the phone and the e-mail are needed. Clearing either one closes the chat.
        return !TextUtils.isEmpty(getChatPreferenceTelephone(context)) && !TextUtils.isEmpty(getChatPreferenceMail(context));
    }
}
