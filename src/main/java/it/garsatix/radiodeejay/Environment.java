package it.garsatix.radiodeejay;

/**
 * Where the app's servers are. Every base URL comes from one setting, {@link #server}: the
 * system property {@code garsatix.server} (scheme://host:port), or {@link #setServer(String)}.
 */
public class Environment {

    /**
     * Index at which the big-rectangle ad row is put into a program's playlist
     */
    public static final int API_ADV_DETTAGLIO_PROGRAMMA_BR_POSITION = 3;

    /**
     * Used when the system property garsatix.server is not set.
     */
    private static String server = System.getProperty("garsatix.server", "http://127.0.0.1:8080");

    /**
     * Points every base URL at another server
     *
     * @param url scheme://host:port
     */
    public static void setServer(String url) {
        // Base URLs are built on each call, so this changes every later request; a value already
        // returned keeps the old server.
        server = url;
    }

    /**
     * The station's JSON API (GarsatixApiInterface)
     */
    public static String garsatixApi() {
        return server + "/api";
    }

    /**
     * Feeds, comments and generic JSON (JsonApiInterface, XmlApiInterface)
     */
    public static String jsonApi() {
        return server + "/json";
    }

    /**
     * Now playing and playlists (EarOneApiInterface)
     */
    public static String earOneApi() {
        return server + "/earone";
    }

    /**
     * Lyrics (SingRingApiInterface)
     */
    public static String singRingApi() {
        return server + "/singring";
    }

    /**
     * iTunes search and lookup (ItunesApiInterface)
     */
    public static String itunesApi() {
        return server + "/itunes";
    }

    /**
     * Remote configuration (RemoteConfigInterface)
     */
    public static String remoteConfig() {
        return server + "/config";
    }

    /**
     * Updates (RemoteUpdateInterface)
     */
    public static String remoteUpdate() {
        return server + "/update";
    }

    /**
     * Podcast tracker (PodcastTrackerInterface)
     */
    public static String podcastTracker() {
        return server + "/tracker";
    }

    /**
     * Krux (KruxRestInterface)
     */
    public static String krux() {
        return server + "/krux";
    }

    /**
     * A URL named in full in the code (chat upload, ad server, ...), reached through the same setting:
     * scheme://host/path becomes server/host/path; a URL already on the server (as the server's own
     * answers give them) stays as it is.
     *
     * @param fullUrl the URL
     */
    public static String url(String fullUrl) {
        // Testing server + "/" rather than server alone keeps a URL whose port only begins with
        // the server's, such as :80800 against :8080, from passing unchanged.
        if (fullUrl.equals(server) || fullUrl.startsWith(server + "/")) {
            return fullUrl;
        }
        // Only the part after the first "://" is kept, so path and query pass through as they are.
        return server + "/" + fullUrl.substring(fullUrl.indexOf("://") + 3);
    }
}
