package it.garsatix.radiodeejay.utils;

import android.os.Handler;
import android.os.Looper;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Runs the same spice request, under the same cache key and listener, every period while
 * started; once() runs it a single time without touching the schedule.
 */
public class RepeatingHandler<T> {

    /**
     * Ticks run on the main thread, whatever thread calls start().
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final SpiceManager mSpiceManager;
    private final SpiceRequest<T> mRequest;
    private final Object mCacheKey;
    private final RequestListener<T> mListener;
    private final long mPeriod;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            once();
            // The next tick is posted once the request has been sent, not answered. The period
            // counts from send to send, so a slow request can still be running when the next one
            // starts.
            mHandler.postDelayed(this, mPeriod);
        }
    };

    public RepeatingHandler(SpiceManager spiceManager, SpiceRequest<T> request, Object cacheKey, RequestListener<T> listener, long period) {
        mSpiceManager = spiceManager;
        mRequest = request;
        mCacheKey = cacheKey;
        mListener = listener;
        mPeriod = period;
    }

    /**
     * Runs the request now and then every period until stop(). Starting again restarts the
     * schedule instead of adding a second one.
     */
    public void start() {
        mHandler.removeCallbacks(mTick);
        // The tick is posted rather than run here, so the first request goes out on the next pass
        // of the main loop.
        mHandler.post(mTick);
    }

    public void stop() {
        // A request already sent is not cancelled, and its listener is still called.
        mHandler.removeCallbacks(mTick);
    }

    /**
     * Runs the request once, now. The result is never taken from the cache.
     */
    public void once() {
        // ALWAYS_EXPIRED makes every run fetch anew instead of reusing the cached result.
        mSpiceManager.execute(mRequest, mCacheKey, DurationInMillis.ALWAYS_EXPIRED, mListener);
    }
}
