/*
 * Lists recently played songs as EarOneSong items, mixed with ad rows that AdvAdapter builds.
 * REAL_AUDIO songs get a full song row and SEPARATOR songs get a header row holding only the
 * title; both keep their views in a ViewHolder tag for reuse. Only REAL_AUDIO rows are enabled for
 * taps, and their options icon posts an OptionEarOneSongEvent on the shared bus. A song with no
 * small cover is given an iTunes lookup string as its cover. A background thread then replaces
 * that string with the resolved artwork address when the lookup returns one.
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
import it.garsatix.radiodeejay.bus.events.OptionEarOneSongEvent;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.earone.EarOneSong;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.synesthesia.handroix.uiUtils.HdxImageCircleTransformation;

import java.util.ArrayList;
import java.util.List;

public class RecentiAdapter extends AdvAdapter
{
    /**
     * View type reported for any item that is not an EarOneSong.
     */
    public static final int ITEM_TYPE_NOT_FOUND = -1;

    public RecentiAdapter(Context context)
    {
        super(context, new ArrayList<>());
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes a caller makes to it change
     * what the adapter shows.
     */
    public List getData()
    {
        return list;
    }

    @Override
    public int getItemViewType(int position)
    {
        if (list.get(position) instanceof EarOneSong)
        {
            // Songs, whatever their layout, get the type the base class computes.
            return super.getItemViewType(position);
        }
        return ITEM_TYPE_NOT_FOUND;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Only real songs respond to taps; separators, ads and any other items are disabled.
        if (list.get(position) instanceof EarOneSong && ((EarOneSong)list.get(position)).layoutType.equals(LayoutType.REAL_AUDIO))
        {
            return true;
        }
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View rowView = super.getView(position, convertView, parent);
        if (!checkIsAdv(list.get(position)))
        {
            if (list.get(position) instanceof EarOneSong)
            {
                final EarOneSong earOneSong = (EarOneSong) list.get(position);
                ViewHolder holder;
                if (rowView == null)
                {
                    holder = new ViewHolder();
                    switch (earOneSong.layoutType)
                    {
                        case REAL_AUDIO:
                            rowView = inflater.inflate(R.layout.item_song_recent, parent, false);
                            holder.title = (TextView) rowView.findViewById(R.id.song_title);
                            holder.artist = (TextView) rowView.findViewById(R.id.song_artist);
                            holder.image = (ImageView) rowView.findViewById(R.id.iv_song);
                            holder.options = (ImageView) rowView.findViewById(R.id.iv_options);
                            holder.songPlace = (TextView) rowView.findViewById(R.id.song_place);
                            holder.songPreviousPosition = (ImageView) rowView.findViewById(R.id.song_previous_position);

                            rowView.setTag(holder);
                            break;

                        case SEPARATOR:
                            // The separator row is inflated with no parent, so the layout
                            // parameters set on its root in XML are not applied.
                            rowView = inflater.inflate(R.layout.item_song_recent_separator, null);
                            holder.title = (TextView) rowView.findViewById(R.id.separatorTitle);

                            rowView.setTag(holder);
                            break;
                    }
                }
                else
                {
                    holder = (ViewHolder) rowView.getTag();
                }

                switch (earOneSong.layoutType)
                {
                    case REAL_AUDIO:
                        // Titles are shown upper-cased in both song and separator rows.
                        holder.title.setText(earOneSong.title.toUpperCase());
                        holder.artist.setText(earOneSong.artist);

                        // The background thread only updates the song object and refreshes no
                        // view, so any resolved artwork is picked up only when this row is bound
                        // again.
                        if (TextUtils.isEmpty(earOneSong.getSmallCoverUrl()))
                        {
                            // No cover yet: use an iTunes lookup placeholder and resolve the real artwork in the background
                            final String iTunesUrl = "itunes:" + "##SEPARATOR##" + earOneSong.title + "##SEPARATOR##" + earOneSong.artist;
                            earOneSong.setCoverUrl(iTunesUrl);
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The lookup runs on its own thread, and a null result leaves
                                    // the itunes placeholder string as the song's cover.
                                    Uri urlArtwork = GarsatixPicassoProvider.getItunesRequestHandler().getTransformedUri(iTunesUrl);
                                    if (urlArtwork != null)
                                    {
                                        earOneSong.setCoverUrl(urlArtwork.toString());
                                    }
                                }
                            }).start();

                        }
                        // The image view's tag records the cover address this row was bound with.
                        holder.image.setTag(earOneSong.getSmallCoverUrl());
                        // The cover is resized to a songRecentDimension-pixel square, fitted
                        // inside without cropping and drawn as a circle. A rounded placeholder
                        // shows while it loads.
                        GarsatixPicassoProvider.getPicasso(mContext)
                                  .load(earOneSong.getSmallCoverUrl())
                                  .placeholder(R.drawable.placeholder_rounded)
                                  .centerInside()
                                  .resize(mContext.getResources().getDimensionPixelSize(R.dimen.songRecentDimension),
                                          mContext.getResources().getDimensionPixelSize(R.dimen.songRecentDimension))
                                  .transform(new HdxImageCircleTransformation())
                                  .into(holder.image);
                        // The chart place and previous-position indicator are always hidden in
                        // this list.
                        holder.songPlace.setVisibility(View.GONE);
                        holder.songPreviousPosition.setVisibility(View.GONE);
                        // The click event is built from the captured song and the tapped view, not
                        // from the position tag.
                        holder.options.setTag(position);
                        holder.options.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                int itemPosition = (int) view.getTag();
                                GarsatixBusProvider.getBus().post(OptionEarOneSongEvent.newInstance(earOneSong, view));
                            }
                        });
                        return rowView;

                    // Separator rows only set their title and fall through to the final return.
                    case SEPARATOR:
                        holder.title.setText(earOneSong.title.toUpperCase());
                        break;
                }
            }
        }
        return rowView;
    }

    @Override
    public void setData(List data)
    {
        super.setData(data);
    }

    /**
     * Unlike the holders of the other adapters, this one does not extend ViewHolderAdv; getView
     * casts recycled rows' tags to this class.
     */
    class ViewHolder
    {
        TextView title;
        TextView artist;
        ImageView image;
        ImageView options;
        TextView songPlace;
        ImageView songPreviousPosition;
    }

    class BaseViewHolder extends ViewHolderAdv
    {
    }

}
