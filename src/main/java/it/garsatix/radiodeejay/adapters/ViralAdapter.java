package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPost;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixViralResponse;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.utils.Utilities;
import it.synesthesia.handroix.utils.HdxUiUtility;

import java.util.ArrayList;

/**
 * Adapter for viral posts, each shown with its rank number.
 */
public class ViralAdapter extends AdvAdapter
{
    public ViralAdapter(Context context)
    {
        super(context, new ArrayList<>());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View rowView = super.getView(position, convertView, parent);
        if (!checkIsAdv(list.get(position)))
        {
            // This assumes every item that is not an ad is a GarsatixPost. Any other type fails the
            // cast.
            final GarsatixPost viralPost = (GarsatixPost) list.get(position);
            ViewHolder holder;
            if (rowView == null)
            {
                holder = new ViewHolder();
                switch (viralPost.layoutType)
                {
                    case REAL_EDITORIAL:
                        rowView = inflater.inflate(R.layout.item_viral, parent, false);
                        holder.title = (TextView) rowView.findViewById(R.id.viral_tv);
                        holder.position = (TextView) rowView.findViewById(R.id.viral_place);
                        holder.image = (ImageView) rowView.findViewById(R.id.viral_iw);

                        rowView.setTag(holder);
                        break;
                }
            }
            else
            {
                holder = (ViewHolder) rowView.getTag();
            }

            switch (viralPost.layoutType)
            {
                case REAL_EDITORIAL:
                {
                    holder.title.setText(viralPost.title);
                    // Rank among editorial items only, counting up to this one
                    int index = 0;
                    // Counts editorial items from the start up to and including this position, so
                    // rank numbers skip ads and other layouts. For example, an editorial item at
                    // position 3 after one ad shows rank 3. The loop also casts every earlier
                    // item, so an ad that is not a GarsatixPost before this position would fail the
                    // cast. The cost grows with position.
                    for (int i = 0; i <= position; i++)
                    {
                        if (((GarsatixPost) list.get(i)).layoutType.equals(LayoutType.REAL_EDITORIAL))
                        {
                            index++;
                        }
                    }
                    holder.position.setText("" + index);
                    int screenWidth = HdxUiUtility.getScreenWidth(mContext);
                    int padding = mContext.getResources().getDimensionPixelSize(R.dimen.standardPadding);
                    GarsatixPicassoProvider.getPicasso(mContext)
                              .load(Utilities.getViralImageForList(viralPost.images))
                              .resize(screenWidth - 2 * padding, mContext.getResources().getDimensionPixelSize(R.dimen.news_image_big_heigth))
                              .centerCrop()
                              .into(holder.image);
                    return rowView;
                }
            }
        }
        return rowView;
    }

    public void setData(GarsatixViralResponse garsatixViralResponse)
    {
        // The response list is passed in directly, not copied.
        super.setData(garsatixViralResponse.virals);
    }

    class ViewHolder extends ViewHolderAdv
    {
        TextView title;
        TextView position;
        ImageView image;
    }
}
