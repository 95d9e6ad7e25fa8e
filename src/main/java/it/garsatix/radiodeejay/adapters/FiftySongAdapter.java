/*
 * Binds chart tracks from a GarsatixChartResponse into rows showing the name, performers, cover
 * art, chart position and a movement arrow. setData copies the response's tracks into a new list
 * for AdvAdapter. getView leaves checkIsAdv-flagged entries to the superclass and binds REAL_AUDIO
 * tracks. Cover art is requested through Picasso with an itunes: pseudo-URI. Alongside that
 * request, a background thread asks the iTunes request handler to resolve the same URI and stores
 * the result on the track as coverUrl. The option icon posts an OptionGarsatixTrackEvent on the
 * bus.
 */
package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixTrackEvent;
import it.garsatix.radiodeejay.models.garsatix.GarsatixTrack;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixChartResponse;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;

import java.util.ArrayList;

/**
 * Adapter per il Garsatix Fifty Song
 */
public class FiftySongAdapter extends AdvAdapter {


    public FiftySongAdapter(Context context) {
        super(context, new ArrayList<GarsatixTrack>());
        mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View view = super.getView(position, convertView, parent);


        if (!checkIsAdv(list.get(position))) {
            final GarsatixTrack garsatixTrack = (GarsatixTrack) list.get(position);

            if (view == null) {
                holder = new ViewHolder();

                // Only REAL_AUDIO inflates an item_fifty_song row; the binding switch below
                // likewise handles only REAL_AUDIO.
                switch (garsatixTrack.layoutType) {
                    case REAL_AUDIO:
                        view = inflater.inflate(R.layout.item_fifty_song, parent, false);
                        holder.title = (TextView) view.findViewById(R.id.song_title);
                        holder.artist = (TextView) view.findViewById(R.id.song_artist);
                        holder.image = (ImageView) view.findViewById(R.id.iv_song);
                        holder.options = (ImageView) view.findViewById(R.id.iv_options);
                        holder.songPlace = (TextView) view.findViewById(R.id.song_place);
                        holder.songPreviousPosition = (ImageView) view.findViewById(R.id.song_previous_position);

                        view.setTag(holder);
                        break;
                    default:
                        holder = new ViewHolder();
                }
            } else {
                holder = (ViewHolder) view.getTag();
            }

            switch (garsatixTrack.layoutType) {
                case REAL_AUDIO:

                    // An empty or null name hides the title, which is otherwise shown upper-cased
                    // and made visible again for recycled rows.
                    if (TextUtils.isEmpty(garsatixTrack.name))
                        holder.title.setVisibility(View.GONE);
                    else {
                        holder.title.setVisibility(View.VISIBLE);
                        holder.title.setText(garsatixTrack.name.toUpperCase());
                    }

                    //Il nome del/i personaggi
                    final String artistsName = garsatixTrack.getPersonasAsString();
                    // An empty or null performers string hides the line; the same string is reused
                    // inside the cover URI below.
                    if (!TextUtils.isEmpty(artistsName)) {
                        holder.artist.setVisibility(View.VISIBLE);
                        holder.artist.setText(artistsName);
                    } else
                        holder.artist.setVisibility(View.GONE);

                    //Uso la copertina dell'traccia presa da itunes
                    final String itunesUri = "itunes:" + garsatixTrack.trackItunesId + "##SEPARATOR##" + garsatixTrack.name + "##SEPARATOR##" + artistsName;
                    // The pseudo-URI joins the iTunes id, track name and performers with the
                    // ##SEPARATOR## marker; it is both the Picasso load key and the input to
                    // getTransformedUri, so both must accept this format.
                    holder.image.setTag(itunesUri);

                    //Ottengo l'uri della copertina in un thread e lo salvo nella traccia
                    new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on a new thread started for each bind, so the lookup
                                    // stays off the UI thread; coverUrl changes only when a
                                    // non-null Uri comes back, otherwise it keeps its earlier
                                    // value.
                                    Uri uri = GarsatixPicassoProvider.getItunesRequestHandler().getTransformedUri(itunesUri);
                                    if(uri != null)
                                        garsatixTrack.coverUrl = uri.toString();
                                }
                            }).start() ;

                    // placeholder shows until the artwork resolves; into() replaces any earlier
                    // request for this recycled ImageView.
                    GarsatixPicassoProvider.getPicasso(mContext).load(itunesUri).placeholder(R.drawable.placeholder).into(holder.image);

                    holder.songPlace.setText(garsatixTrack.position.toString());
                    // A larger number means a lower place: previous 3 and now 5 shows
                    // position_down, previous 5 and now 3 shows position_up, equal values show
                    // position_same.
                    if(garsatixTrack.position > garsatixTrack.getPreviousPosition())
                        GarsatixPicassoProvider.getPicasso(mContext).load(R.drawable.position_down).into(holder.songPreviousPosition);
                    else if(garsatixTrack.position < garsatixTrack.getPreviousPosition())
                        GarsatixPicassoProvider.getPicasso(mContext).load(R.drawable.position_up).into(holder.songPreviousPosition);
                    else
                        GarsatixPicassoProvider.getPicasso(mContext).load(R.drawable.position_same).into(holder.songPreviousPosition);

                    holder.options.setTag(position);


                    holder.options.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag position is not used; the event sends the garsatixTrack
                            // captured for this bind.
                            int pos = (int) v.getTag();
                            //Invio la richiesta dell'evento al bus
                            GarsatixBusProvider.getBus().post(OptionGarsatixTrackEvent.newInstance(garsatixTrack, v));
                        }

                    });
                    break;
            }

        }

        return view;
    }


    //Trasformo la lista necessaria per l'adapter e la passo al metodo di AdvAdapter
    public void setData(GarsatixChartResponse data) {
        // Only data.tracks reaches the adapter, copied into a new ArrayList, so the response
        // object itself is not kept.
        super.setData(new ArrayList<GarsatixTrack>(data.tracks));
    }


    //Viewholder che contiene i vari campi
    class ViewHolder extends AdvAdapter.ViewHolderAdv {
        TextView title;
        TextView artist;
        TextView songPlace;
        ImageView image;
        ImageView options;
        ImageView songPreviousPosition;
    }
}
