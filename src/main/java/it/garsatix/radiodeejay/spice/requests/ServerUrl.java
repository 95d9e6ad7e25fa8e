package it.garsatix.radiodeejay.spice.requests;

import it.garsatix.radiodeejay.Environment;

/**
 * How the requests reach a URL given in full: through {@link Environment#url(String)}.
 */
final class ServerUrl {

    private ServerUrl() {
    }

    /**
     * The URL to call for a URL given in full; without a trailing "/", since the Retrofit paths
     * that follow it start with one
     */
    static String reach(String fullUrl) {
        String url = Environment.url(fullUrl);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
