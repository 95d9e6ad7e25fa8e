/*
 * Shows on-demand programs in a list that AdvAdapter mixes with ads. setData copies the programs
 * of a GarsatixOnDemandResponse into a new list and hands it to the base class. getView inflates
 * and binds a program row for each REAL_PROGRAM item, keeping its views in a ViewHolder tag.
 * Tapping a row's options icon posts an OptionGarsatixOnDemandEvent, carrying the program and the
 * tapped view, on the shared bus.
 */
package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixOnDemandEvent;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixOnDemandResponse;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.utils.Utilities;

import java.util.ArrayList;

/**
 * Adapter for on-demand programs. It assumes every item that is not an ad is a GarsatixOnDemand.
 */
public class RiascoltaAdapter extends AdvAdapter
{
    public RiascoltaAdapter(Context context)
    {
        super(context, new ArrayList<>());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A null result for a non-ad item is what makes the row get inflated below; a non-null
        // result must carry this adapter's ViewHolder.
        View rowView = super.getView(position, convertView, parent);
        if (!checkIsAdv(list.get(position)))
        {
            ViewHolder holder;
            final GarsatixOnDemand garsatixOnDemand = (GarsatixOnDemand) list.get(position);
            if (rowView == null)
            {
                holder = new ViewHolder();
                // Only REAL_PROGRAM is inflated here; for any other layout the row stays as the
                // base class returned it.
                switch (garsatixOnDemand.layoutType)
                {
                    case REAL_PROGRAM:
                        rowView = inflater.inflate(R.layout.item_programma, parent, false);
                        holder.dataProgramma = (TextView) rowView.findViewById(R.id.data_programma);
                        holder.nomeProgramma = (TextView) rowView.findViewById(R.id.nome_programma);
                        holder.image = (ImageView) rowView.findViewById(R.id.iv_programma);
                        holder.ivOnAir = (ImageView) rowView.findViewById(R.id.iv_on_air);
                        holder.options = (ImageView) rowView.findViewById(R.id.iv_options);

                        rowView.setTag(holder);
                        break;
                }
            }
            else
            {
                holder = (ViewHolder) rowView.getTag();
            }

            switch (garsatixOnDemand.layoutType)
            {
                case REAL_PROGRAM:
                    // The program title is shown upper-cased while the date and on-air indicator
                    // are hidden, so the row shows only the name, image and options icon.
                    holder.nomeProgramma.setText(garsatixOnDemand.title.toUpperCase());
                    holder.dataProgramma.setVisibility(View.GONE);
                    holder.ivOnAir.setVisibility(View.GONE);
                    // The image is loaded at its natural size with no resize or transform, unlike
                    // the circular thumbnails of the other lists.
                    GarsatixPicassoProvider.getPicasso(mContext)
                              .load(Utilities.getProgrammaImageForList(garsatixOnDemand.images))
                              .into(holder.image);
                    holder.options.setTag(position);
                    holder.options.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            int itemPosition = (int) view.getTag();
                            GarsatixBusProvider.getBus().post(OptionGarsatixOnDemandEvent.newInstance(garsatixOnDemand, view));
                        }
                    });
                    return rowView;
            }
        }
        return rowView;
    }

    /**
     * Copying into a new ArrayList keeps the response's own list untouched by anything the base
     * class does to its data. A null programs list makes the copy throw a NullPointerException.
     */
    public void setData(GarsatixOnDemandResponse garsatixOnDemandResponse)
    {
        super.setData(new ArrayList<>(garsatixOnDemandResponse.programs));
    }

    class ViewHolder extends ViewHolderAdv
    {
        TextView dataProgramma;
        TextView nomeProgramma;
        ImageView image;
        ImageView options;
        ImageView ivOnAir;
    }
}
