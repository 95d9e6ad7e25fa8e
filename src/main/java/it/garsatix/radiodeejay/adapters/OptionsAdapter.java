/*
 * Builds the list of choices for an options dialog and shows each one as a single text row. The
 * first constructor fills the list from a fixed preset chosen by OptionType, in the order the rows
 * appear. The second constructor takes a list from the caller, but only when the type is CUSTOM. A
 * click handler can read the chosen OptionItem through getItem and the preset through
 * getOptionType.
 */
package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.models.dialog.OptionItem;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;

import java.util.ArrayList;
import java.util.List;

public class OptionsAdapter extends BaseAdapter {

    /**
     * Kept so callers can tell presets apart that produce the same item types, such as the
     * favourites and ascoltadopo variants.
     */
    private OptionType mOptionType;

    private LayoutInflater inflater;
    /**
     * Filled once by a constructor and never changed later, so getCount, getItem and getView all
     * read the same fixed list.
     */
    private List<OptionItem> items = new ArrayList<>();

    /**
     * Each case adds its rows in display order, and most presets begin with the same three share
     * rows. Types without a case leave the list empty, so the dialog shows no rows: CUSTOM,
     * SHARE_REMOVE_FROM_LEGGIDOPO and SHARE_ADD_TO_LEGGIDOPO.
     */
    public OptionsAdapter(Context mContext, OptionType optionType) {
        inflater = LayoutInflater.from(mContext);

        mOptionType = optionType;

        switch (mOptionType) {
            case SHARE_BASE:
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share), OptionItemType.SHARE_SMS));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_facebook_messenger), OptionItemType.FACEBOOK_MESSENGER));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share_facebook), OptionItemType.SHARE_FACEBOOK));
                break;
            case SHARE_ADD_TO_FAV:
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share), OptionItemType.SHARE_SMS));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_facebook_messenger), OptionItemType.FACEBOOK_MESSENGER));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share_facebook), OptionItemType.SHARE_FACEBOOK));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_save_to_fav), OptionItemType.ADD_TO_FAV_GENERIC));
                break;
            case SHARE_REMOVE_FROM_FAV:
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share), OptionItemType.SHARE_SMS));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_facebook_messenger), OptionItemType.FACEBOOK_MESSENGER));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share_facebook), OptionItemType.SHARE_FACEBOOK));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_remove_from_fav), OptionItemType.REM_FROM_FAV_GENERIC));
                break;
            case SHARE_ADD_TO_ASCOLTADOPO:

                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share), OptionItemType.SHARE_SMS));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_facebook_messenger), OptionItemType.FACEBOOK_MESSENGER));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share_facebook), OptionItemType.SHARE_FACEBOOK));
                // The label differs from the favourites preset but the item type is
                // ADD_TO_FAV_GENERIC. Only getOptionType tells the two presets apart.
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_save_to_ascoltadopo), OptionItemType.ADD_TO_FAV_GENERIC));


                break;
            case SHARE_REMOVE_FROM_ASCOLTADOPO:

                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share), OptionItemType.SHARE_SMS));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_facebook_messenger), OptionItemType.FACEBOOK_MESSENGER));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share_facebook), OptionItemType.SHARE_FACEBOOK));
                // This row reuses REM_FROM_FAV_GENERIC in the same way, so the handler must check
                // getOptionType to tell it from a favourites removal.
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_remove_from_ascoltadopo), OptionItemType.REM_FROM_FAV_GENERIC));

                break;

            case ONLY_ADD_TO_FAV:
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_save_to_fav), OptionItemType.ADD_TO_FAV_GENERIC));
                break;
            case ONLY_REMOVE_FROM_FAV:
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_remove_from_fav), OptionItemType.REM_FROM_FAV_GENERIC));
                break;
            case ADD_PROGRAM_NOTIF:
                // The add and remove cases share one label and differ only in item type, so the
                // row text is the same for both.
                items.add(OptionItem.newInstance(mContext.getString(R.string.programme_notification), OptionItemType.ADD_TO_PROGRAM_NOTIF));
                break;
            case REMOVE_PROGRAM_NOTIF:
                items.add(OptionItem.newInstance(mContext.getString(R.string.programme_notification), OptionItemType.REM_FROM_PROGRAM_NOTIF));
                break;
            case SHARE_BUY:

                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share), OptionItemType.SHARE_SMS));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_facebook_messenger), OptionItemType.FACEBOOK_MESSENGER));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share_facebook), OptionItemType.SHARE_FACEBOOK));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_buy), OptionItemType.BUY_SONG));

                break;
            case ONLY_SHARE:
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share), OptionItemType.SHARE_SMS));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_facebook_messenger), OptionItemType.FACEBOOK_MESSENGER));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share_facebook), OptionItemType.SHARE_FACEBOOK));
                break;
            case SHARE_SHARELYRICS_BUY:
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share), OptionItemType.SHARE_SMS));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_facebook_messenger), OptionItemType.FACEBOOK_MESSENGER));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share_facebook), OptionItemType.SHARE_FACEBOOK));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_share_lyrics), OptionItemType.SHARE_SONG_LYRICS));
                items.add(OptionItem.newInstance(mContext.getString(R.string.lbl_buy), OptionItemType.BUY_SONG));
                break;
        }

    }

    /**
     * Options are copied into the list only when the type is CUSTOM; for any other type they are
     * ignored and the list stays empty. A null options list with CUSTOM makes addAll throw a
     * NullPointerException.
     */
    public OptionsAdapter(Context mContext, OptionType optionType, List<OptionItem> options) {
        inflater = LayoutInflater.from(mContext);

        mOptionType = optionType;

        switch (mOptionType) {
            case CUSTOM:
                items.addAll(options);
                break;
        }

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OptionItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index is the id, because the list never changes after construction.
        return position;
    }

    public OptionType getOptionType() {
        return mOptionType;
    }

    /**
     * Follows the view-holder pattern: a new row is inflated once and its TextView is stored in
     * the tag, and a reused row reads the holder back instead of searching again.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_option, parent, false);
            holder.option = (TextView) convertView.findViewById(R.id.option);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only the description is shown; the item type is not used for display.
        holder.option.setText(items.get(position).description);

        return convertView;
    }


    class ViewHolder {
        TextView option;
    }

    public enum OptionType {
        CUSTOM,
        SHARE_ADD_TO_ASCOLTADOPO,
        SHARE_REMOVE_FROM_ASCOLTADOPO,
        SHARE_REMOVE_FROM_LEGGIDOPO,
        SHARE_ADD_TO_LEGGIDOPO,
        SHARE_ADD_TO_FAV,
        SHARE_REMOVE_FROM_FAV,
        SHARE_BASE,
        ONLY_SHARE,
        ONLY_ADD_TO_FAV,
        ONLY_REMOVE_FROM_FAV,
        SHARE_BUY,
        SHARE_SHARELYRICS_BUY,
        ADD_PROGRAM_NOTIF,
        REMOVE_PROGRAM_NOTIF
    }
}
