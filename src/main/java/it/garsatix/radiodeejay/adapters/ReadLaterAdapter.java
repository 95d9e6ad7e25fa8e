/*
 * Shows saved blogs and posts in a read-later list that AdvAdapter also fills with ads. For each
 * non-ad item, getView first lets the base class build its view, inflates the read-later row when
 * that result is null, and keeps the found views in a ViewHolder stored as the row's tag. It then
 * binds the title and loads a circular square thumbnail through the shared Picasso instance. It
 * also wires the options icon to post an OptionGarsatixReadLaterEvent, carrying the item and the
 * tapped view, on the shared bus. Items arrive through setData, which passes them straight to the
 * base class.
 */
package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixReadLaterEvent;
import it.garsatix.radiodeejay.models.garsatix.GarsatixBlog;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPost;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.utils.Utilities;
import it.synesthesia.handroix.uiUtils.HdxImageCircleTransformation;

import java.util.ArrayList;
import java.util.List;

public class ReadLaterAdapter extends AdvAdapter
{
    public ReadLaterAdapter(Context context)
    {
        // Starts with an empty list; rows appear only after setData hands the items to the base
        // adapter.
        super(context, new ArrayList<>());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // The base class builds ad rows. For other items a null result here is what triggers
        // inflation below, and a non-null result must carry this adapter's ViewHolder as its tag.
        View rowView = super.getView(position, convertView, parent);
        // Ad items skip all binding below and are returned exactly as the base class built them.
        if (!checkIsAdv(list.get(position)))
        {
            if (list.get(position) instanceof GarsatixBlog)
            {
                final GarsatixBlog blog = (GarsatixBlog) list.get(position);
                ViewHolder holder;
                if (rowView == null)
                {
                    holder = new ViewHolder();

                    // Every saved blog, whatever its layout, gets the read-later row.
                    switch (blog.layoutType)
                    {
                        case REAL_EDITORIAL_BIG:
                        case REAL_EDITORIAL:
                        default:
                            // The parent is passed with attachToRoot false, so the root's XML
                            // layout parameters are applied without attaching the row, which the
                            // list does itself.
                            rowView = inflater.inflate(R.layout.item_readlater, parent, false);
                            holder.title = (TextView) rowView.findViewById(R.id.readlater_title);
                            holder.image = (ImageView) rowView.findViewById(R.id.readlater_iw);
                            holder.options = (ImageView) rowView.findViewById(R.id.iv_option);

                            rowView.setTag(holder);
                            break;
                    }
                }
                else
                {
                    // A recycled row is rebound in place; the cast relies on every row handed back
                    // having been tagged with this ViewHolder.
                    holder = (ViewHolder) rowView.getTag();
                }

                switch (blog.layoutType)
                {
                    case REAL_EDITORIAL_BIG:
                    case REAL_EDITORIAL:
                    default:
                        holder.title.setText(blog.title);
                        // The blog thumbnail comes from Utilities.getBlogImageForList and is
                        // resized to a square whose side is the songRecentDimension size in
                        // pixels. It is then cropped from the centre and drawn as a circle.
                        GarsatixPicassoProvider.getPicasso(mContext)
                                .load(Utilities.getBlogImageForList(blog.images))
                                  .resize(mContext.getResources().getDimensionPixelSize(R.dimen.songRecentDimension),
                                          mContext.getResources().getDimensionPixelSize(R.dimen.songRecentDimension))
                                  .transform(new HdxImageCircleTransformation())
                                  .centerCrop()
                                  .into(holder.image);
                        // The position tag is read back in the click handler, but the event is
                        // built from the captured blog, so the item object, not the tag,
                        // identifies what was tapped.
                        holder.options.setTag(position);
                        holder.options.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                int itemPosition = (int) view.getTag();
                                GarsatixBusProvider.getBus().post(OptionGarsatixReadLaterEvent.newInstance(blog, view));
                            }
                        });
                        // Breaking here, unlike the post branch, lets control fall through to the
                        // GarsatixPost check and then to the final return.
                        break;
                }
            }

            // Unlike the blog branch, setTag runs outside the switch; every layout has inflated a
            // row by then.
            if (list.get(position) instanceof GarsatixPost)
            {
                final GarsatixPost news = (GarsatixPost) list.get(position);
                ViewHolder holder;
                if (rowView == null)
                {
                    holder = new ViewHolder();
                    switch (news.layoutType)
                    {
                        case REAL_EDITORIAL_BIG:
                        case REAL_EDITORIAL:
                        default:
                            rowView = inflater.inflate(R.layout.item_readlater, parent, false);
                            holder.title = (TextView) rowView.findViewById(R.id.readlater_title);
                            holder.image = (ImageView) rowView.findViewById(R.id.readlater_iw);
                            holder.options = (ImageView) rowView.findViewById(R.id.iv_option);

                            break;
                    }
                    rowView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) rowView.getTag();
                }

                switch (news.layoutType)
                {
                    case REAL_EDITORIAL_BIG:
                    case REAL_EDITORIAL:
                    default:
                        holder.title.setText(news.title);
                        // Posts take their thumbnail from getNewsImageForListSmall but otherwise
                        // share the blog row's size, crop and circle treatment.
                        GarsatixPicassoProvider.getPicasso(mContext)
                                .load(Utilities.getNewsImageForListSmall(news.images))
                                  .resize(mContext.getResources().getDimensionPixelSize(R.dimen.songRecentDimension),
                                          mContext.getResources().getDimensionPixelSize(R.dimen.songRecentDimension))
                                  .transform(new HdxImageCircleTransformation())
                                  .centerCrop()
                                  .into(holder.image);
                        holder.options.setTag(position);
                        holder.options.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                int itemPosition = (int) view.getTag();
                                GarsatixBusProvider.getBus().post(OptionGarsatixReadLaterEvent.newInstance(news, view));
                            }
                        });
                        return rowView;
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
     * Holds the views looked up once per inflated row, so rebinding a recycled row needs no
     * findViewById calls.
     */
    class ViewHolder extends ViewHolderAdv
    {
        TextView title;
        ImageView image;
        ImageView options;
    }
}
