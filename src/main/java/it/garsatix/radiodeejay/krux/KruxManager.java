package it.garsatix.radiodeejay.krux;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import it.garsatix.radiodeejay.krux.model.KruxConfig;
import it.garsatix.radiodeejay.krux.model.KruxResponse;

import retrofit.RestAdapter;

/**
 * Maps a web page address to its Krux section path through the referrer mapping service of the
 * config; the listener gets the original address when the service does not answer.
 */
public class KruxManager {

    private final Context mContext;
    private final KruxConfig mConfig;
    private KruxUrlListener mListener;

    public interface KruxUrlListener {
        void onKruxUrlReady(String url);
    }

    public KruxManager(Context context, KruxConfig config) {
        mContext = context;
        mConfig = config;
    }

    public void setListener(KruxUrlListener listener) {
        mListener = listener;
    }

    /**
     * Asks the mapping service in the background; the listener is called on the main thread
     */
    public void getKruxUrl(final String pageUrl) {
        // Bound to the main looper, so getKruxUrl may be called from any thread and the listener
        // still runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each call gets its own thread, so answers to overlapping calls may arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String mapped = pageUrl;
                try {
                    String mappingUrl = mConfig.getMappingUrl();
                    int slash = mappingUrl.lastIndexOf('/');
                    KruxResponse response = new RestAdapter.Builder().setEndpoint(mappingUrl.substring(0, slash)).build()
                            .create(KruxRestInterface.class).getKruxUrl(mappingUrl.substring(slash + 1), pageUrl);
                    if (response != null && response.url != null) {
                        mapped = response.url;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String url = mapped;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read when the answer is posted, so a listener set or cleared in the
                        // meantime is the one used.
                        if (mListener != null) {
                            mListener.onKruxUrlReady(url);
                        }
                    }
                });
            }
        }).start();
    }
}
