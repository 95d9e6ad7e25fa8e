/*
 * Shows the on-air screen as one list: the programme on air, a separator, the song playing now,
 * then the playlist given to setData with the song on air removed. The two responses, the playlist
 * and the playing flag are kept in fields. Every setter except setPlayListener rebuilds the list
 * through composeContentList, which then notifies the adapter. Two view types are added after the
 * superclass's for the programme and song rows, which getView builds itself; other rows come from
 * RecentiAdapter. Buttons in these rows post events on the app bus, call the play listener or open
 * the programme detail screen.
 */
package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.ProgramDetailActivity;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionEarOneSongEvent;
import it.garsatix.radiodeejay.bus.events.OptionInteractEvent;
import it.garsatix.radiodeejay.bus.events.OptionProgramEvent;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixOnAirProgramResponse;
import it.garsatix.radiodeejay.models.earone.EarOneNowResponse;
import it.garsatix.radiodeejay.models.earone.EarOneSong;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.utils.Utilities;
import it.synesthesia.handroix.utils.HdxUiUtility;

import java.util.ArrayList;
import java.util.List;

public class OnAirAdapter extends RecentiAdapter {




    class BaseViewHolder {

    }

    class OnAirProgrammeHolder extends BaseViewHolder{
        TextView title;
        TextView date;
        TextView speakers;
        ImageView image;
        ImageView options;
        ImageView play;
        ImageView interact;

    }

    class OnAirSongHolder extends BaseViewHolder{
        TextView title;
        TextView artist;
        ImageView image;
        ImageView options;
    }

    /**
     * Latest programme and song responses; either may be null, and a null one simply leaves its
     * rows out of the list.
     */
    protected GarsatixOnAirProgramResponse mGarsatixOnAirProgramResponse = null;
    protected EarOneNowResponse mEarOneNowResponse = null;
    /**
     * Playlist as last cleaned by composeContentList. The displayed list is always rebuilt from a
     * copy of it.
     */
    protected List mPlaylist = new ArrayList();
    protected PlayButtonListener playListener;

    /**
     * Programme image size, computed once in the constructor from the screen width.
     */
    protected int mProgrammaImageWidth;
    protected int mProgrammaImageHeight;
    /**
     * Chooses the play or pause icon and is passed to the listener on click. Only setIsPlaying
     * changes it, and that call redraws the list.
     */
    protected boolean isPlaying = false;


    public OnAirAdapter(Context ctx) {
        super(ctx);
        GarsatixPicassoProvider.getPicasso(mContext);

        mProgrammaImageWidth = HdxUiUtility.getScreenWidth(mContext) - mContext.getResources().getDimensionPixelSize(R.dimen.standardPadding) * 2;
        // Keeps the 800 by 418 proportion: a width of 1048 px gives 418 × 1048 / 800 = 547.58,
        // truncated to 547 px.
        mProgrammaImageHeight =(int) (418 * ((double)mProgrammaImageWidth / 800));
    }

    public void setEarOneNowResponse(EarOneNowResponse response) {
        mEarOneNowResponse = response;
        composeContentList();


    }

    public void setGarsatixOnAirProgramResponse(GarsatixOnAirProgramResponse response) {
        mGarsatixOnAirProgramResponse = response;
        composeContentList();

    }

    public void setIsPlaying(boolean isPlaying){

        this.isPlaying = isPlaying;
        composeContentList();


    }

    /**
     * No rebuild is needed, because the click handlers read this field at click time.
     */
    public void setPlayListener(PlayButtonListener playListener) {
        this.playListener = playListener;
    }

    // rimuove il primo brano audio della playlist se coincide con quello in onda
    private static List<EarOneSong> clearPlaylistStep(EarOneNowResponse eo, List<EarOneSong> playlist){

        // A response with no song on air (null result) removes nothing.
        if (playlist != null && playlist.size() >= 1 && eo != null && eo.result != null) {
            for (int i = 0; i < playlist.size(); i++){
                EarOneSong song = playlist.get(i);
                // Only the first REAL_AUDIO entry is compared, with case ignored. The break ends
                // the scan there whether or not it matched, so each step removes at most one
                // entry.
                if (song.layoutType.equals(LayoutType.REAL_AUDIO)){
                    if (eo.result.title.equalsIgnoreCase(song.title)){
                        playlist.remove(i);
                    }
                    break;
                }
            }

        }

        return playlist;
    }

    /**
     * Repeats the single step until the list stops shrinking, so several leading copies of the
     * song on air are all dropped. Each step is given a copy, so its result can be compared in
     * size with the list before it.
     */
    private static List<EarOneSong> clearPlaylist(EarOneNowResponse eo, List<EarOneSong> playlist){

        List<EarOneSong> lastPlaylist = clearPlaylistStep(eo, new ArrayList<>(playlist));

        // For [X, X, Y] with X on air: the first step gives [X, Y] (size 2 against 3), the second
        // gives [Y] (1 against 2), and the third gives [Y] again (1 against 1), which ends the
        // loop.
        while (lastPlaylist.size() != playlist.size()){
            playlist = new ArrayList<>(lastPlaylist);
            lastPlaylist = clearPlaylistStep(eo, new ArrayList<>(playlist));
        }

        return lastPlaylist;
    }


    private void composeContentList(){

        // controllo che il brano in onda non sia il primo della playlist
        if (mPlaylist != null && mPlaylist.size() > 0) {
            EarOneSong tmp = (EarOneSong) mPlaylist.get(0);

            if (mEarOneNowResponse != null && mEarOneNowResponse.result != null) {
                if (mEarOneNowResponse.result.title.equals(tmp.title)) {
                    mPlaylist.remove(0);
                }
            }
        }

        mPlaylist = clearPlaylist(mEarOneNowResponse, mPlaylist);

        // A copy is used so that the rows inserted below never enter mPlaylist.
        list = new ArrayList(mPlaylist);

        // Each insertion goes to index 0, so the rows end up in reverse order of insertion. With
        // both responses set and playlist [A, B], the list becomes [programme, separator, song on
        // air, A, B].
        if (mEarOneNowResponse != null){
            list.add(0, mEarOneNowResponse);
            EarOneSong separator = new EarOneSong();
            separator.layoutType = LayoutType.SEPARATOR;
            separator.title = mContext.getResources().getString(R.string.onair_brano_in_onda);
            list.add(0, separator);
        }

        if (mGarsatixOnAirProgramResponse != null){
            list.add(0, mGarsatixOnAirProgramResponse);
        }

        notifyDataSetChanged();
    }


    @Override
    public int getItemViewType(int position) {

        // Superclass types are kept. Only items the superclass does not recognise get one of the
        // two extra ids.
        int type = super.getItemViewType(position);

        if (super.getItemViewType(position) == ITEM_TYPE_NOT_FOUND) {
            if (list.get(position) instanceof GarsatixOnAirProgramResponse) {
                // super.getViewTypeCount() is the first id after the superclass's range, and + 1
                // is the second. This matches the count of + 2 returned by getViewTypeCount.
                type = super.getViewTypeCount();
            }else if (list.get(position) instanceof EarOneNowResponse){
                type = super.getViewTypeCount() + 1;
            }
        }

         return type;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // The superclass may already return a view; a new one is inflated below only when it
        // returns null.
        View view = super.getView(position, convertView, parent);

        // PROGRAMMA ON AIR
        if (list.get(position) instanceof GarsatixOnAirProgramResponse) {
            GarsatixOnAirProgramResponse item = (GarsatixOnAirProgramResponse)list.get(position);

            OnAirProgrammeHolder holder;

            if (view == null){

                holder = new OnAirProgrammeHolder();

                view = inflater.inflate(R.layout.item_on_air, parent, false);

                holder.title = (TextView) view.findViewById(R.id.programma_title);
                holder.date = (TextView) view.findViewById(R.id.programma_date);
                holder.speakers = (TextView) view.findViewById(R.id.programma_speaker);
                holder.image = (ImageView) view.findViewById(R.id.ivProgramma);
                holder.options = (ImageView) view.findViewById(R.id.iv_option_programma);
                holder.play = (ImageView) view.findViewById(R.id.play_btn);
                holder.interact = (ImageView) view.findViewById(R.id.interagisci);

                view.setTag(holder);
            }
            else
            {
                holder = (OnAirProgrammeHolder) view.getTag();
            }


            holder.title.setText(item.program.name.toUpperCase());


            // Built from two string resources placed around the start and end times, separated by
            // spaces.
            String date = mContext.getString(R.string.tab_programmi_dalle) + " " + item.time_start + " " +
                    mContext.getString(R.string.tab_programmi_alle) + " " + item.time_end;

            holder.date.setText(date);


            holder.speakers.setText(Utilities.serializeListOfSpeakers(item.speakers));

            // The image URL is stored as the view tag alongside the Picasso load.
            holder.image.setTag(Utilities.getProgrammaImageForOnAir(item.program.images));

            GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getProgrammaImageForOnAir(item.program.images)).
                    resize(mProgrammaImageWidth, mProgrammaImageHeight).
                    centerCrop().
                    into(holder.image);

            // Shows the pause icon while playing and the play icon otherwise.
            holder.play.setImageResource((isPlaying) ? R.drawable.pause_dark : R.drawable.play_dark);

            holder.play.setTag(position);
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the state at click time. The adapter does not toggle isPlaying
                    // itself; the icon changes only after setIsPlaying is called.
                    if (playListener != null)
                        playListener.onPlayButtonClick(isPlaying);
                }
            });

            holder.options.setTag(position);
            holder.options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    // Posts the current programme response field, not the item bound at inflate
                    // time, together with the clicked view.
                    OptionProgramEvent event = OptionProgramEvent.newInstance(mGarsatixOnAirProgramResponse, v);
                    GarsatixBusProvider.getBus().post(event);
                }
            });

            holder.interact.setTag(position);
            holder.interact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    OptionInteractEvent event = OptionInteractEvent.newInstance();
                    GarsatixBusProvider.getBus().post(event);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (mGarsatixOnAirProgramResponse != null){

                        Intent programma = new Intent(mContext, ProgramDetailActivity.class);

                        // The detail screen always receives the ONAIR sender. The programme extra
                        // is added only when the response carries a program.
                        if (mGarsatixOnAirProgramResponse.program != null){
                            programma.putExtra("onair_program", mGarsatixOnAirProgramResponse);
                        }

                        programma.putExtra("program_Sender", ProgramDetailActivity.SENDER.ONAIR);
                        mContext.startActivity(programma);
                    }

                }
            });
        }

        // BRANO
        if (list.get(position) instanceof EarOneNowResponse) {
            EarOneNowResponse item = (EarOneNowResponse) list.get(position);

            OnAirSongHolder holder = null;

            if (view == null) {

                holder = new OnAirSongHolder();
                view = inflater.inflate(R.layout.item_canzone_on_air, parent, false);

                holder.title = (TextView) view.findViewById(R.id.song_on_air_title);
                holder.artist = (TextView) view.findViewById(R.id.song_on_air_artist);
                holder.image = (ImageView) view.findViewById(R.id.iv_song_on_air);
                holder.options = (ImageView) view.findViewById(R.id.iv_options);

                view.setTag(holder);
            }
            else{
                holder = (OnAirSongHolder) view.getTag();
            }


            // With no song on air, an empty song is bound so the setters below still have an
            // object to read, and the row is hidden.
            final EarOneSong song = (item.result == null) ? EarOneSong.newInstance() : item.result;

            view.setVisibility((item.result == null) ? View.GONE : View.VISIBLE);

            holder.title.setText((TextUtils.isEmpty(song.title)) ? "" : song.title.toUpperCase());
            holder.artist.setText(song.artist);


            holder.image.setTag(song.getSmallCoverUrl());

           // With no small cover, a lookup key built from the title and artist is stored as the
           // cover URL. The request handler's transform then runs on a separate thread, and only a
           // non-null result replaces the stored URL.
           if (TextUtils.isEmpty(song.getSmallCoverUrl())){

                final String urlForCheck = "itunes:##SEPARATOR##" + song.title + "##SEPARATOR##" + song.artist;
                song.setCoverUrl(urlForCheck);

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Uri artworkUri = GarsatixPicassoProvider.getItunesRequestHandler().getTransformedUri(urlForCheck);
                        if (artworkUri != null){
                            song.setCoverUrl(artworkUri.toString());
                        }
                    }
                }).start();
           }

            // The image is loaded from whatever cover URL the song holds at this moment, with the
            // placeholder drawable shown while loading.
            GarsatixPicassoProvider.getPicasso(mContext).load(song.getCoverUrl()).placeholder(R.drawable.placeholder).
                                                     into(holder.image);

            holder.options.setTag(position);
            holder.options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    // Uses the song in the current response field at click time.
                    OptionEarOneSongEvent event = OptionEarOneSongEvent.newInstance(mEarOneNowResponse.result, v);
                    GarsatixBusProvider.getBus().post(event);
                }
            });
        }

        return view;

    }

    @Override
    public int getViewTypeCount() {
        // Reserves the two extra ids handed out in getItemViewType.
        return super.getViewTypeCount() + 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // The song row is always enabled; every other row is left to the superclass.
        if (list.get(position) instanceof EarOneNowResponse) {
            return true;
        }
        return super.isEnabled(position);
    }


    /**
     * Incoming data is kept as the playlist and the list is rebuilt around it; this list itself
     * loses its first entry when that is the song on air.
     */
    @Override
    public void setData(List list) {

        mPlaylist = list;
        composeContentList();
    }


    /**
     * Implemented by the owner of the adapter to act on the play button; it receives the playing
     * state the button showed when it was clicked.
     */
    public interface PlayButtonListener {
        public void onPlayButtonClick(boolean isPlaying);
    }
}
