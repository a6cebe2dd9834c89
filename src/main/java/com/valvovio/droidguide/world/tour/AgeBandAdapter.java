/*
 * Feeds a ListView with one row per AgeBand, showing the plural label, age range and count, with
 * plus and minus buttons. The buttons change the count on the AgeBand objects in the caller's
 * list, so the caller reads the chosen numbers straight from that list.
 */
package com.valvovio.droidguide.world.tour;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valvovio.droidguide.world.R;

import java.util.List;

public class AgeBandAdapter extends BaseAdapter {
	private List<AgeBand> itemsList;
	private LayoutInflater inflater;
	private Activity context;

	public AgeBandAdapter(Activity context, List<AgeBand> itemsList) {
		this.itemsList = itemsList;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Sums the counts over every band, so the cap applies to the whole party and not to each band.
	 * For example, counts 4, 3 and 2 give 9.
	 */
	private int getTravelersCount() {
		int total = 0;
		for (int i = 0; i < itemsList.size(); i++) {
			total += itemsList.get(i).getCount();
		}
		return total;
	}

	@Override
	public int getCount() {
		return itemsList.size();
	}

	@Override
	public Object getItem(int i) {
		return itemsList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View v = convertView;
		if (v == null) {
			// Rows are recycled, and the listeners below are set again on every call so a reused
			// row acts on its new item.
			v = inflater.inflate(R.layout.age_bands_list_item, null);
		}

		// get updated item object
		final AgeBand currentItem = (AgeBand) getItem(position);

		final TextView tvCaption = (TextView)v.findViewById(R.id.tvCaption);
		final TextView tvAge = (TextView)v.findViewById(R.id.tvAge);
		final TextView tvCount = (TextView)v.findViewById(R.id.tvCount);
		Button btnInc = (Button)v.findViewById(R.id.btnInc);
		Button btnDec = (Button)v.findViewById(R.id.btnDec);

		// update views in row view

		tvCaption.setText(currentItem.getPluralDescription());
		tvAge.setText(String.valueOf(currentItem.getMinAge()) + " - " + String.valueOf(currentItem.getMaxAge()));
		tvCount.setText(String.valueOf(currentItem.getCount()));

		btnInc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Allows at most 9 travelers in total. With 4 adults and 5 children, the sum is 9
				// and a tap adds no one.
				if (getTravelersCount() < 9) {
					currentItem.setCount(currentItem.getCount() + 1);
					// Only this row's text is refreshed, so the adapter does not need
					// notifyDataSetChanged.
					tvCount.setText(String.valueOf(currentItem.getCount()));
				}
			}
		});

		btnDec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The count never goes below zero.
				if (currentItem.getCount() > 0) {
					currentItem.setCount(currentItem.getCount() - 1);
					tvCount.setText(String.valueOf(currentItem.getCount()));
				}
			}
		});
		return v;
	}
}
