/*
 * Looks up the advertising id on a new thread, since the Play services call blocks, then posts the
 * result through a Handler bound to the main looper, so the listener runs on the main thread.
 */
package it.garsatix.radiodeejay.services.GoogleAdId;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id off the main thread and hands it to the listener on the main
 * thread (empty when Play services cannot give it).
 */
public class GoogleAdIdTask {

    private GoogleAdIdListener mListener;

    public interface GoogleAdIdListener {
        void onReceive(String adId);
    }

    public void setListener(GoogleAdIdListener listener) {
        mListener = listener;
    }

    public void getGoogleAdId(final Context appContext) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts empty, so a failed lookup still delivers "" to the listener.
                String id = "";
                try {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied to a final local because the inner runnable cannot capture id, which the
                // try block reassigns.
                final String adId = id;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read only at delivery, so one set after the call but
                        // before the post runs still gets the id.
                        if (mListener != null) {
                            mListener.onReceive(adId);
                        }
                    }
                });
            }
        }).start();
    }
}
