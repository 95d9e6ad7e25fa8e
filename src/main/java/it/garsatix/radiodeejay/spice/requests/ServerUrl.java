package it.garsatix.radiodeejay.spice.requests;

import it.garsatix.radiodeejay.Environment;

/**
 * How the requests reach a URL given in full: a URL already on the server of {@link Environment}
 * (as the server's own answers give them) is used as it is, any other goes through
 * {@link Environment#url(String)}.
 */
final class ServerUrl {

    private ServerUrl() {
    }

    /**
     * The URL to call for a URL given in full; without a trailing "/", since the Retrofit paths
     * that follow it start with one
     */
    static String reach(String fullUrl) {
        String api = Environment.garsatixApi();
        String server = api.substring(0, api.indexOf('/', api.indexOf("://") + 3));
        String url = (fullUrl.equals(server) || fullUrl.startsWith(server + "/")) ? fullUrl : Environment.url(fullUrl);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
