package it.garsatix.radiodeejay.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Otto bus whose events always reach the subscribers on the main thread, so the player and the
 * pollers can post from background threads.
 */
public class MainThreadBus extends Bus {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MainThreadBus() {
        // ANY, because post checks the thread itself; the MAIN enforcer would throw on posts from
        // workers.
        super(ThreadEnforcer.ANY);
    }

    /**
     * Delivers at once when called on the main thread; from any other thread the event is handed
     * to the main looper and delivered there.
     */
    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            // The event arrives after the main thread's current work. Posts from one thread keep
            // their order.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainThreadBus.super.post(event);
                }
            });
        }
    }
}
