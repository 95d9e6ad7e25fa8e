/*
 * Runs RoboSpice requests without a cache and swaps in a network check that skips permission
 * checks and counts the network as available whenever the system reports an active network.
 */
package it.garsatix.radiodeejay.spice.services;

import android.content.Context;
import android.net.ConnectivityManager;

import com.octo.android.robospice.networkstate.NetworkStateChecker;

public class LocalSpiceService extends com.octo.android.robospice.UncachedSpiceService {
    @Override
    protected NetworkStateChecker getNetworkStateChecker() {
        return new NetworkStateChecker() {
            // Left empty, so no network-state permission is verified before requests run.
            public void checkPermissions(Context context) {
            }

            // Only whether active network info exists is tested; its connection state is not read.
            public boolean isNetworkAvailable(Context context) {
                if (((ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo() != null)
                    return true;

                return false;
            }
        };
    }
}
