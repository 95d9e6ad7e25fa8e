/*
 * Shows chat messages in a list, with one row layout per content type: text for UNKNOWN, an image
 * for PICTURE and an audio row for AUDIO, each with a relative send time. The two view-type
 * methods make the list recycle a row only for a message of the same type. getView relies on this
 * when it reads the cached AdapterViews from a reused row. Text rows are disabled for taps, while
 * picture and audio rows are enabled.
 */
package it.garsatix.radiodeejay.adapters;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.models.content.Content;
import it.garsatix.radiodeejay.models.content.Message;
import it.garsatix.radiodeejay.models.content.MessageImpl1;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MessageListAdapter extends ArrayAdapter<MessageImpl1> {

    @NotNull
    private Activity mContext;
    private LayoutInflater mInflater;

    public MessageListAdapter(@NotNull Activity context, @NotNull List<MessageImpl1> objects) {
        super(context, R.layout.item_message, objects);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getViewTypeCount() {
        // One view type per Content.Type value, so a value added to that enum gets its own
        // recycling pool.
        return Content.Type.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal falls in the range from zero to the count minus one that getViewTypeCount
        // declares, as the list requires.
        return getItem(position).getContent().getType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message item = getItem(position);
        AdapterViews adapterViews;


        if (convertView == null) {
            adapterViews = new AdapterViews();
            // Each case caches only the subviews its layout has: messageText exists only on
            // UNKNOWN rows and messageImage only on PICTURE rows, while every row has messageDate.
            switch (item.getContent().getType()) {
                case UNKNOWN:
                    convertView = mInflater.inflate(R.layout.item_message, null);
                    adapterViews.messageText = (TextView) convertView.findViewById(R.id.item_message_text);
                    adapterViews.messageDate = (TextView) convertView.findViewById(R.id.item_message_date);

                    convertView.setTag(adapterViews);
                    break;
                case PICTURE:
                    convertView = mInflater.inflate(R.layout.item_message_image, null);
                    adapterViews.messageDate = (TextView) convertView.findViewById(R.id.item_message_date);
                    adapterViews.messageImage = (ImageView) convertView.findViewById(R.id.item_message_image);

                    convertView.setTag(adapterViews);
                    break;
                case AUDIO:
                    convertView = mInflater.inflate(R.layout.item_message_audio, null);
                    adapterViews.messageDate = (TextView) convertView.findViewById(R.id.item_message_date);

                    convertView.setTag(adapterViews);
                    break;
            }
        } else {
            adapterViews = (AdapterViews) convertView.getTag();
        }

        switch (item.getContent().getType()) {
            case UNKNOWN:
                adapterViews.messageText.setText(item.getText());
                break;
            case PICTURE:
                GarsatixPicassoProvider.getPicasso(mContext).load("file://" + item.getContent().getFilePath()).resize(mContext.getResources().getDimensionPixelSize(R.dimen.chat_image_size), mContext.getResources().getDimensionPixelSize(R.dimen.chat_image_size)).centerCrop().into(adapterViews.messageImage);
                break;
            // Audio rows bind nothing here beyond the shared date below.
            case AUDIO:
                break;
        }

        Date sendDate = item.getSendDate().getTime();
        Calendar nowDate = Calendar.getInstance();

        // The send time is shown relative to now with a minimum unit of one second, so a message
        // sent 45 seconds ago reads in seconds rather than being rounded to minutes.
        String pastDate = (String) DateUtils.getRelativeTimeSpanString(sendDate.getTime(), nowDate.getTimeInMillis(), DateUtils.SECOND_IN_MILLIS);

        adapterViews.messageDate.setText(pastDate);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled rows ignore taps: text-only messages are not clickable, picture and audio
        // messages are, and any other type defers to ArrayAdapter.
        MessageImpl1 item = getItem(position);

        switch (item.getContent().getType()) {
            case UNKNOWN:
                return false;

            case PICTURE:
                return true;

            case AUDIO:
                return true;

            default:
                return super.isEnabled(position);
        }

    }

    /**
     * Subviews of one message row, kept as the row's tag; which fields are set depends on the
     * row's content type.
     */
    class AdapterViews {
        TextView messageText;
        TextView messageDate;
        ImageView messageImage;
    }
}
