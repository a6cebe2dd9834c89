/*
 * Adapter that shows one row per TimeSlot, with date, time, period, price and a Book button. A tap
 * hands the row position to the BookListener, which can then look the slot up in its own list.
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

public class DateTimeAdapter extends BaseAdapter {
	private List<TimeSlot> itemsList;
	private LayoutInflater inflater;
	private BookListener bookListener;

	/**
	 * Receives the position of the row whose Book button was tapped.
	 */
	public interface BookListener {
		void makeBook(int position);
	}

	/**
	 * The Activity is used only to get the inflater. The listener has to be supplied separately.
	 */
	public DateTimeAdapter(Activity context, List<TimeSlot> itemsList) {
		this.itemsList = itemsList;
		this.inflater = LayoutInflater.from(context);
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
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.time_slots_list_item, null);
		}

		// get updated item object
		final TimeSlot currentItem = (TimeSlot) getItem(position);

		final Button button = (Button)v.findViewById(R.id.btnBook);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Calls bookListener with no null check, so setBookListener must be called before
				// any row can be tapped.
				bookListener.makeBook(position);
			}
		});
		((TextView)v.findViewById(R.id.txtDate)).setText(currentItem.getEventDate());
		((TextView)v.findViewById(R.id.txtTime)).setText(currentItem.getEventTime());
		((TextView)v.findViewById(R.id.txtPeriod)).setText(currentItem.getEventPeriod());
		((TextView)v.findViewById(R.id.txtPrice)).setText(currentItem.getPrice());

		return v;
	}

	public void setBookListener(BookListener listener) {
		this.bookListener = listener;
	}
}
