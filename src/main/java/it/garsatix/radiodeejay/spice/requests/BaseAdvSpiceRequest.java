package it.garsatix.radiodeejay.spice.requests;

import android.text.TextUtils;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;
import it.garsatix.radiodeejay.models.remoteConfig.AdvertisingItem;
import it.garsatix.radiodeejay.models.remoteConfig.GoogleMobileAdsItem;
import it.garsatix.radiodeejay.models.remoteConfig.RemoteConfigItem;
import it.garsatix.radiodeejay.spice.retrofit.XmlApiInterface;

import org.apache.commons.io.IOUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.client.Response;

/**
 * Base for the requests whose content carries adverts. Each ad slot is either a Google unit, when
 * the remote config has one for that slot, or the HTML of a classic web advert for the section.
 */
public abstract class BaseAdvSpiceRequest<T> extends SpiceRequest<T> {

    /**
     * Marks a string that stands for a Google ad instead of advert HTML
     */
    private static final String GOOGLE_ADV_PREFIX = "googleadv:";
    /**
     * Only the first separator after the prefix is used on reading, so a layout name must not
     * contain "|". The section may contain it.
     */
    private static final String GOOGLE_ADV_SEPARATOR = "|";

    /**
     * Where the classic adverts are, under the generic JSON/XML base; the slot name follows
     */
    private static final String ADV_PATH = "/adv";

    /**
     * The ad slots of a page; the names are the format names sent to the ad server.
     */
    public enum AdvType {
        masthead, bigRectangle, floor
    }

    public BaseAdvSpiceRequest(Class<T> clazz) {
        super(clazz);
    }

    /**
     * Blocking: fetches the HTML of the classic web advert of a slot for a section.
     *
     * @param section targeting such as "sezione=webradio" (pairs joined by "&amp;")
     * @param type    the slot
     * @return the advert HTML, "" when the server has none
     */
    public static String getAdvHtml(String section, AdvType type) throws Exception {
        // A LinkedHashMap keeps the query parameters in the order the section gives them. A
        // repeated name keeps its last value.
        Map<String, String> params = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(section)) {
            for (String pair : section.split("&")) {
                int idx = pair.indexOf("=");
                // A pair without "=" or with an empty name is dropped. The value keeps any later
                // "=". For example "sezione=webradio&x" gives {sezione=webradio}.
                if (idx > 0) {
                    params.put(pair.substring(0, idx), pair.substring(idx + 1));
                }
            }
        }
        Response response = new RestAdapter.Builder()
                .setEndpoint(Environment.jsonApi() + ADV_PATH)
                .build()
                .create(XmlApiInterface.class)
                .getAdv(type.name(), params);
        // A response without a body counts as "no advert".
        if (response.getBody() == null) {
            return "";
        }
        return IOUtils.toString(response.getBody().in(), "UTF-8");
    }

    /**
     * Encodes "show the Google ad of this slot for this section" into a string that travels where
     * advert HTML normally goes.
     */
    public static String serializeGoogleAdv(LayoutType layoutType, String section) {
        // For example GOOGLE_MASTHEAD with "sezione=webradio" gives
        // "googleadv:GOOGLE_MASTHEAD|sezione=webradio".
        return GOOGLE_ADV_PREFIX + layoutType.name() + GOOGLE_ADV_SEPARATOR + section;
    }

    /**
     * True only for strings made by {@link #serializeGoogleAdv(LayoutType, String)}; null gives false.
     */
    public static boolean checkIfIsGoogleAdvSerialized(String adv) {
        return adv != null && adv.startsWith(GOOGLE_ADV_PREFIX);
    }

    /**
     * Inverse of {@link #serializeGoogleAdv(LayoutType, String)}: the section goes in htmlAdv. Any
     * other string (plain HTML, or null) comes back as a classic big rectangle with that HTML.
     */
    public static GarsatixAdvObj deserializeGoogleAdv(String adv) {
        if (!checkIfIsGoogleAdvSerialized(adv)) {
            // Plain HTML always comes back as BIGRECTANGLE, whatever its slot. getAdvRow chooses
            // the classic layout itself.
            return new GarsatixAdvObj(adv, LayoutType.BIGRECTANGLE);
        }
        String value = adv.substring(GOOGLE_ADV_PREFIX.length());
        int idx = value.indexOf(GOOGLE_ADV_SEPARATOR);
        // The layout name must be a LayoutType constant; valueOf throws for any other name.
        return new GarsatixAdvObj(value.substring(idx + 1), LayoutType.valueOf(value.substring(0, idx)));
    }

    /**
     * The advert of a slot for a section: the serialized Google ad when the remote config has a
     * Google unit for the slot, else the classic HTML ("" when it cannot be had, so a missing
     * advert never fails the content it belongs to).
     */
    protected static String getAdv(String section, AdvType type) {
        // A Google unit for the slot takes precedence, and then no advert is fetched from the
        // server.
        if (getGoogleUnit(type) != null) {
            switch (type) {
                case masthead:
                    return serializeGoogleAdv(LayoutType.GOOGLE_MASTHEAD, section);
                case bigRectangle:
                    return serializeGoogleAdv(LayoutType.GOOGLE_BIGRECTANGLE, section);
                // floor and any slot added later become the Google floor.
                default:
                    return serializeGoogleAdv(LayoutType.GOOGLE_FLOOR, section);
            }
        }
        try {
            return getAdvHtml(section, type);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The advert of a slot as a list row: htmlAdv and layoutType to hand to the list item's
     * newInstance(adv, layoutType).
     */
    protected static GarsatixAdvObj getAdvRow(String section, AdvType type) {
        String adv = getAdv(section, type);
        if (checkIfIsGoogleAdvSerialized(adv)) {
            return deserializeGoogleAdv(adv);
        }
        // Only the masthead has a classic layout of its own. Classic floor HTML is shown as a big
        // rectangle.
        return new GarsatixAdvObj(adv, type == AdvType.masthead ? LayoutType.MASTHEAD : LayoutType.BIGRECTANGLE);
    }

    /**
     * The Google unit the remote config gives for a slot, or null
     */
    private static GoogleMobileAdsItem getGoogleUnit(AdvType type) {
        // A missing remote config or missing units means no Google unit, so every slot falls back
        // to classic HTML.
        RemoteConfigItem config = GarsatixApplication.getInstance().getRemoteConfig();
        AdvertisingItem units = config != null ? config.getAdvertisingUnits() : null;
        if (units == null) {
            return null;
        }
        switch (type) {
            case masthead:
                return units.getMasthead() != null ? units.getMasthead().googleMobileAds : null;
            case bigRectangle:
                return units.getRectangle() != null ? units.getRectangle().googleMobileAds : null;
            default:
                return units.getFloor() != null ? units.getFloor().googleMobileAds : null;
        }
    }
}
