/*
 * Follows the same flow as the grid adapter but shows only featured stations, in a list layout,
 * and adds a title text to each cell.
 */
package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.models.garsatix.GarsatixWebradio;

/**
 * Adapter utilizzato nella UI relativa alla lista webradio.
 */
public class WebradioListAdapter extends WebradioGridAdapter {

    public WebradioListAdapter(Context context, SpiceManager spiceManager) {
        super(context, spiceManager);
        this.showFeatured = true;
        this.layoutId = R.layout.item_webradio_list;
    }

    @Override
    public ViewHolder mapContentInView(GarsatixWebradio item, ViewHolder holder) {
        holder = super.mapContentInView(item, holder);
        holder.title.setText(item.description);
        return holder;
    }

    @Override
    public View createNewConvertView(ViewHolder holder, ViewGroup parent) {
        View v = super.createNewConvertView(holder, parent);
        ViewHolder h = (ViewHolder) v.getTag();
        h.title = (TextView) v.findViewById(R.id.webradioTitle);
        v.setTag(h);
        return v;
    }
}
