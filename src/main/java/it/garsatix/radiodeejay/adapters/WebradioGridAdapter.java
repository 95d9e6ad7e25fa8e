/*
 * Shows a filtered set of webradio stations, one recycled cell per station. setData keeps only the
 * stations whose featured flag matches showFeatured (false here, so the non-featured ones) and
 * refreshes the view. getView inflates a cell through createNewConvertView on first use, then
 * fills it in mapContentInView according to the station's status. Subclasses change layoutId,
 * showFeatured and these two hooks to reuse the same flow for other layouts.
 */
package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.custom_widgets.CurrentSongImageView;
import it.garsatix.radiodeejay.models.garsatix.GarsatixWebradio;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixWebradiosListResponse;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.picasso.transform.GrayscaleTransformation;
import it.garsatix.radiodeejay.utils.Utilities;

import java.util.Comparator;

/**
 * Adapter utilizzato nella UI relativa alla lista webradio.
 */
public class WebradioGridAdapter extends BaseAdapter {

    private GarsatixWebradiosListResponse mItems;
    private Context mContext;
    private LayoutInflater inflater;

    protected boolean showFeatured = false;
    /**
     * This layout is inflated for each new cell; subclasses replace it in their constructor,
     * before any view is created.
     */
    protected int layoutId = R.layout.item_webradio_grid;

    /**
     * Passed to each song image view so it can load the station's current artwork.
     */
    protected SpiceManager spiceManager;

    public WebradioGridAdapter(Context context, SpiceManager spiceManager) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        // Starts empty, so getCount returns 0 until setData is called.
        mItems = new GarsatixWebradiosListResponse();
        this.spiceManager = spiceManager;
    }

    /**
     * Keeps the stations whose getIsFeatured equals displayFeatured, in their original order. For
     * example, with displayFeatured false, the list A (featured), B, C gives B, C. An empty input
     * gives an empty result.
     */
    public static GarsatixWebradiosListResponse filterRadioForFeatured(GarsatixWebradiosListResponse list, boolean displayFeatured) {
        GarsatixWebradiosListResponse filteredList = new GarsatixWebradiosListResponse();
        for (GarsatixWebradio el : list) {
            if (el.getIsFeatured() == displayFeatured)
                filteredList.add(el);
        }

        final Comparator<GarsatixWebradio> alphaOrder = new Comparator<GarsatixWebradio>() {
            public int compare(GarsatixWebradio l, GarsatixWebradio r) {
                return String.CASE_INSENSITIVE_ORDER.compare(l.title, r.title);
            }
        };

        return filteredList;
    }

    protected class ViewHolder {
        TextView title;
        CurrentSongImageView songIcon;
        ImageView radioIcon;
    }

    public void setData(GarsatixWebradiosListResponse list) {
        mItems = filterRadioForFeatured(list, showFeatured);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public GarsatixWebradio getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell stations apart.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GarsatixWebradio item = mItems.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = createNewConvertView(holder, parent);
        } else {
            // Recycled cells carry their holder in the tag, set when they were created.
            holder = (ViewHolder) convertView.getTag();
        }
        holder = mapContentInView(item, holder);
        convertView.setTag(holder);
        return convertView;
    }

    public ViewHolder mapContentInView(GarsatixWebradio item, ViewHolder holder) {
        // on has no break, so it runs on into the off case. A live station therefore starts the
        // artwork loader and also shows its radio icon in color. An off station hides the song
        // image and shows the icon in grayscale.
        switch (item.getStatus()) {
            case on:
                holder.songIcon.setVisibility(View.VISIBLE);
                holder.songIcon.setSpiceManager(spiceManager);
                holder.songIcon.loadRadioArtwork(item.metadataUrl);
            case off:
                // Display icona radio
                if (item.images != null) {
                    holder.radioIcon.setVisibility(View.VISIBLE);
                    if (item.getStatus().equals(GarsatixWebradio.StatusValue.off)) {
                        holder.songIcon.setVisibility(View.INVISIBLE);
                        GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getProgrammaImageForList(item.images))
                                .transform(new GrayscaleTransformation(mContext))
                                .into(holder.radioIcon);
                    } else {
                        GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getProgrammaImageForList(item.images))
                                .into(holder.radioIcon);
                    }
                } else {
                    holder.radioIcon.setVisibility(View.INVISIBLE);
                    if (item.getStatus().equals(GarsatixWebradio.StatusValue.off)) {
                        holder.songIcon.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            // Upcoming stations show a fixed background in the song image plus their radio icon,
            // without loading any live artwork.
            case coming_soon:
                // Display tutto
                holder.songIcon.setVisibility(View.VISIBLE);
                holder.radioIcon.setVisibility(View.VISIBLE);
                GarsatixPicassoProvider.getPicasso(mContext).load(R.drawable.coming_soon_background)
                        .into(holder.songIcon);
                GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getProgrammaImageForList(item.images))
                        .into(holder.radioIcon);
                break;
            // Any other status leaves a recycled cell as it was, including the views and images
            // from its previous station.
            default:
                break;
        }
        return holder;
    }

    /**
     * Stores the holder in the tag so getView can reuse it; the title field is not set here.
     */
    public View createNewConvertView(ViewHolder holder, ViewGroup parent) {
        View convertView = inflater.inflate(layoutId, parent, false);
        holder.songIcon = (CurrentSongImageView) convertView.findViewById(R.id.songImage);
        holder.radioIcon = (ImageView) convertView.findViewById(R.id.radioImage);
        convertView.setTag(holder);
        return convertView;
    }
}
