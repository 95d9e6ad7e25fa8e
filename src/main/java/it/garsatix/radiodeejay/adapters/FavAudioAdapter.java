/*
 * Builds list rows for saved audio entries in two variants, a saved podcast and a reloaded
 * episode, both on the same row layout. getView lets AdvAdapter produce the row first. Entries
 * flagged by checkIsAdv are returned as it gave them. For any other entry, a null result means a
 * new row is inflated and its subviews are cached in a ViewHolder tag. When built with the
 * listener flag, the adapter registers with the GarsatixApplication singleton, shows a per-row
 * download state icon, and redraws the whole list on each download callback. Tapping a row's
 * option icon posts an event on the shared bus.
 */
package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixFavAudioEvent;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.utils.DateUtilities;
import it.synesthesia.handroix.uiUtils.HdxImageCircleTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter per la lista di "PodcastAudio"
 */
public class FavAudioAdapter extends AdvAdapter implements GarsatixApplication.BackgroudDownloadListener {

    //Se questo adapter sarà abilitato a mostrare le icone e lo stato del download
    public boolean hasDownloadListener = false;

    /**
     * Leaves hasDownloadListener false, so every row hides its download icon and no download
     * callbacks are registered.
     */
    public FavAudioAdapter(Context context) {
        super(context, new ArrayList<FavAudio>());
        mContext = context;
    }

    //Il costruttore può registrare l'adapter come "ascoltatore" dei download in background
    public FavAudioAdapter(Context context, boolean addBackgroudDownloadListener) {
        super(context, new ArrayList<FavAudio>());

        // The flag is read on every bind and decides whether the download icon appears in one of
        // three states or is hidden.
        hasDownloadListener = addBackgroudDownloadListener;

        // From here on the application singleton can call onDownloadServiceToggled and
        // onNewDownloadSuccess on this adapter; with false nothing is registered.
        if (addBackgroudDownloadListener)
            GarsatixApplication.getInstance().setBackgroundDownloaderListener(this);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The superclass view is used as is; only a null result leads to inflating a new row
        // below.
        View vi = super.getView(position, convertView, parent);

        // Entries flagged by checkIsAdv skip all binding; every other entry is cast to FavAudio,
        // so the data list may hold only those two kinds.
        if (!checkIsAdv(list.get(position))) {
            final FavAudio favAudio = (FavAudio) list.get(position);

            ViewHolder holder = null;
            if (vi == null) {
                holder = new ViewHolder();

                // Both audio layout types inflate the same item_favaudio row and find the same
                // subviews, so a row built for one type can be rebound for the other.
                switch (favAudio.audioLayoutType) {
                    case REAL_AUDIO_PODCAST:
                    case REAL_AUDIO_RELOADED:
                        vi = inflater.inflate(R.layout.item_favaudio, parent, false);

                        holder.favAudioTitle = (TextView) vi.findViewById(R.id.favAudioTitle);
                        holder.favAudioDescription = (TextView) vi.findViewById(R.id.favAudioDescription);
                        holder.options = (ImageView) vi.findViewById(R.id.iv_option_podcast);
                        holder.downloadImage = (ImageView) vi.findViewById(R.id.iv_download);
                        holder.image = (ImageView) vi.findViewById(R.id.iv_song);
                        holder.singlePodcastContainer = (RelativeLayout) vi.findViewById(R.id.singlePodcastContainer);

                        vi.setTag(holder);
                        break;
                }
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            int leftRightLayoutPadding = mContext.getResources().getDimensionPixelSize(R.dimen.standardPadding);
            switch (favAudio.audioLayoutType) {
                //Il podcast salvato
                case REAL_AUDIO_PODCAST:

                    // Saved podcast: the audio's own title on top, then a line naming the program
                    // and the day, formatted as two-digit day, full month name and four-digit
                    // year.
                    holder.favAudioTitle.setText(favAudio.title);
                    holder.favAudioDescription.setText("da " + favAudio.programTitle + " del " + DateUtilities.convertDateToString(favAudio.day, "dd MMMM yyyy"));

                    holder.options.setTag(position);
                    // The listener is replaced on every bind and captures this favAudio, so a
                    // recycled row always posts the entry it currently shows, together with the
                    // clicked view.
                    holder.options.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = (int) v.getTag();
                            //Invio la richiesta dell'evento al bus
                            GarsatixBusProvider.getBus().post(OptionGarsatixFavAudioEvent.newInstance(favAudio, v));
                        }
                    });

                    holder.singlePodcastContainer.setPadding(leftRightLayoutPadding, 0, leftRightLayoutPadding, 0);

                    //Se abbiamo un download listener allora mostriamo l'icona che identifica il download
                    if (hasDownloadListener) {

                        //Se è il file attualmente in corso di download, la animo con lo swipe download
                        if (GarsatixApplication.getInstance().checkIfCurrentFileInDownload(favAudio)) {

                            // The background is read back and cast to AnimationDrawable, so the
                            // downloading_progress resource must be an animation drawable for the
                            // cast and start() to work.
                            holder.downloadImage.setBackgroundResource(R.drawable.downloading_progress);
                            AnimationDrawable animation = (AnimationDrawable) holder.downloadImage.getBackground();
                            animation.start();

                            //Altrimenti l'icona sara' "scaricato" se esiste in locale, "da scaricare" se no
                        } else {
                            // Not the file being downloaded: downloaded if a local copy exists,
                            // otherwise the downloading icon; each download callback's redraw
                            // re-runs this check.
                            holder.downloadImage.setBackgroundResource(GarsatixApplication.getInstance().checkIfSavedLocally(favAudio) ? R.drawable.downloaded : R.drawable.downloading);
                        }
                    }

                    //Altrimenti la nascondo
                    else
                        holder.downloadImage.setVisibility(View.GONE);

                    // Loads imageUrlDetail into a square of songRecentDimension pixels, cropped to
                    // a circle, with placeholder_rounded shown until it arrives; into() also
                    // replaces any earlier Picasso request for this recycled ImageView.
                    GarsatixPicassoProvider.getPicasso(mContext).load(favAudio.garsatixProgramDetailResponse.imageUrlDetail).
                            placeholder(R.drawable.placeholder_rounded).centerInside().resize(
                            mContext.getResources().getDimensionPixelSize(R.dimen.songRecentDimension),
                            mContext.getResources().getDimensionPixelSize(R.dimen.songRecentDimension)).
                            transform(new HdxImageCircleTransformation())
                            .into(holder.image);

                    break;

                //Layout per una puntata ricaricata
                case REAL_AUDIO_RELOADED:
                    // Reloaded episode: the program title on top, then the lbl_puntata_del label,
                    // a space and the formatted day; the padding, icon and image steps match the
                    // podcast case.
                    holder.favAudioTitle.setText(favAudio.programTitle);
                    holder.favAudioDescription.setText(mContext.getResources().getString(R.string.lbl_puntata_del) + " " + DateUtilities.convertDateToString(favAudio.day, "dd MMMM yyyy"));

                    holder.options.setTag(position);
                    holder.options.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = (int) v.getTag();
                            //Invio la richiesta dell'evento al bus
                            GarsatixBusProvider.getBus().post(OptionGarsatixFavAudioEvent.newInstance(favAudio, v));
                        }
                    });

                    //Se abbiamo un download listener allora mostriamo l'icona che identifica il download
                    if (hasDownloadListener) {

                        //Se è il file attualmente in corso di download, la animo con lo swipe download
                        if (GarsatixApplication.getInstance().checkIfCurrentFileInDownload(favAudio)) {

                            holder.downloadImage.setBackgroundResource(R.drawable.downloading_progress);
                            AnimationDrawable animation = (AnimationDrawable) holder.downloadImage.getBackground();
                            animation.start();

                            //Altrimenti l'icona sara' "scaricato" se esiste in locale, "da scaricare" se no
                        } else {
                            holder.downloadImage.setBackgroundResource(GarsatixApplication.getInstance().checkIfSavedLocally(favAudio) ? R.drawable.downloaded : R.drawable.downloading);
                        }
                    }

                    //Altrimenti la nascondo
                    else
                        holder.downloadImage.setVisibility(View.GONE);

                    holder.singlePodcastContainer.setPadding(leftRightLayoutPadding, 0, leftRightLayoutPadding, 0);


                    GarsatixPicassoProvider.getPicasso(mContext).load(favAudio.garsatixProgramDetailResponse.imageUrlDetail).
                            placeholder(R.drawable.placeholder_rounded).centerInside().resize(
                            mContext.getResources().getDimensionPixelSize(R.dimen.songRecentDimension),
                            mContext.getResources().getDimensionPixelSize(R.dimen.songRecentDimension)).
                            transform(new HdxImageCircleTransformation())
                            .into(holder.image);
                    break;
            }

            return vi;
        } else
            return vi;
    }

    /**
     * Only delegates to AdvAdapter; the entries must be FavAudio objects or ones checkIsAdv flags,
     * as getView casts the rest.
     */
    @Override
    public void setData(List data) {
        super.setData(data);
    }


    /**
     * Subviews of one item_favaudio row, looked up once at inflation and read back from the row's
     * tag afterwards.
     */
    class ViewHolder extends AdvAdapter.ViewHolderAdv {
        TextView favAudioTitle;
        TextView favAudioDescription;
        ImageView options;
        ImageView image;
        ImageView downloadImage;
        RelativeLayout singlePodcastContainer;
    }

    /**
     * Fires when the background download service switches on or off; redrawing all rows makes each
     * icon re-check the active file and the local copy.
     */
    @Override
    public void onDownloadServiceToggled(boolean isOn) {
        notifyDataSetChanged();
    }

    /**
     * Fires after a download completes, so the finished entry's icon becomes downloaded on the
     * next bind.
     */
    @Override
    public void onNewDownloadSuccess() {
        notifyDataSetChanged();
    }
}
