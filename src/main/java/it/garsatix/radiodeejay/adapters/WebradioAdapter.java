/*
 * Builds the rows for a single webradio screen and draws its header row, leaving every other row
 * to the parent adapter. Callers hand in the station and its detail response through
 * setWebradioData. Once both are present, composeContentList builds the list in this order: the
 * station header, a separator, the upcoming songs, a second separator, the recently played songs,
 * then the optional ad item. It then notifies the view. getItemViewType and getViewTypeCount add
 * one extra view type for the header, so recycling keeps it apart from the parent's rows. Play,
 * options and row clicks on the header go to the registered listeners or are posted on the event
 * bus.
 */
package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionEarOneSongEvent;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixWebradio;
import it.garsatix.radiodeejay.models.garsatix.WebradioSong;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixWebradioDetailResponse;
import it.garsatix.radiodeejay.models.earone.EarOneSong;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.picasso.transform.RoundedTransformation;
import it.garsatix.radiodeejay.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter utilizzato nella UI relativa alla webradio.
 */
public class WebradioAdapter extends RecentiAdapter {

    /**
     * Supplies the now-playing song for the header, plus the next and playlist lists that become
     * the song rows.
     */
    private GarsatixWebradioDetailResponse mGarsatixWebradioDetails;
    private GarsatixWebradio mGarsatixWebradio;
    protected EarOneSong mAdvRectangle;
    /**
     * Picks the play or pause icon on the header and is passed back unchanged to the play listener
     * on click.
     */
    protected boolean isPlaying = false;
    protected PlayButtonListener playListener;
    protected ClickOnSong clickOnSongListener;

    public interface PlayButtonListener {
        void onPlayButtonClick(boolean isPlaying);
    }

    public interface ClickOnSong {
        void clickOnSong(EarOneSong webradioSong);
    }

    public WebradioAdapter(Context context) {
        super(context);
    }

    /**
     * Both arguments must be non-null for the list to be rebuilt; with either one null, the
     * previous list and display stay as they were.
     */
    public void setWebradioData(GarsatixWebradio webradio, GarsatixWebradioDetailResponse details) {
        mGarsatixWebradio = webradio;
        mGarsatixWebradioDetails = details;
        composeContentList();
    }

    /**
     * The ad is read only when the list is rebuilt, so it appears after the next setWebradioData
     * or setIsPlaying call, not immediately.
     */
    public void setAdvRectangle(EarOneSong advRectangle) {
        mAdvRectangle = advRectangle;
    }

    /**
     * Rebuilds the whole list rather than just the header, so that notifyDataSetChanged redraws
     * the button with the new icon.
     */
    public void setIsPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
        composeContentList();
    }

    public void setPlayListener(PlayButtonListener listener) {
        playListener = listener;
    }

    public void setClickOnSongListener(ClickOnSong listener) {
        clickOnSongListener = listener;
    }

    private void composeContentList() {
        if (mGarsatixWebradioDetails != null && mGarsatixWebradio != null) {
            // A fresh list is built on each call, so repeated calls never duplicate rows.
            list = new ArrayList<>();
            list.add(mGarsatixWebradio);
            EarOneSong comingUpTitle = new EarOneSong();
            comingUpTitle.layoutType = LayoutType.SEPARATOR;
            comingUpTitle.title = mContext.getResources().getString(R.string.onair_brani_in_arrivo);
            list.add(comingUpTitle);
            // next and playlist must be non-null, because the conversion loop throws
            // NullPointerException on a null list.
            list.addAll(convertWebradioSongsToEarOneSongs(mGarsatixWebradioDetails.songsMap.next));

            EarOneSong recentiTitle = new EarOneSong();
            recentiTitle.layoutType = LayoutType.SEPARATOR;
            recentiTitle.title = mContext.getResources().getString(R.string.onair_appena_suonati);
            list.add(recentiTitle);
            list.addAll(convertWebradioSongsToEarOneSongs(mGarsatixWebradioDetails.songsMap.playlist));
            if (mAdvRectangle != null) {
                list.add(mAdvRectangle);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Converts each song in order into the item type the parent adapter already knows how to draw;
     * an empty input gives an empty list.
     */
    private static List<EarOneSong> convertWebradioSongsToEarOneSongs(List<WebradioSong> webradioList) {
        List<EarOneSong> earOneList = new ArrayList<>();
        for (WebradioSong song : webradioList) {
            earOneList.add(song.convertToEarOneSong());
        }
        return earOneList;
    }

    @Override
    public int getItemViewType(int position) {
        // The header gets the index just past the parent's types. If the parent reports 3 types
        // (0, 1, 2), the webradio item gets 3, which matches the count of 4 returned below.
        int result = super.getItemViewType(position);
        if (super.getItemViewType(position) == ITEM_TYPE_NOT_FOUND) { // Not my view type
            if (list.get(position) instanceof GarsatixWebradio) {
                result = super.getViewTypeCount();
            }
        }
        return result;
    }

    @Override
    public int getViewTypeCount() {
        // + 1 per il mio view type
        return super.getViewTypeCount() + 1;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The parent is asked first. For the header, the code below inflates only when no view
        // came back; otherwise it reuses the holder stored in the view's tag.
        View view = super.getView(position, convertView, parent);
        if (list.get(position) instanceof GarsatixWebradio) {
            final WebradioDetailHolder holder;
            if (view == null) {
                holder = new WebradioDetailHolder();
                view = inflater.inflate(R.layout.item_webradio_detail, parent, false);
                holder.title = (TextView) view.findViewById(R.id.song_on_air_title);
                holder.artist = (TextView) view.findViewById(R.id.song_on_air_artist);
                holder.iconSong = (ImageView) view.findViewById(R.id.iv_song_on_air);
                holder.background = (ImageView) view.findViewById(R.id.ivWebradioBG);
                holder.iconWebradio = (ImageView) view.findViewById(R.id.ivWebradioIcon);
                holder.play = (ImageView) view.findViewById(R.id.play_btn);
                holder.options = (ImageView) view.findViewById(R.id.iv_option_programma);
                view.setTag(holder);
            } else {
                holder = (WebradioDetailHolder) view.getTag();
            }

            // All header text and images come from the current details, not from the list item, so
            // songsMap.now and its title must be non-null here.
            holder.title.setText(mGarsatixWebradioDetails.songsMap.now.title.toUpperCase());
            holder.artist.setText(mGarsatixWebradioDetails.songsMap.now.artist);
            holder.background.setAlpha(0.3f);
            // The corner radius is half the big icon width; for example, 80 px gives 40, which
            // rounds the cover into a circle.
            int radius = mContext.getResources().getDimensionPixelSize(R.dimen.big_icon_width) / 2;

            // Without a cover for the current song, the station image takes its place, the
            // background is a generic drawable, and the small station icon is hidden.
            if (TextUtils.isEmpty(mGarsatixWebradioDetails.songsMap.now.coverUrl)) { // Fallback ai dati di radiodeejay...
                GarsatixPicassoProvider.getPicasso(mContext)
                        .load(Utilities.getProgrammaImageForList(mGarsatixWebradio.images))
                        .transform(new RoundedTransformation(radius, 10))
                        .fit()
                        .into(holder.iconSong);
                GarsatixPicassoProvider.getPicasso(mContext).load(R.drawable.sfondo_webradio_generico)
                        .fit()
                        .into(holder.background);
                holder.iconWebradio.setVisibility(View.INVISIBLE);
            } else {
                holder.iconWebradio.setVisibility(View.VISIBLE);
                GarsatixPicassoProvider.getPicasso(mContext).load(mGarsatixWebradioDetails.songsMap.now.coverUrl)
                        .transform(new RoundedTransformation(radius, 10))
                        .fit()
                        .into(holder.iconSong);
                GarsatixPicassoProvider.getPicasso(mContext).load(mGarsatixWebradioDetails.songsMap.now.coverUrl)
                        .fit()
                        .into(holder.background);
                GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getProgrammaImageForList(mGarsatixWebradio.images))
                        .into(holder.iconWebradio);
            }

            holder.play.setImageResource(isPlaying ? R.drawable.pause_dark : R.drawable.play_dark);
            holder.play.setTag(position);
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playListener != null) {
                        // Passes the current state, not the toggled one, so the listener decides
                        // whether to start or stop.
                        playListener.onPlayButtonClick(isPlaying);
                    }
                }
            });
            holder.options.setTag(position);
            holder.options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The anchor view travels with the event, so whoever handles it can place an
                    // options menu next to the button.
                    GarsatixBusProvider.getBus()
                            .post(OptionEarOneSongEvent.newInstance(mGarsatixWebradioDetails.songsMap.now.convertToEarOneSong(), v));
                }
            });
            // The whole header is clickable and reports the now-playing song, converted the same
            // way as the list rows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickOnSongListener != null) {
                        clickOnSongListener.clickOnSong(mGarsatixWebradioDetails.songsMap.now.convertToEarOneSong());
                    }
                }
            });
        }
        return view;
    }

    class BaseViewHolder {
    }

    class WebradioDetailHolder extends BaseViewHolder {
        TextView title;
        TextView artist;
        ImageView options;
        ImageView play;
        ImageView background;
        ImageView iconSong;
        ImageView iconWebradio;
        ImageView interact;
    }
}
