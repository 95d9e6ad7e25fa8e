package it.garsatix.radiodeejay.models.remoteConfig;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import it.garsatix.radiodeejay.utils.Utilities;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class PrerollItem implements Serializable {

    public static final String CUSTOM_PARAMS = "cust_params";
    public String url;
    public Integer PrerollResetTime = 0;
    public Boolean isGoogle = false;

    /**
     * Replaces every "[Random9]" placeholder with a fresh random number on each call; a null or
     * empty url gives "".
     */
    public String getUrlWithRand9() {
        if (TextUtils.isEmpty(this.url)) {
            return "";
        }
        return this.url.replace("[Random9]", Utilities.generateAdvRandomNumber());
    }

    /**
     * Replaces every "[referrer_url]" placeholder; the value is inserted as given, without
     * encoding.
     */
    public static String addUrlInfo(String url, String referrerUrl) {
        return url.replace("[referrer_url]", referrerUrl);
    }

    public static String addUrlDescriptionInfo(String url, String description_url) {
        return url.replace("[description_url]", description_url);
    }

    /**
     * Aggiunge al parametro cust_params gli elementi del bundle specificato al parametro.
     * In caso sul uri della URL sia già presente il parametro cust_params, va a concatenare questi elementi,
     * restituendo la stringa nuova
     *
     * @param url    l'url originale
     * @param bundle il bundle con il set di coppie chiavi->valori
     * @return l'url con i valori appesi
     */
    public static String addCustomParams(String url, Bundle bundle) {
        String cust_params = "";
        // An empty bundle returns the url unchanged.
        if (bundle.size() > 0) {
            try {
                Uri uri = Uri.parse(url);
                Map<String, String> params = splitQuery(uri);
                // Values from splitQuery are as they stand in the url, so this decode gives the
                // pairs of cust_params.
                String originalParams = params.get(CUSTOM_PARAMS);
                if (!TextUtils.isEmpty(originalParams)) {
                    // se la decodifica fallisce si tiene il valore originale
                    cust_params = originalParams;
                    try {
                        cust_params = URLDecoder.decode(originalParams, "utf-8");
                    } catch (Exception ignored) {
                    }
                    // The separator joins the existing params to the new ones.
                    cust_params += "&";
                }
                for (String key : bundle.keySet()) {
                    // Example: existing "a=1" and a bundle with b=2 give "a=1&b=2&", and the
                    // trailing "&" is removed below.
                    cust_params += key + "=" + bundle.get(key) + "&";
                }
                if (cust_params.endsWith("&")) cust_params = cust_params.substring(0, cust_params.length() - 1);
                // Other query values are written back as they came; only cust_params is encoded.
                params.put(CUSTOM_PARAMS, URLEncoder.encode(cust_params, "utf-8"));
                String urlParams =serializeQuery(params);
                if (!TextUtils.isEmpty(urlParams)){
                    String baseUrl = url;
                    // Any fragment or anything after a second "?" is dropped.
                    if (url.contains("?")) baseUrl = url.split("\\?")[0];
                    url = baseUrl + "?" + urlParams;
                }

            } catch (Exception e) {
                Log.i("EXC", e.getMessage());
            }
        }
        return url;

    }

    public static String serializeQuery(Map<String, String> params) {
        String paramStr = "";
        // Keeps the map's iteration order, which is insertion order for the LinkedHashMap from
        // splitQuery.
        for (String key : params.keySet()) {
            paramStr += key + "=" + params.get(key) + "&";
        }
        if (paramStr.endsWith("&")) paramStr = paramStr.substring(0, paramStr.length() - 1);
        return paramStr;
    }

    public static Map<String, String> splitQuery(Uri uri) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String query = uri.getEncodedQuery();
        // Throws if the uri has no query, because getEncodedQuery returns null then.
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // A pair without "=" makes substring(0, -1) throw, and a repeated key keeps its last
            // value.
            query_pairs.put(pair.substring(0, idx), pair.substring(idx + 1));
        }
        return query_pairs;
    }
}
