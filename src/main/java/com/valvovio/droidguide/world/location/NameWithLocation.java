/*
 * Base for named, scored objects with coordinates. Subclasses supply the id, name, score, icon and
 * position, and this class adds comparators, distance calculation and a stored integer distance.
 * setDistanceTo measures from a point and stores the result. getDistance, DISTANCE_COMPARATOR and
 * the score-distance comparators read that stored value, so distance-based sorting needs
 * setDistanceTo to run first. Equality and hash code rest on getId alone.
 */
package com.valvovio.droidguide.world.location;

import android.location.Location;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * An object that has an name and a location.
 */
public abstract class NameWithLocation implements Searchable {

	/**
	 * Orders by name ignoring case; equal names fall back to higher score first.
	 */
	public static final Comparator<NameWithLocation> CASE_INSENSITIVE_ORDER =
			new Comparator<NameWithLocation>() {
				@Override
				public int compare(NameWithLocation lhs, NameWithLocation rhs) {
					int nameDistance =
							String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
					if (nameDistance == 0) {
						nameDistance = NameWithLocation.SCORE_COMPARATOR.compare(lhs, rhs);
					}
					return nameDistance;
				}
			};

	/**
	 * The arguments are swapped so higher scores sort first.
	 */
	public static final Comparator<NameWithLocation> SCORE_COMPARATOR =
			new Comparator<NameWithLocation>() {
				@Override
				public int compare(NameWithLocation lhs, NameWithLocation rhs) {
					return Double.compare(rhs.getScore(), lhs.getScore());
				}
			};

	/**
	 * Reads the stored distance, which is 0 until setDistanceTo runs, so unmeasured items sort as
	 * nearest.
	 */
	public static final Comparator<NameWithLocation> DISTANCE_COMPARATOR =
			new Comparator<NameWithLocation>() {
				@Override
				public int compare(NameWithLocation lhs, NameWithLocation rhs) {
					return Double.compare(lhs.getDistance(), rhs.getDistance());
				}
			};

	/**
	 * Maps a point to one cell of a hash_size by hash_size grid: cx comes from latitude, cy from
	 * longitude, and the index is cx * hash_size + cy. With hash_size 10, lat 0 and lng 0 give cx
	 * 5 and cy 5, so cell 55.
	 */
	public static long geoHashCell(Location location, int hash_size) {
		long cx = (long) (hash_size * ((location.getLatitude() + 90.0) / 180.0));
		long cy = (long) (hash_size * ((location.getLongitude() + 180.0) / 360.0));

		return cx * hash_size + cy;
	}

	/**
	 * Orders by a distance factor: 1 beyond valuePerDistance, otherwise
	 * valuePerDistance / distance capped at extraMax.
	 */
	public static Comparator<NameWithLocation> getScoreDistanceComparator(
			final double valuePerDistance, final double extraMax) {
		return new Comparator<NameWithLocation>() {

			// With valuePerDistance 1000 and extraMax 5: distance 2000 scores 1, distance 500
			// scores 2, distance 100 would score 10 and is capped at 5, and distance 0 scores 5.
			// Sorting is ascending, so lower factors, which are the farther places, come first.
			private double getScore(NameWithLocation nameWithLocation) {
				double reqDistance = nameWithLocation.getDistance();
				double score;
				if (reqDistance > valuePerDistance) {
					score = 1;
				} else if (reqDistance == 0) {
					score = extraMax;
				} else {
					score = valuePerDistance / reqDistance;
					if (score > extraMax) {
						score = extraMax;
					}
				}
				return score;
			}

			@Override
			public int compare(NameWithLocation lhs, NameWithLocation rhs) {
				return Double.compare(getScore(lhs), getScore(rhs));
			}

		};
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An object of another class is equal when this id equals its toString, so a String
		// holding the id matches. The reverse check on that String does not hold.
		if (!(this.getClass().equals(obj.getClass()))) {
			// Different class types, we'll have to do a string comparison.
			return this.getId().equals(obj.toString());
		}
		final NameWithLocation other = (NameWithLocation) obj;
		return getId().equals(other.getId());
	}

	private int distance = 0;

	public int getDistance() {
		return distance;
	}

	public float getDistanceTo(double lat, double lng) {
		float distance;
		double latitude = getLatitude();
		double longitude = getLongitude();
		// A position of exactly (0,0) is taken as no coordinates and gives Float.MAX_VALUE instead
		// of a real distance.
		if ((latitude == 0 && longitude == 0)) {
			distance = Float.MAX_VALUE;
		} else {
			float[] results = new float[1];
			// Android's distanceBetween writes the distance in metres into results[0].
			Location.distanceBetween(lat, lng, latitude, longitude, results);
			distance = results[0];
		}
		return distance;
	}

	public float getDistanceTo(Location loc) {
		return getDistanceTo(loc.getLatitude(), loc.getLongitude());
	}

	public float getDistanceTo(NameWithLocation place) {
		return getDistanceTo(place.getLatitude(), place.getLongitude());
	}

	@Override
	public abstract String getIcon();

	@Override
	@Nonnull
	public abstract String getId();

	/**
	 * Path of the image that is used to represent this place object.
	 */
	public String getImagePath() {
		return getId();
	}

	public abstract double getLatitude();

	public Location getLocation() {
		Location location = new Location((String) null);
		location.setLatitude(getLatitude());
		location.setLongitude(getLongitude());
		return location;
	}

	public abstract double getLongitude();

	@Override
	public abstract String getName();

	@Override
	public abstract double getScore();

	/**
	 * Drawable resource ID of the icon for this object.
	 */
	public abstract int getUsableIcon();

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	protected void setDistance(float distance) {
		// The no-coordinates marker becomes Integer.MAX_VALUE so such items sort last under
		// DISTANCE_COMPARATOR. Other distances are truncated to whole metres.
		if (distance == Float.MAX_VALUE) {
			this.distance = Integer.MAX_VALUE;
		} else {
			this.distance = (int) distance;
		}
	}

	public void setDistanceTo(double lat, double lng) {
		setDistance(getDistanceTo(lat, lng));
	}

	public void setDistanceTo(Location location) {
		setDistanceTo(location.getLatitude(), location.getLongitude());
	}

	public void setDistanceTo(NameWithLocation place) {
		setDistanceTo(place.getLatitude(), place.getLongitude());
	}

}
