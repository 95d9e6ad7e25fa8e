package it.garsatix.radiodeejay.spice.requests;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.octo.android.robospice.request.SpiceRequest;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import it.garsatix.radiodeejay.models.adv.AdvInterstitial;
import it.garsatix.radiodeejay.utils.Utilities;

/**
 * Asks the ad server for the web interstitial. The "[RANDOM-NUMBER]" in the URL gets a fresh
 * number each time. When the server has no creative to show, the result is marked fake (never
 * null), so the screen goes on to its content. The URL is fetched as it is (OkHttp), since its
 * last part ("1...@Top") and query are not Retrofit paths.
 */
public class AdvInterstitialRequest extends SpiceRequest<AdvInterstitial> {

    private static final String RANDOM_NUMBER = "[RANDOM-NUMBER]";

    private String url;

    /**
     * @param url the interstitial URL, as named in full
     */
    public AdvInterstitialRequest(String url) {
        super(AdvInterstitial.class);
        this.url = url;
    }

    @Override
    public AdvInterstitial loadDataFromNetwork() throws Exception {
        // Every "[RANDOM-NUMBER]" in the URL gets the same single number generated for this call.
        Request request = new Request.Builder()
                .url(ServerUrl.reach(url.replace(RANDOM_NUMBER, Utilities.generateAdvRandomNumber())))
                .build();
        Response response = new OkHttpClient().newCall(request).execute();
        String body = response.body().string();
        // A non-2xx status fails the request instead of producing a fake interstitial.
        if (!response.isSuccessful()) {
            throw new Exception("Interstitial: HTTP " + response.code());
        }

        // A blank body, or one that parses to null, becomes an empty interstitial.
        AdvInterstitial interstitial = TextUtils.isEmpty(body.trim()) ? null : new Gson().fromJson(body, AdvInterstitial.class);
        if (interstitial == null) {
            interstitial = new AdvInterstitial();
        }
        // Without an image there is nothing to show, so the empty interstitial is always fake as
        // well.
        if (TextUtils.isEmpty(interstitial.imageURL)) {
            interstitial.isFake = true;
        }
        return interstitial;
    }
}
