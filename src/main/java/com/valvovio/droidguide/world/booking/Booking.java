/*
 * Represents a user's reservation read from JSON and shown as a Place. Most display getters
 * delegate to the booked place. That place is resolved lazily by getPlace from the last used
 * location store or the offline guide containing the booking's location, then cached. The
 * remaining getters return fixed nulls, zeros or false. The class also builds the reservation
 * details link and the date-range text shown by BookingsAdapter.
 */
package com.valvovio.droidguide.world.booking;

import android.content.Context;

import com.google.common.base.Strings;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.tour.Tour;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class Booking extends Place implements Serializable {
	/**
	 * Weekday, day of month and abbreviated month, for example "Mon, 3 Jun".
	 */
	public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("E, d MMM");

	/**
	 * Compares b2 to b1, so sorting puts the latest arrival first.
	 */
	public static final Comparator<Booking> DATE_COMPARATOR = new Comparator<Booking>() {
		@Override
		public int compare(Booking b1, Booking b2) {
			return b2.arrival.compareTo(b1.arrival);
		}
	};

	/**
	 * transient, so the raw JSON is not written when a Booking is serialized.
	 */
	private final transient JSONObject jsonObject;
	private String id;
	private String poiId;
	private String locId;
	private int nights;
	private String pincode;
	private Date arrival;
	private Place place;

	public Booking(JSONObject jsonObject) throws JSONException {
		this.jsonObject = jsonObject;
		this.id = jsonObject.getString("id");
		this.poiId = jsonObject.getString("poi_id");
		this.locId = jsonObject.getString("loc_id");
		long seconds = jsonObject.getLong("arrival_date");
		// arrival_date is in seconds, and the long multiplication converts it to milliseconds
		// without int overflow.
		this.arrival = new Date(1000 * seconds);
		// A missing length_of_stay gives 0 nights, and getWhen then shows only the arrival date.
		this.nights = jsonObject.optInt("length_of_stay");
		this.pincode = Network.optString(jsonObject, "pincode");
	}

	/**
	 * Tour ids are looked up as tours, and every other id as a slim POI.
	 */
	private Place getPlace(LocationStore locationStore) {
		if (Tour.isTourId(poiId)) {
			return locationStore.getTour(poiId);
		}
		return locationStore.getSlimPoi(poiId);
	}

	@Override
	public String getByline() {
		Place place = getPlace();
		return place == null ? null : place.getByline();
	}

	@Override
	public String getDescriptionHtml(LocationStore locationStore) {
		return null;
	}

	public String getDetailsUrl() {
		// The booking id and pincode are URL-encoded as query parameters.
		StringBuilder result = new StringBuilder("https://secure.booking.com/myreservations.en-us.html");
		result.append("?bn=").append(Network.urlEncode(id));
		result.append("&pincode=").append(Network.urlEncode(pincode));
		result.append("&aid=YOUR_AFFILIATE_ID");
		return result.toString();
	}

	@Override
	public String getIcon() {
		return null;
	}

	@Override
	@Nonnull
	public String getId() {
		return id;
	}

	@Override
	public String getImageId() {
		Place place = getPlace();
		// Returns an empty string rather than null when the place cannot be resolved.
		return place == null ? "" : place.getImageId();
	}

	@Override
	public String getIntro() {
		return null;
	}

	@Override
	public double getLatitude() {
		return 0;
	}

	@Override
	public String getListViewPrice() {
		return null;
	}

	@Override
	public double getLongitude() {
		return 0;
	}

	@Override
	public String getName() {
		Place place = getPlace();
		return place == null ? null : place.getName();
	}

	@Override
	@Nullable
	public String getParentId() {
		return locId;
	}

	@Override
	public String getPictureUrl() {
		Place place = getPlace();
		return place == null ? null : place.getPictureUrl();
	}

	@Nullable
	public Place getPlace() {
		if (this.place != null) {
			return this.place;
		}
		if (!Strings.isNullOrEmpty(poiId)) {
			Place place = null;
			LocationStore takenFrom = LocationStore.getLastUsedStore();
			if (takenFrom != null) {
				place = getPlace(takenFrom);
			}
			if (place == null) {
				String locationId = LocationStoreInstaller.getOfflineGuideContaining(getParentId());
				// Skips the offline guide when it is the same store that was already searched.
				if (locationId != null && (takenFrom == null || !locationId.equals(takenFrom.getGuideId()))) {
					place = getPlace(LocationStore.getStore(locationId));
				}
			}
			if (place != null) {
				this.place = place;
			}
		}
		return place;
	}

	@Override
	public String getPrice() {
		return null;
	}

	@Override
	public double getScore() {
		return 0;
	}

	@Override
	public String getSnippet() {
		Place place = getPlace();
		return place == null ? null : place.getSnippet();
	}

	@Override
	public String getThumbnailUrl() {
		Place place = getPlace();
		return place == null ? null : place.getThumbnailUrl();
	}

	@Override
	public String getUrl() {
		Place place = getPlace();
		return place == null ? null : place.getUrl();
	}

	@Override
	public int getUsableIcon() {
		return R.drawable.mylocation;
	}

	@Override
	public String getWebsiteUrl() {
		return null;
	}

	/**
	 * Shows the arrival date, and with nights > 0 adds " - " and the departure. For example, 3
	 * nights shows arrival, then arrival plus three days, and with withNights the localized nights
	 * text in parentheses. DAY_OF_YEAR addition carries over month and year ends.
	 */
	public String getWhen(boolean withNights) {
		StringBuilder result = new StringBuilder(DATE_FORMAT.format(arrival));
		if (nights > 0) {
			result.append(" - ");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(arrival);
			calendar.add(Calendar.DAY_OF_YEAR, nights);
			result.append(DATE_FORMAT.format(calendar));
			if (withNights) {
				Context context = App.get();
				result.append(" (").append(context.getString(R.string.x_nights, nights)).append(")");
			}
		}
		return result.toString();
	}

	@Override
	public boolean hasImage() {
		Place place = getPlace();
		return place != null && place.hasImage();
	}

	@Override
	public boolean hasLongerDescription() {
		return false;
	}

	/**
	 * True when the given location's id equals this booking's loc_id.
	 */
	public boolean inLocation(LocationSnippet location) {
		return location.getId().equals(locId);
	}

	@Override
	public boolean isContentGenerated() {
		return false;
	}

	/**
	 * True when the place's id equals this booking's poi_id.
	 */
	public boolean isFor(Place place) {
		return poiId.equals(place.getId());
	}
}
