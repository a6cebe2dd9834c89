/*
 * Holds one hotel's availability, read field by field from a JSON object with defaults. The UI can
 * then ask for badge texts or the minimum price. Prices can be converted or formatted into the
 * user's currency through CurrencyService, using the hotel's currency_code.
 */
package com.valvovio.droidguide.world.booking;

import android.content.Context;

import com.google.common.collect.Lists;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.currency.CurrencyService;

import java.util.Currency;
import java.util.List;

import org.json.JSONObject;

/**
 * Availability of one hotel, parsed from a JSON search result.
 */
public class Availability {
	public final String hotelId;
	public final int ranking;

	/** True if is_smart_deal == 1; false for 0 or absent. */
	public final boolean smartDeal;

	public final boolean lastMinuteDeal;
	public final double lastMinuteDealPercentage;

	public final int availableRooms;

	public final double minPrice;
	public final double minTotalPrice;

	public final double maxPrice;
	public final double maxTotalPrice;

	public final String currencyCode;

	public Availability(JSONObject object) {
		hotelId = Network.optString(object, "hotel_id");
		// Missing integer fields default to 0, and the flags are true only for the exact value 1.
		ranking = object.optInt("ranking", 0);
		smartDeal = 1 == object.optInt("is_smart_deal", 0);
		lastMinuteDeal = 1 == object.optInt("is_last_minute_deal", 0);
		// optDouble without a default yields NaN when the key is missing, so every price field may
		// hold NaN.
		lastMinuteDealPercentage = object.optDouble("last_minute_deal_percentage");
		availableRooms = object.optInt("available_rooms", 0);
		minPrice = object.optDouble("min_price");
		minTotalPrice = object.optDouble("min_total_price");
		maxPrice = object.optDouble("max_price");
		maxTotalPrice = object.optDouble("max_total_price");
		currencyCode = Network.optString(object, "currency_code");
	}

	/** Returns badge or null. */
	public List<String> asBadge() {
		// Returns null for a minimum price below 1 (for example 0). Otherwise it returns a list
		// that may be empty.
		if (minPrice < 1) {
			return null;
		}
		Context context = App.get();
		List<String> result = Lists.newArrayList();
		// The scarcity badge appears only for 1 to 4 rooms; 0 rooms or 5 and more add nothing.
		if (availableRooms > 0 && availableRooms < 5) {
			result.add(context.getString(R.string.only_n_left, availableRooms));
		}
		if (smartDeal) {
			result.add(context.getString(R.string.value_deal));
		}
		return result;
	}

	/**
	 * @return Lowest price in hotel's default currency.
	 * @see #getMinPrice(Currency)
	 */
	public double getMinPrice() {
		return minPrice;
	}

	/**
	 * @param localCurrency
	 *          may be null
	 * @return Lowest price in local currency.
	 */
	public double getMinPrice(Currency localCurrency) {
		try {
			// A null localCurrency throws at getCurrencyCode, and the catch then returns the
			// unconverted minPrice. Any NullPointerException raised inside convert ends the same
			// way.
			return CurrencyService.get().convert(minPrice, currencyCode, localCurrency.getCurrencyCode());
		} catch (NullPointerException e) {
			return minPrice;
		}
	}

	public String pricePerNight() {
		return CurrencyService.get().formatToUsersCurrency(minPrice, currencyCode, false);
	}

	public String pricePerNightShort() {
		// Differs from pricePerNight only in passing true as the last argument to
		// formatToUsersCurrency.
		return CurrencyService.get().formatToUsersCurrency(minPrice, currencyCode, true);
	}
}
