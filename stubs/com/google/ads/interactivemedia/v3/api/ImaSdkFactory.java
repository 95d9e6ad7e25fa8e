/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.ImaSdkFactory of the old Google IMA SDK (3.x
 * before 3.19, the one the app's com/google/ads/interactivemedia sources were built on),
 * which no registry serves (Maven Central has only 3.22.0 and later, whose API differs). The SDK is
 * not rebuilt: its AdsLoader fetches nothing and answers every request with "no ad", so the app's
 * preroll path moves on to the content.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.ads.interactivemedia.v3.impl.AdDisplayContainerImpl;
import com.google.ads.interactivemedia.v3.impl.AdsRequestImpl;
import com.google.ads.interactivemedia.v3.impl.CompanionSlot;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the SDK's objects.
 */
public class ImaSdkFactory {

    private static ImaSdkFactory sInstance;

    private ImaSdkFactory() {
    }

    public static synchronized ImaSdkFactory getInstance() {
        if (sInstance == null) {
            sInstance = new ImaSdkFactory();
        }
        return sInstance;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }

    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings) {
        // The real SDK's loader fetches the ad tag; this one fetches nothing and answers every
        // request with a VAST_EMPTY_RESPONSE error.
        return new NoAdsLoader(context);
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainerImpl();
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequestImpl();
    }

    public CompanionAdSlot createCompanionAdSlot() {
        return new CompanionSlot();
    }

    /**
     * Answers every request, on the main thread after requestAds() returns as the SDK does, with
     * an AdError of code VAST_EMPTY_RESPONSE: there is never an ad.
     */
    private static class NoAdsLoader implements AdsLoader {

        private final Handler mHandler;
        private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();

        NoAdsLoader(Context context) {
            mHandler = new Handler(context.getMainLooper());
        }

        @Override
        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            mErrorListeners.add(listener);
        }

        /**
         * Kept for the interface: this loader never loads an AdsManager.
         */
        @Override
        public void addAdsLoadedListener(AdsLoadedListener listener) {
        }

        @Override
        public void requestAds(final AdsRequest request) {
            Log.i("IMASDK", "No ad for " + request.getAdTagUrl() + " (stand-in SDK)");
            final AdError error = new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_EMPTY_RESPONSE,
                    "No ad (stand-in IMA SDK)");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    AdErrorEvent event = new AdErrorEvent() {
                        @Override
                        public AdError getError() {
                            return error;
                        }

                        @Override
                        public Object getUserRequestContext() {
                            return null;
                        }
                    };
                    for (AdErrorEvent.AdErrorListener listener : new ArrayList<AdErrorEvent.AdErrorListener>(mErrorListeners)) {
                        listener.onAdError(event);
                    }
                }
            });
        }
    }
}
