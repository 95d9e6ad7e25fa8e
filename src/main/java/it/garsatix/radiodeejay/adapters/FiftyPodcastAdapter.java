/*
 * Binds ranked podcast entries from a Garsatix50PodcastResponse into numbered rows. setData copies
 * the response's items into a new list for AdvAdapter. getView leaves checkIsAdv-flagged entries
 * to the superclass. For REAL_AUDIO entries it shows the program title, an air date or the raw
 * audio title, the program image, the rank, and an option icon that posts an event on the bus.
 * Each optional view is hidden when its source is null or empty and made visible again otherwise,
 * so recycled rows don't carry stale visibility.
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
import it.garsatix.radiodeejay.bus.events.OptionGarsatixPodcastEvent;
import it.garsatix.radiodeejay.models.garsatix.Garsatix50PodcastItem;
import it.garsatix.radiodeejay.models.garsatix.responses.Garsatix50PodcastResponse;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.utils.DateUtilities;
import it.garsatix.radiodeejay.utils.Utilities;

import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter per i Garsatix Fifty Podcast
 */
public class FiftyPodcastAdapter extends AdvAdapter {

    public FiftyPodcastAdapter(Context context) {
        super(context, new ArrayList<Garsatix50PodcastItem>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View view = super.getView(position, convertView, parent);


        if (!checkIsAdv(list.get(position))) {
            final Garsatix50PodcastItem podcastItem = (Garsatix50PodcastItem) list.get(position);

            if (view == null) {
                holder = new ViewHolder();

                // Only REAL_AUDIO inflates an item_fifty_podcast row here; the binding switch
                // below likewise handles only REAL_AUDIO.
                switch (podcastItem.layoutType) {
                    case REAL_AUDIO:
                        view = inflater.inflate(R.layout.item_fifty_podcast, parent, false);
                        holder.title = (TextView) view.findViewById(R.id.song_title);
                        holder.artist = (TextView) view.findViewById(R.id.song_artist);
                        holder.image = (ImageView) view.findViewById(R.id.iv_song);
                        holder.options = (ImageView) view.findViewById(R.id.iv_options);
                        holder.songPlace = (TextView) view.findViewById(R.id.song_place);

                        view.setTag(holder);
                        break;
                    default:
                        holder = new ViewHolder();
                }
            } else {
                holder = (ViewHolder) view.getTag();
            }

            switch (podcastItem.layoutType) {
                case REAL_AUDIO:

                    //Mostro il titolo
                    if (podcastItem.audio.program == null)
                        holder.title.setVisibility(View.GONE);
                    else {
                        // The title line needs both a program and a non-empty program title, and
                        // is upper-cased in the default locale.
                        if (TextUtils.isEmpty(podcastItem.audio.program.title))
                            holder.title.setVisibility(View.GONE);
                        else {
                            holder.title.setVisibility(View.VISIBLE);
                            holder.title.setText(podcastItem.audio.program.title.toUpperCase());
                        }
                    }

                    //Mostro la data della puntata o, se non è una data, il titolo dell'audio
                    if (!TextUtils.isEmpty(podcastItem.audio.title)) {
                        holder.artist.setVisibility(View.VISIBLE);
                        // The audio title doubles as the air date when it parses as yyyyMMdd:
                        // eight digits become the lbl_puntata_del label plus the day written as dd
                        // MMMM yyyy, while any title that converts to null is shown verbatim.
                        final Date convertedDate = DateUtilities.convertStringToDate(podcastItem.audio.title, "yyyyMMdd");
                        if (convertedDate == null) {
                            holder.artist.setText(podcastItem.audio.title);
                        } else {
                            final String formattedDate = DateUtilities.convertDateToString(convertedDate, "dd MMMM yyyy");
                            holder.artist.setText(mContext.getResources().getString(R.string.lbl_puntata_del) + " " + formattedDate);
                        }
                    } else
                        holder.artist.setVisibility(View.GONE);

                    //Recupero l'immagine del programma
                    if (podcastItem.audio.program == null)
                        holder.image.setVisibility(View.INVISIBLE);
                    else {
                        // Without a program or its images the view is made INVISIBLE rather than
                        // GONE, so it keeps its space and the row layout does not shift.
                        if (podcastItem.audio.program.images == null)
                            holder.image.setVisibility(View.INVISIBLE);
                        else {
                            holder.image.setVisibility(View.VISIBLE);

                            // The URL comes from Utilities.getProgrammaImageForList; Picasso's
                            // into() replaces any earlier request for this recycled view.
                            GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getProgrammaImageForList(podcastItem.audio.program.images)).into(holder.image);
                        }
                    }

                    // Concatenating with an empty string hands setText text; a bare int would pick
                    // the resource-id overload of setText.
                    holder.songPlace.setText("" + podcastItem.position);
                    holder.options.setTag(position);
                    // The listener is rebuilt each bind and posts the podcastItem captured here,
                    // with the clicked view, so a recycled row reports its current entry.
                    holder.options.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = (int) v.getTag();
                            //Invio la richiesta dell'evento al bus
                            GarsatixBusProvider.getBus().post(OptionGarsatixPodcastEvent.newInstance(podcastItem, v));
                        }
                    });
                    break;
            }

        }

        return view;
    }

    //Trasformo la lista necessaria per l'adapter e la passo al metodo di AdvAdapter
    public void setData(Garsatix50PodcastResponse data) {
        // The response is used as a collection of items; new ArrayList copies its element
        // references into a list the adapter owns, so later changes to the response's list don't
        // change the adapter's data.
        super.setData(new ArrayList<Garsatix50PodcastItem>(data));
    }


    //Viewholder che contiene i vari campi
    class ViewHolder extends AdvAdapter.ViewHolderAdv {
        TextView title;
        TextView artist;
        TextView songPlace;
        ImageView image;
        ImageView options;
    }
}
