/*
 * Shows a weekly programme schedule as one list with a sticky header for each day, on top of
 * AdvAdapter, which handles the advert rows. setData must be called before the list asks for any
 * row or header. It stores the response, whose index array marks where each day ends, and passes
 * programsList to the parent. Header ids and labels come from comparing a position against that
 * index array. Program rows come from programsList, and indexOnAir marks the row to highlight.
 * Tapping a row's options icon posts an OptionGarsatixPalinsestoProgramEvent on the shared bus.
 */
package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixPalinsestoProgramEvent;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoProgram;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixPalinsestoResponse;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.utils.Utilities;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PalinsestoAdapter extends AdvAdapter implements StickyListHeadersAdapter {

	/**
	 * Stays null until setData runs, and every row and header method reads it.
	 */
	GarsatixPalinsestoResponse mGarsatixPalinsestoResponse;

	public PalinsestoAdapter(Context mContext) {
		super(mContext, new ArrayList<>());
	}

	/**
	 * index[i] is the count of rows up to and including day i, so it is where day i + 1 starts.
	 * Returns the start of the section containing position, e.g. with index {5,9,...} position 6
	 * gives 5. Positions before index[0] (Monday), or at or past index[6], give 0.
	 */
	private int getSectionForPosition(int position) {
		if (position >= mGarsatixPalinsestoResponse.index[0]) {
			if (position < mGarsatixPalinsestoResponse.index[1]) {
				return mGarsatixPalinsestoResponse.index[0];
			} else if (position < mGarsatixPalinsestoResponse.index[2]) {
				return mGarsatixPalinsestoResponse.index[1];
			} else if (position < mGarsatixPalinsestoResponse.index[3]) {
				return mGarsatixPalinsestoResponse.index[2];
			} else if (position < mGarsatixPalinsestoResponse.index[4]) {
				return mGarsatixPalinsestoResponse.index[3];
			} else if (position < mGarsatixPalinsestoResponse.index[5]) {
				return mGarsatixPalinsestoResponse.index[4];
			} else if (position < mGarsatixPalinsestoResponse.index[6]) {
				return mGarsatixPalinsestoResponse.index[5];
			}

		}

		return 0;
	}

	@Override
	public long getHeaderId(int position) {

		return getSectionForPosition(position);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.item_palinsesto_header, parent, false);
			holder.day = (TextView) convertView.findViewById(R.id.day_tv);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// The checks run from Monday on and stop at the first boundary above the position. With
		// index {5,9,...}, position 6 fails the first check and passes the second, so it shows
		// MARTEDI.
		if (position < mGarsatixPalinsestoResponse.index[0]) {
			holder.day.setText("LUNEDI");
			return convertView;
		}
		if (position < mGarsatixPalinsestoResponse.index[1]) {
			holder.day.setText("MARTEDI");
			return convertView;
		}
		if (position < mGarsatixPalinsestoResponse.index[2]) {
			holder.day.setText("MERCOLEDI");
			return convertView;
		}
		if (position < mGarsatixPalinsestoResponse.index[3]) {
			holder.day.setText("GIOVEDI");
			return convertView;
		}
		if (position < mGarsatixPalinsestoResponse.index[4]) {
			holder.day.setText("VENERDI");
			return convertView;
		}
		if (position < mGarsatixPalinsestoResponse.index[5]) {
			holder.day.setText("SABATO");
			return convertView;
		}
		if (position < mGarsatixPalinsestoResponse.index[6]) {
			holder.day.setText("DOMENICA");
			return convertView;
		}

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The parent builds or recycles the row first, so an advert row is returned unchanged
		// before any program fields are touched.
		convertView = super.getView(position, convertView, parent);
		if (checkIsAdv(list.get(position))) {
			return convertView;
		}

		GarsatixPalinsestoProgram program = (GarsatixPalinsestoProgram) list.get(position);

		ViewHolder holder;

		if (convertView == null) {

			holder = new ViewHolder();

			// Only REAL_PROGRAM rows are inflated and bound here; for any other layoutType both
			// switches do nothing.
			switch (program.layoutType) {
			case REAL_PROGRAM:
				convertView = inflater.inflate(R.layout.item_programma, parent, false);
				holder.dataProgramma = (TextView) convertView.findViewById(R.id.data_programma);
				holder.nomeProgramma = (TextView) convertView.findViewById(R.id.nome_programma);
				holder.image = (ImageView) convertView.findViewById(R.id.iv_programma);
				holder.ivOnAir = (ImageView) convertView.findViewById(R.id.iv_on_air);
				holder.options = (ImageView) convertView.findViewById(R.id.iv_options);

				convertView.setTag(holder);

				break;
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		switch (program.layoutType) {
		case REAL_PROGRAM:

			holder.nomeProgramma.setText(program.title.toUpperCase());
			holder.dataProgramma.setText(mContext.getString(R.string.tab_programmi_dalle) + " "
					+ program.timeStart + " "
					+ mContext.getString(R.string.tab_programmi_alle) + " "
					+ program.timeEnd);

			// setto programma in on air
			if (position != mGarsatixPalinsestoResponse.indexOnAir) {
				holder.ivOnAir.setVisibility(View.GONE);
				holder.dataProgramma.setVisibility(View.VISIBLE);
				holder.nomeProgramma.setTextColor(mContext.getResources().getColor(R.color.colorTextDark));

			} else {
				holder.ivOnAir.setVisibility(View.VISIBLE);
				holder.dataProgramma.setVisibility(View.GONE);
				holder.nomeProgramma.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
			}

			// setto l'immagine

			if (mGarsatixPalinsestoResponse.programsList.get(position).images != null) {
				holder.image.setVisibility(View.VISIBLE);
				GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getProgrammaImageForList(mGarsatixPalinsestoResponse.programsList.get(position).images)).into(holder.image);
			} else {
				// INVISIBLE rather than GONE keeps the image's space, so rows without pictures
				// stay aligned with those that have one.
				holder.image.setVisibility(View.INVISIBLE);
			}

			// The position goes into the view's tag so the listener reads the row from the clicked
			// view at click time. A recycled view therefore reports its current row, not the one
			// it was first built for.
			holder.options.setTag(position);
			holder.options.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int position = (Integer) view.getTag();

					GarsatixBusProvider.getBus().post(OptionGarsatixPalinsestoProgramEvent.newInstance(mGarsatixPalinsestoResponse.programsList.get(position), view));
				}
			});

		}
		return convertView;
	}

	class ViewHolder extends ViewHolderAdv {
		TextView dataProgramma;
		TextView nomeProgramma;
		ImageView image;
		ImageView ivOnAir;
		ImageView options;
	}

	class HeaderViewHolder {
		TextView day;
	}

	/**
	 * The response is stored before the parent gets the program list, so the index and indexOnAir
	 * lookups match the rows being shown.
	 */
	public void setData(GarsatixPalinsestoResponse data) {
		this.mGarsatixPalinsestoResponse = data;
		super.setData(this.mGarsatixPalinsestoResponse.programsList);

	}

}
