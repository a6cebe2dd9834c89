/*
 * Binds a list of bookings to rows of a shared list-item layout.
 */
package com.valvovio.droidguide.world.booking;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvovio.droidguide.util.BaseListAdapter;
import com.valvovio.droidguide.world.R;

import java.util.List;

public class BookingsAdapter extends BaseListAdapter<Booking> {
	public BookingsAdapter(List<Booking> items, Context context) {
		super(items, R.layout.good_to_know_list_item, context);
	}

	/**
	 * Each row shows the booking's date range including the night count, beside the fixed booking
	 * icon from getUsableIcon.
	 */
	@Override
	public void instantiateView(View view, Booking item) {
		((TextView) view.findViewById(R.id.caption)).setText(item.getWhen(true));
		((ImageView) view.findViewById(R.id.icon)).setImageResource(item.getUsableIcon());
	}
}
