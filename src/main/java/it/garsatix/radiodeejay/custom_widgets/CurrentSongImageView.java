/*
 * An ImageView that, once given a radio metadata URL, runs a single playlist request through
 * WebradioDetailsPlaylistProvider and receives the result in onRequestSuccess. It then shows the
 * current song's cover with Picasso. If that cover URL is empty, it builds an iTunes lookup key
 * and resolves it to an image URI on a background thread. It then posts the image load back to the
 * main looper. setSpiceManager must be called before loadRadioArtwork, because the manager is
 * handed to the provider when the provider is created.
 */
package it.garsatix.radiodeejay.custom_widgets;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.octo.android.robospice.SpiceManager;

import it.garsatix.radiodeejay.models.garsatix.WebradioSong;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixWebradioDetailResponse;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.requests.WebradioDetailsPlaylistProvider;

public class CurrentSongImageView extends ImageView implements WebradioDetailsPlaylistProvider.WebradioDetailsPlaylistProviderListener {

    /**
     * Holds this view so the anonymous Runnable in onRequestSuccess can pass the view to into();
     * inside that Runnable, `this` refers to the Runnable.
     */
    protected CurrentSongImageView instance;
    protected Context context;
    protected String radioMetadataUrl;

    protected WebradioDetailsPlaylistProvider webradioDetailsPlaylistProvider;

    protected SpiceManager spiceManager;

    public CurrentSongImageView(Context context) {
        super(context);
        this.context = context;
        this.instance = this;
    }

    public CurrentSongImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.instance = this;
    }

    public CurrentSongImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.instance = this;
    }

    public void loadRadioArtwork(String radio_metadata_url) {
        // Only the first call starts a request; later calls, even with a different URL, are
        // ignored because the provider is already set.
        if(this.webradioDetailsPlaylistProvider==null) {

            this.radioMetadataUrl = radio_metadata_url;

            this.webradioDetailsPlaylistProvider = new WebradioDetailsPlaylistProvider(this.context, this, this.spiceManager, true);
            this.webradioDetailsPlaylistProvider.setMetadataUrl(this.radioMetadataUrl);
            // The request id comes from the URL's hash, so the same URL always gives the same id.
            this.webradioDetailsPlaylistProvider.setRequestId(this.radioMetadataUrl.hashCode());
            this.webradioDetailsPlaylistProvider.execute();

        }
    }

    @Override
    public void onRequestSuccess(GarsatixWebradioDetailResponse garsatixWebradioDetailResponse) {

        // A response is used only when its id occurs as a substring of the stored metadata URL;
        // any other response is dropped.
        if(garsatixWebradioDetailResponse!=null && this.radioMetadataUrl.contains(garsatixWebradioDetailResponse.id)) {

            WebradioSong currentWebradioSong = garsatixWebradioDetailResponse.songsMap.now;

            if(!TextUtils.isEmpty(currentWebradioSong.coverUrl)) {
                GarsatixPicassoProvider.getPicasso(this.context).load(currentWebradioSong.coverUrl).into(this);
            }else{ // no coverurl, get it from iTunes

                final String iTunesUrl = "itunes:##SEPARATOR##"+currentWebradioSong.title+"##SEPARATOR##"+currentWebradioSong.artist;
                currentWebradioSong.coverUrl = iTunesUrl;

                // The lookup key is resolved on a new thread, and the image load is posted back to
                // the main looper, where the view can be updated.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        final Uri webradioCurrentSongItunesArtworkUriObject = GarsatixPicassoProvider.getItunesRequestHandler().getTransformedUri(iTunesUrl);


                        // A null URI leaves the view's current image unchanged.
                        if(webradioCurrentSongItunesArtworkUriObject !=null) {

                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    GarsatixPicassoProvider.getPicasso(context).load(
                                            webradioCurrentSongItunesArtworkUriObject
                                    ).into(instance);
                                }
                            });
                        }

                    }
                }).start();

            }

        }
    }

    public void setSpiceManager(SpiceManager spice_manager) {
        this.spiceManager = spice_manager;
    }
}
