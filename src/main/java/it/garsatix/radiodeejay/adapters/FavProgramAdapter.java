/*
 * Binds favourite-program entries into rows showing the upper-cased program title and its list
 * image, with the date and on-air views hidden. Entries flagged by checkIsAdv keep the view
 * AdvAdapter returned. For any other entry, an item_programma row is inflated when that view is
 * null, and its subviews are cached in a ViewHolder tag. Tapping the option icon posts an
 * OptionGarsatixFavProgramEvent on the bus.
 */
package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixFavProgramEvent;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Adattione per 'Programma' in lista
 */
public class FavProgramAdapter extends AdvAdapter {

    public FavProgramAdapter(Context context) {
        super(context, new ArrayList<FavProgram>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View vi = super.getView(position, convertView, parent);

        // Any entry checkIsAdv does not flag is cast to FavProgram, so the data list may hold only
        // those two kinds.
        if (!checkIsAdv(list.get(position))) {
            final FavProgram favProgram = (FavProgram) list.get(position);

            if (vi == null) {
                holder = new ViewHolder();

                //Creo un layout a seconda del tipo di layout
                switch (favProgram.programLayoutType) {
                    case REAL_PROGRAM:
                        vi = inflater.inflate(R.layout.item_programma, parent, false);

                        holder.dataProgramma = (TextView) vi.findViewById(R.id.data_programma);
                        holder.nomeProgramma = (TextView) vi.findViewById(R.id.nome_programma);
                        holder.image = (ImageView) vi.findViewById(R.id.iv_programma);
                        holder.ivOnAir = (ImageView) vi.findViewById(R.id.iv_on_air);
                        holder.options = (ImageView) vi.findViewById(R.id.iv_options);

                        // Storing the holder as the tag lets later binds of a reused row skip the
                        // findViewById lookups.
                        vi.setTag(holder);
                        break;
                }
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            switch (favProgram.programLayoutType) {
                case REAL_PROGRAM:
                    // toUpperCase uses the device's default locale, so the casing follows the
                    // device language.
                    holder.nomeProgramma.setText(favProgram.title.toUpperCase());
                    // Date and on-air badge are hidden on every bind, so a reused row never shows
                    // them.
                    holder.dataProgramma.setVisibility(View.GONE);
                    holder.ivOnAir.setVisibility(View.GONE);
                    // The URL comes from Utilities.getProgrammaImageForList applied to the
                    // program's images; Picasso's into() also replaces any earlier load for this
                    // recycled view.
                    GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getProgrammaImageForList(favProgram.images)).into(holder.image);


                    holder.options.setTag(position);
                    // The listener is rebuilt each bind around this favProgram, so the posted
                    // event refers to the row's current entry together with the clicked view.
                    holder.options.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = (int) v.getTag();
                            //Invio la richiesta dell'evento al bus
                            GarsatixBusProvider.getBus().post(OptionGarsatixFavProgramEvent.newInstance(favProgram, v));
                            
                        }
                    });
                    break;
            }

        }
        return vi;
    }

    /**
     * Passes the list straight to AdvAdapter with no conversion, unlike the response-based setData
     * of the chart adapters.
     */
    @Override
    public void setData(List data) {
        super.setData(data);
    }

    class ViewHolder extends AdvAdapter.ViewHolderAdv {
        TextView nomeProgramma;
        TextView dataProgramma;

        ImageView ivOnAir;
        ImageView image;
        ImageView options;
    }
}
