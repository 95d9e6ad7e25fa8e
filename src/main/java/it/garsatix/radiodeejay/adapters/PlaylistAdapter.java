/*
 * Lists web-radio songs with title, artist and a round cover, and lets the user open an options
 * menu for each song. setData replaces the whole list. When a song has no cover URL, getView
 * writes an "itunes:" placeholder into the song right away. A background thread then tries to
 * resolve that placeholder into a real URL, which later binds pick up. The options icon posts an
 * OptionSingRingSongEvent carrying the tapped song, converted with convertToEarOneSong.
 */
package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionSingRingSongEvent;
import it.garsatix.radiodeejay.models.garsatix.WebradioSong;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.synesthesia.handroix.uiUtils.HdxImageCircleTransformation;

import java.util.ArrayList;

public class PlaylistAdapter extends BaseAdapter {

	/**
	 * Holds the list passed to setData, without copying it, so changes the caller makes to that
	 * list show up in the rows.
	 */
	private ArrayList<WebradioSong> mChart;
	private Context mContext;
	private LayoutInflater inflater;

	public PlaylistAdapter(Context mContext) {

		this.mContext = mContext;
		this.inflater = LayoutInflater.from(this.mContext);
		mChart = new ArrayList<>();

	}

	@Override
	public int getCount() {
		return mChart.size();
	}

	@Override
	public WebradioSong getItem(int position) {
		return mChart.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the list cannot tell rows apart by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final WebradioSong song = getItem(position);

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_song_recent, parent, false);
			// The layout is shared with chart rows; the place and previous-position fields are
			// hidden once at inflate time and stay hidden when the view is reused.
			convertView.findViewById(R.id.song_place).setVisibility(View.GONE);
			convertView.findViewById(R.id.song_previous_position).setVisibility(View.GONE);

			holder.title = (TextView) convertView.findViewById(R.id.song_title);
			holder.artist = (TextView) convertView.findViewById(R.id.song_artist);
			holder.image = (ImageView) convertView.findViewById(R.id.iv_song);
			holder.options = (ImageView) convertView.findViewById(R.id.iv_options);

			convertView.setBackgroundResource(R.drawable.garsatix_selector_masked);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// setting title
		if (TextUtils.isEmpty(song.title)) {
			holder.title.setVisibility(View.GONE);
		} else {
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(song.title.toUpperCase());
		}

		if (!TextUtils.isEmpty(song.artist)) {
			holder.artist.setVisibility(View.VISIBLE);

			holder.artist.setText(song.artist);

		} else {
			holder.artist.setVisibility(View.GONE);
		}

		// setting image

		if (TextUtils.isEmpty(song.coverUrl)) {
			
			// A null title or artist becomes the text "null" in this URI. Setting coverUrl at once
			// means later binds of the same song skip this block, so at most one lookup thread
			// starts per song object.
			final String iTunesUrl = "itunes:" + "##SEPARATOR##" + song.title + "##SEPARATOR##" + song.artist;
			song.coverUrl = iTunesUrl;

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// The lookup runs off the main thread. If it returns null, coverUrl keeps the
					// placeholder; otherwise the next bind loads the resolved URL, while the
					// current bind still loads the placeholder.
					Uri trasformedUri = GarsatixPicassoProvider.getItunesRequestHandler().getTransformedUri(iTunesUrl);
					
					if (trasformedUri != null) {
						song.coverUrl = trasformedUri.toString();
					}
				}
			});
			t.start();
			
		} 
		
		holder.image.setTag(song.coverUrl);

		// The cover is scaled to a square songRecentDimension box and cut into a circle, with a
		// rounded placeholder shown until it loads.
		GarsatixPicassoProvider.getPicasso(mContext).load(song.coverUrl).placeholder(R.drawable.placeholder_rounded).centerInside()
				.resize(mContext.getResources().getDimensionPixelSize(R.dimen.songRecentDimension), mContext.getResources().getDimensionPixelSize(R.dimen.songRecentDimension))
				.transform(new HdxImageCircleTransformation()).into(holder.image);

		// Storing the position in the tag lets the listener read the row from the clicked view,
		// which stays right after the view is recycled.
		holder.options.setTag(position);
		holder.options.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = (Integer) view.getTag();
				GarsatixBusProvider.getBus().post(OptionSingRingSongEvent.newInstance(mChart.get(position).convertToEarOneSong(), view));
			}
		});

		return convertView;
	}

	public void setData(ArrayList<WebradioSong> songs) {

		// A null list becomes an empty one, so getCount and getView never see null.
		if (songs == null) {
			songs = new ArrayList<WebradioSong>();
		}

		mChart = songs;
		notifyDataSetChanged();
	}

	class ViewHolder {
		TextView title;
		TextView artist;
		ImageView image;
		ImageView options;
	}

}
