/*
 * Turns a list of news items, mixed with ad entries handled by the AdvAdapter superclass, into
 * small or big news rows. While the header flag is set, getItemViewType promotes the first
 * editorial item to the big layout by rewriting its layoutType. When a masthead comes first, the
 * second item is promoted instead. getView then inflates and fills each news row according to that
 * layoutType, reusing rows through a ViewHolder kept as the view's tag. Images are loaded with
 * Picasso, resized to dimension resources and center-cropped.
 */
package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixNews;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.utils.Utilities;
import it.synesthesia.handroix.utils.HdxUiUtility;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends AdvAdapter {


    /**
     * Defaults to true, so the first editorial item is shown big until setHasHeader(false) is
     * called. Turning the flag off does not undo a promotion already made, because nothing here
     * sets layoutType back to REAL_EDITORIAL.
     */
    private boolean hasHeader = true;

    public NewsAdapter(Context ctx){
        // Starts empty; items arrive later through setData.
        super(ctx, new ArrayList<>());
    }

    class ViewHolder extends ViewHolderAdv
    {
        TextView title;
        ImageView image;
    }

    @Override
    public int getItemViewType(int position) {

        // la prima notizia (o la seconda, dopo un masthead) diventa grande se c'è l'header
        if (((GarsatixNews)list.get(position)).layoutType == LayoutType.REAL_EDITORIAL)
        {
            // For [MASTHEAD, editorial, editorial] the item at position 1 becomes big; for
            // [editorial, editorial] it is the item at position 0. Every other editorial item
            // stays small.
            if (position == 0 && hasHeader)
            {
                list.get(position).layoutType = LayoutType.REAL_EDITORIAL_BIG;
            }else if (position == 1 && hasHeader && list.get(0).layoutType == LayoutType.MASTHEAD)
            {
                list.get(position).layoutType = LayoutType.REAL_EDITORIAL_BIG;
            }
        }

        // The superclass derives the view type from the layoutType just updated, so the promotion
        // has to happen before this call.
        return super.getItemViewType(position);
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // The superclass builds ad rows, and those are returned unchanged. Only news rows are
        // inflated or filled below.
        convertView = super.getView(position, convertView, parent);

        if (!checkIsAdv(list.get(position)))
        {

            GarsatixNews item = (GarsatixNews)list.get(position);
            ViewHolder holder = null;

            // Only the two editorial layouts are handled here. The one inflated matches the item's
            // current layoutType, so an item promoted to big gets the big layout.
            if ( convertView == null )
            {

                holder = new ViewHolder();

                switch (item.layoutType)
                {
                    case REAL_EDITORIAL:

                        convertView = inflater.inflate(R.layout.item_news_small, parent, false);

                        holder.title = (TextView) convertView.findViewById( R.id.news_tv );
                        holder.image = (ImageView) convertView.findViewById( R.id.news_iw );

                    break;

                    case REAL_EDITORIAL_BIG:

                        convertView = inflater.inflate(R.layout.item_news_big, parent, false);

                        holder.title = (TextView) convertView.findViewById( R.id.news_tv );
                        holder.image = (ImageView) convertView.findViewById( R.id.news_iw );

                    break;
                }

                convertView.setTag( holder );

            }
            else
            {
                // Get holder back...much faster than inflate
                holder = (ViewHolder) convertView.getTag();

            }


            // Binding runs on every call, for both new and recycled rows, so a reused row never
            // keeps the previous item's title or image.
            switch (item.layoutType)
            {
                case REAL_EDITORIAL:

                    holder.title.setText(item.title);

                    // The small image is a square, with news_image_small pixels on each side.
                    GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getNewsImageForListSmall(item.images)).
                                                               resize(mContext.getResources().getDimensionPixelSize(R.dimen.news_image_small), mContext.getResources().getDimensionPixelSize(R.dimen.news_image_small)).
                                                               centerCrop().
                                                               into(holder.image);

                break;

                case REAL_EDITORIAL_BIG:

                    holder.title.setText(item.title);


                    // Calcolo larghezza dello schermo
                    int screenWidth = HdxUiUtility.getScreenWidth(mContext);
                    // recupero padding parent

                    int padding = mContext.getResources().getDimensionPixelSize(R.dimen.standardPadding);

                    // The width is the screen minus standardPadding on both sides; for example, a
                    // 1080 px screen with 16 px padding gives 1080 − 32 = 1048 px. The height is
                    // fixed by news_image_big_heigth.
                    GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getNewsImageForListBig(item.images)).
                            resize(screenWidth - (padding * 2), mContext.getResources().getDimensionPixelSize(R.dimen.news_image_big_heigth)).
                            centerCrop().
                            into(holder.image);

                break;
            }


        }

        return convertView;
    }

    @Override
    public void setData(List list) {
        // Only delegates; the list is replaced by the superclass.
        super.setData(list);
    }

}
