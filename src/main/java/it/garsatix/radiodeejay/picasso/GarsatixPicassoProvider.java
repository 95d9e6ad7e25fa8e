package it.garsatix.radiodeejay.picasso;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.models.itunes.ItunesResponse;
import it.garsatix.radiodeejay.spice.retrofit.ItunesApiInterface;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import retrofit.RestAdapter;

/**
 * The one Picasso instance of the app. Besides the usual sources it loads "itunes:" addresses,
 * the cover of a song looked up on iTunes.
 */
public class GarsatixPicassoProvider {

    /**
     * One handler for Picasso and direct callers; it holds only constants, so sharing it keeps no
     * state.
     */
    private static final ItunesRequestHandler sItunesRequestHandler = new ItunesRequestHandler();
    private static Picasso sPicasso;

    /**
     * Built on the first call with the application context, whatever context is passed.
     */
    public static synchronized Picasso getPicasso(Context context) {
        if (sPicasso == null) {
            // The application context keeps the static instance from holding on to an activity.
            sPicasso = new Picasso.Builder(context.getApplicationContext())
                    .addRequestHandler(sItunesRequestHandler)
                    .build();
        }
        return sPicasso;
    }

    /**
     * The handler of "itunes:" addresses, also usable without Picasso to resolve the cover address.
     */
    public static ItunesRequestHandler getItunesRequestHandler() {
        return sItunesRequestHandler;
    }

    /**
     * Loads "itunes:ID##SEPARATOR##TITLE##SEPARATOR##ARTIST" addresses: the track is looked up by
     * id, or searched by title and artist when the id is empty, and its cover is downloaded.
     */
    public static class ItunesRequestHandler extends RequestHandler {

        public static final String SCHEME = "itunes";
        public static final String SEPARATOR = "##SEPARATOR##";

        /**
         * Blocking: asks iTunes for the track, so it must run off the main thread.
         *
         * @param itunesUri an "itunes:" address
         * @return the cover address, or null when no track or cover was found or iTunes failed
         */
        public Uri getTransformedUri(String itunesUri) {
            try {
                // Skips "itunes:" (scheme plus colon). Limit -1 keeps empty trailing parts, so
                // "itunes:##SEPARATOR##T##SEPARATOR##" gives "", "T" and "". Fewer than three
                // parts throws, which ends in null.
                String[] parts = itunesUri.substring(SCHEME.length() + 1).split(SEPARATOR, -1);
                String id = parts[0];
                String title = parts[1];
                String artist = parts[2];

                ItunesApiInterface itunes = new RestAdapter.Builder()
                        .setEndpoint(Environment.itunesApi())
                        .build()
                        .create(ItunesApiInterface.class);

                ItunesResponse response;
                // A track without id is written by the callers as "" or "null".
                if (TextUtils.isEmpty(id) || id.equals("null")) {
                    // The search text is title and artist joined by a space.
                    response = itunes.search("it", "song", "1", "music", title + " " + artist);
                } else {
                    response = itunes.lookUp(id);
                }

                // Only the first result counts; a result without a cover gives null, the same as
                // no result.
                if (response != null && response.results != null && response.results.size() > 0
                        && !TextUtils.isEmpty(response.results.get(0).artworkUrl100)) {
                    return Uri.parse(response.results.get(0).artworkUrl100);
                }
            } catch (RuntimeException e) {
                // Network and parsing errors of Retrofit: no cover.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public boolean canHandleRequest(Request data) {
            // Only "itunes:" addresses; other schemes are left to Picasso's own handlers.
            return SCHEME.equals(data.uri.getScheme());
        }

        @Override
        public Result load(Request request, int networkPolicy) throws IOException {
            // Picasso calls load off the main thread, where the blocking lookup is allowed.
            Uri cover = getTransformedUri(request.uri.toString());
            if (cover == null) {
                // Throwing makes Picasso treat the load as failed.
                throw new IOException("No iTunes cover for " + request.uri);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(cover.toString()).openConnection();
            int responseCode = connection.getResponseCode();
            // Any status of 300 or more counts as failure; the connection is closed before
            // throwing.
            if (responseCode >= 300) {
                connection.disconnect();
                throw new IOException("Cover not loaded: HTTP " + responseCode);
            }
            // Picasso reads the stream; the image is reported as coming from the network.
            return new Result(connection.getInputStream(), Picasso.LoadedFrom.NETWORK);
        }
    }
}
