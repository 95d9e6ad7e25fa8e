/*
 * Builds dotted Webtrekk action paths and parameter maps, and sends actions. Every path starts
 * with getBasePrefix, which is a fixed app prefix followed by the app version with dots changed to
 * underscores. An area such as config, content, item or play comes next, then names normalized by
 * replaceDotSpace or replaceDotSpaceWithMenus so that spaces, commas and dots in them cannot add
 * path segments. trackAction lowercases the path, changes commas to hyphens and attaches device,
 * Android version and carrier parameters before passing everything to Webtrekk. The ck7 helpers
 * tag actions with a Ck7 value, and the enums hold fixed label strings.
 */
package it.garsatix.radiodeejay.webtrekk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.webtrekk.android.tracking.Webtrekk;

import java.util.HashMap;
import java.util.Map;

public class WebTrekkUtils {
    /**
     * ck7 carries a Ck7 value; cs7, cs8 and cs9 carry the device name, Android version and carrier
     * filled in by getParameters.
     */
    public static final String CK7 = "ck7";
    public static final String CS7 = "cs7";
    public static final String CS8 = "cs8";
    public static final String CS9 = "cs9";

    /**
     * Replaces an empty device name, Android version or carrier name.
     */
    public static final String UNKNOWN_VAL = "unknown";

    public static String getOpenConfig(Context context) {
        return getBasePrefix(context) + ".config.Impostazioni.list.open";
    }

    public static String getOpenConfigPersonalData(Context context, String section) {
        // The personal-data, alarm and notification variants return the same string, so only the
        // section passed in tells them apart, and that section is inserted without normalization.
        return getBasePrefix(context) + ".config." + section + ".service.open";
    }

    public static String getOpenConfigAlarm(Context context, String section) {
        return getBasePrefix(context) + ".config." + section + ".service.open";
    }

    public static String getOpenConfigNotification(Context context, String section) {
        return getBasePrefix(context) + ".config." + section + ".service.open";
    }

    public static String getSetOnSaveInBackground(Context context, String section) {
        // As with the other config paths the section is inserted as given; only the set-on or
        // set-off ending differs.
        return getBasePrefix(context) + ".config." + section + ".service.set-on";
    }

    public static String getSetOffSaveInBackground(Context context, String section) {
        return getBasePrefix(context) + ".config." + section + ".service.set-off";
    }

    public static String getStartAuto(Context context) {
        String basePrefix = getBasePrefix(context);
        return basePrefix + ".content.init.auto.start";
    }

    public static String getStartApplication(Context context) {
        String basePrefix = getBasePrefix(context);
        return basePrefix + ".content.init.application.start";
    }

    public static String getAperturaSezione(Context context, String sectionName) {
        // Section "Radio" gives "<base>.content.radio.list.open".
        return getBaseContentSectionPrefix(context, sectionName) + ".list.open";
    }

    public static String getAperturaSottoSezione(Context context, String sectionName, String subSectionName) {
        // Section "Radio" and subsection "Diretta" give "<base>.content.radio_diretta.list.open".
        // An empty subsection becomes "" and leaves "radio_".
        return getBaseContentSectionPrefix(context, sectionName) + "_" + replaceDotSpace(subSectionName) + ".list.open";
    }

    public static String getAperturaDettaglio(Context context, String sectionName, String subSectionName, String itemType, String itemName) {
        // itemType goes in unchanged while itemName is normalized: type "Brano" and name "My Song
        // 2.0" end in ".Brano-my_song_2_0.open".
        return getBaseContentSectionPrefix(context, sectionName) + "_" + replaceDotSpace(subSectionName) + "." + itemType + "-" + replaceDotSpace(itemName) + ".open";
    }

    private static String getBaseContentSectionPrefix(Context context, String sectionName) {
        String basePrefix = getBasePrefix(context);
        // Shared by section, subsection, detail, info and save-for-later paths; only the section
        // name is normalized here.
        return basePrefix + ".content." + replaceDotSpace(sectionName);
    }

    private static String getBaseItemPrefix(Context context, String sectionName, String itemName) {
        String basePrefix = getBasePrefix(context);
        // Unlike the content prefix, an empty itemName adds no underscore: "Musica" with null
        // gives "<base>.item.musica". Callers pass their subsection as itemName.
        String itemPrefix = basePrefix + ".item." + replaceDotSpace(sectionName);

        if(!TextUtils.isEmpty(itemName)) {
            itemPrefix = itemPrefix + "_" + replaceDotSpace(itemName);
        }
        return itemPrefix;
    }

    public static String getAperturaInfo(Context context, String sectionName, String subSectionName, String itemType, String itemName) {
        // Same shape as getAperturaDettaglio but ending in ".info"; getSaveForLater below ends in
        // ".later".
        return getBaseContentSectionPrefix(context, sectionName) + "_" + replaceDotSpace(subSectionName) + "." + itemType + "-" + replaceDotSpace(itemName) + ".info";
    }

    public static String getSaveForLater(Context context, String sectionName, String subSectionName, String itemType, String itemName) {
        return getBaseContentSectionPrefix(context, sectionName) + "_" + replaceDotSpace(subSectionName) + "." + itemType + "-" + replaceDotSpace(itemName) + ".later";
    }

    public static String getDirettaSend(Context context, String sectionName, String subSectionName, String itemRowName) {
        // The row name follows a fixed "Diretta-" label: row "Hello World" ends in
        // ".Diretta-hello_world.send".
        return getBaseItemPrefix(context, sectionName, subSectionName) + ".Diretta-" + replaceDotSpace(itemRowName) + ".send";
    }

    public static String getShare(Context context, String sectionName, String subSectionName, String itemType, String itemName) {
        // itemType is inserted raw. The share and save-favourite paths differ only in their
        // ".share" or ".save" ending.
        return getBaseItemPrefix(context, sectionName, subSectionName) + "." + itemType + "-" + replaceDotSpace(itemName) + ".share";
    }

    public static String getSaveFavourite(Context context, String sectionName, String subSectionName, String itemType, String itemName) {
        return getBaseItemPrefix(context, sectionName, subSectionName) + "." + itemType + "-" + replaceDotSpace(itemName) + ".save";
    }

    public static String getSongLyrics(Context context, String sectionName, String subSectionName, String songName) {
        // The lyrics, preview and buy paths use a fixed "Brano-" label and end in ".text",
        // ".preview" or ".buy".
        return getBaseItemPrefix(context, sectionName, subSectionName) + ".Brano-" + replaceDotSpace(songName) + ".text";
    }

    public static String getSongPreview(Context context, String sectionName, String subSectionName, String songName) {
        return getBaseItemPrefix(context, sectionName, subSectionName) + ".Brano-" + replaceDotSpace(songName) + ".preview";
    }

    public static String getSongBuy(Context context, String sectionName, String subSectionName, String songName) {
        return getBaseItemPrefix(context, sectionName, subSectionName) + ".Brano-" + replaceDotSpace(songName) + ".buy";
    }

    public static String getPlayStart(Context context, String sectionName, String subSectionName, String itemType, String itemName) {
        return getBasePlayPrefix(context, sectionName, subSectionName, itemType, itemName) + ".init";
    }

    public static String getPlayPause(Context context, String sectionName, String subSectionName, String itemType, String itemName, int pos) {
        String posString = "";
        // -1 means no position; pos 42 gives ".pause_42", and 0 is still appended as "_0".
        if(pos != -1) {
            posString = "_" + pos;
        }
        return getBasePlayPrefix(context, sectionName, subSectionName, itemType, itemName) + ".pause" + posString;
    }

    public static String getPlayStop(Context context, String sectionName, String subSectionName, String itemType, String itemName, int pos) {
        String posString = "";
        // Same position rule as getPlayPause, ending in ".stop".
        if(pos != -1) {
            posString = "_" + pos;
        }
        return getBasePlayPrefix(context, sectionName, subSectionName, itemType, itemName) + ".stop" + posString;
    }

    public static String getPlayEnd(Context context, String sectionName, String subSectionName, String itemType, String itemName) {
        return getBasePlayPrefix(context, sectionName, subSectionName, itemType, itemName) + ".end";
    }

    private static String getBasePlayPrefix(Context context, String sectionName, String subSectionName, String itemType, String itemName) {
        String basePrefix = getBasePrefix(context);
        // An empty subsection is skipped rather than left as a bare underscore. The item name uses
        // the hyphen variant, so "Radio", "", "Diretta", "Morning Show" gives
        // "<base>.play.radio.Diretta-morning-show".
        String playPrefix = basePrefix + ".play." + replaceDotSpace(sectionName);

        if(!TextUtils.isEmpty(subSectionName)) {
            playPrefix = playPrefix + "_" + replaceDotSpace(subSectionName);
        }
        playPrefix = playPrefix + "." + itemType;
        if(!TextUtils.isEmpty(itemName)) {
            playPrefix = playPrefix + "-" + replaceDotSpaceWithMenus(itemName);
        }
        return playPrefix;
    }

    private static String getAndroidVersion() {
        // Same normalization as replaceDotSpace: release "4.4.2" gives "4_4_2".
        return Build.VERSION.RELEASE.replaceAll(" ", "_").replace(',', '-').replaceAll("\\.", "_").toLowerCase();
    }

    /**
     * Returns null when the package is not found. Version "5.2.1" gives "app.Garsatix.5_2_1".
     */
    private static String getBasePrefix(Context context) {
        try {
            // Flags 0 request only the basic package info, which includes versionName.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = "";
            if(!TextUtils.isEmpty(pInfo.versionName)) {
                version = pInfo.versionName.replace(".", "_");
            }
            // An empty versionName leaves the prefix ending in a dot.
            return "app.Garsatix." + version;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer, but the check is case-sensitive: "Acme" and model
        // "Acme X1" give "acme_x1", while model "acme X1" gives "acme_acme_x1".
        if (model.startsWith(manufacturer)) {
            return model.replaceAll(" ", "_").replace(',', '-').replaceAll("\\.", "_").toLowerCase();
        } else {
            return (manufacturer + " " + model).replaceAll(" ", "_").replace(',', '-').replaceAll("\\.", "_").toLowerCase();
        }
    }

    /**
     * Always builds a new map, which is empty when ck7 is null and otherwise holds the single ck7
     * entry.
     */
    public static Map<String, String> setCk7(Ck7 ck7) {
        Map<String, String> params = new HashMap<>();
        if(ck7 == null) {
            return params;
        }
        if(params == null) {
            params = new HashMap<>();
        }
        params.put(CK7, ck7.getValue());
        return params;
    }

    public static  Map<String, String> addFromPushParameter() {
        // Yields a new map holding only ck7 set to "push".
        return addCk7(null, Ck7.FROM_PUSH);
    }

    public static  Map<String, String> addFromPushParameter(Map<String, String> params) {
        return addCk7(params, Ck7.FROM_PUSH);
    }

    /**
     * Changes the given map in place and returns it. A null map is replaced by a new one, but a
     * null ck7 returns params as passed, possibly null.
     */
    public static Map<String, String> addCk7(Map<String, String> params, Ck7 ck7) {
        if(ck7 == null) {
            return params;
        }
        if(params == null) {
            params = new HashMap<>();
        }
        params.put(CK7, ck7.getValue());
        return params;
    }

    /**
     * True only when the ck7 key is present and its value equals "push".
     */
    public static boolean checkIfContainsFromPush(Map<String, String> params) {
        if(params == null) {
            return false;
        }
        if(params.containsKey(WebTrekkUtils.CK7)) {
            String val = params.get(WebTrekkUtils.CK7);
            if(val.equals(WebTrekkUtils.Ck7.FROM_PUSH.getValue())) {
                return true;
            }
            else return false;
        }
        return false;
    }

    /**
     * Writes cs7, cs8 and cs9 into the caller's map, or into a new map when none is given. The
     * carrier is the network operator name, or "unknown" when there is no telephony service or the
     * name is empty.
     */
    private static Map<String, String> getParameters(Context context, Map<String, String> params) {
        if(params == null) {
            params = new HashMap<>();
        }
        String deviceName = getDeviceName();
        if(TextUtils.isEmpty(deviceName)) {
            deviceName = UNKNOWN_VAL;
        }
        params.put(CS7, deviceName);
        String androidVersion = getAndroidVersion();
        if(TextUtils.isEmpty(androidVersion)) {
            androidVersion = UNKNOWN_VAL;
        }
        params.put(CS8, androidVersion);
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = UNKNOWN_VAL;
        if (manager != null) {
            carrierName = manager.getNetworkOperatorName();
        }
        if (TextUtils.isEmpty(carrierName)) {
            carrierName = UNKNOWN_VAL;
        }
        params.put(CS9, carrierName);
        return params;
    }

    public static void trackAction(Context context, String path) {
        trackAction(context, path, null);
    }

    public static void trackAction(Context context, String path, Map<String, String> params) {
        // The base prefix goes to Webtrekk separately from the path. Lowercasing here also folds
        // capitals that the builders leave in raw arguments and in fixed labels such as "Brano-".
        Webtrekk.trackAction(getBasePrefix(context), path.toLowerCase().replace(',', '-'), getParameters(context, params));

        String messageToPrint = "";
        Map<String, String> paramsPrint = getParameters(context, params);
        if(paramsPrint != null) {
            for (String key : paramsPrint.keySet()) {
                String value = paramsPrint.get(key);
                messageToPrint += key + "->" + value + " ";
            }
        }
    }

    public static String replaceDotSpace(String string) {
        if(TextUtils.isEmpty(string)) {
            return "";
        }
        // "Hit Parade, Vol. 2" becomes "Hit_Parade,_Vol._2", then "Hit_Parade-_Vol._2", then
        // "hit_parade-_vol__2".
        return string.replaceAll(" ", "_").replace(',', '-').replaceAll("\\.", "_").toLowerCase();
    }

    public static String replaceDotSpaceWithMenus(String string) {
        if(TextUtils.isEmpty(string)) {
            return "";
        }
        // Spaces become hyphens here: "Hit Parade, Vol. 2" ends up as "hit-parade--vol_-2".
        return string.replaceAll(" ", "-").replaceAll("\\.", "_").replace(',', '-').toLowerCase();
    }

    /**
     * The value string is what goes into the ck7 parameter.
     */
    public enum Ck7 {
        FROM_PUSH("push"),
        CAR("car");

        String value;

        Ck7(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Section {
        /**
         * Values with capitals or spaces come out lowercased and joined by underscores when they
         * pass through replaceDotSpace, as "50 Podcast" becomes "50_podcast".
         */
        RADIO("Radio"), PROGRAMMI("Programmi"), MUSICA("Musica"), PREFERITI("Preferiti"), WEB("Web"), SCRIVI("Scrivi");

        String value;

        Section(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum SubSection {
        /**
         * Labels such as "Dettaglio webradio" contain spaces, which the path normalizers turn into
         * underscores or hyphens.
         */
        LIVE("Diretta"), WEBRADIO("Webradio"), WEBRADIO_DETAIL("Dettaglio webradio"), PALINSESTO("Palinsesto"),
        RIASCOLTI("Riascolti"), FIFTYPODCAST("50 Podcast"), FIFTYSONG("50 Songs"), RECENTI("Recenti"),
        PROGRAMMI("Programmi"), ASCOLTA_DOPO("Ascolta dopo"), LEGGI_DOPO("Leggi dopo"), HOT("Hot"),
        SPECIAL("Special"), BLOGGERS("Bloggers");

        String value;

        SubSection(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Type {
        /**
         * itemType arguments are not normalized by the builders, so these labels keep their
         * capitals until trackAction lowercases the path.
         */
        PROGRAMMA("Programma"), BRANO("Brano"), ARTICOLO("Articolo"), BLOG("Blog");

        String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Audio {
        BRANO("Brano"), PODCAST("Podcast"), PUNTATA("Puntata"), DIRETTA("Diretta"), RADIO("Radio");

        String value;

        Audio(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Service {
        ACCOUNT("Account"), NOTIFICHE("Notifiche"), SVEGLIA("Sveglia"), OFFLINE("Offline");

        String value;

        Service(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
