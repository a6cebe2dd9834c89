/*
 * Holds one search candidate of several possible types behind a single Object field. It answers
 * id, coordinate and score queries by testing the runtime type with instanceof and casting. Each
 * getCandidateAs method returns the cast candidate, or null when the type differs. The combined
 * getters try the types in a fixed order and fall back to null when none match. Distance is not
 * derived from the candidate; it stays null until setDistance is called.
 */
package com.valvovio.droidguide.world.suggestions;

import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.HtmlPage;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Poi;

/**
 * Wraps a candidate, providing a bunch of methods to query the candidate
 * in a polymorphic manner.
 */
public class CandidateWrapper {
	private Object candidate;
	private Double distance;

	public CandidateWrapper(HtmlPage candidate) {
		this.candidate = candidate;
		distance = null;
	}

	public CandidateWrapper(LocationSnippet candidate) {
		this.candidate = candidate;
		distance = null;
	}

	public CandidateWrapper(Poi candidate) {
		this.candidate = candidate;
		distance = null;
	}

	public CandidateWrapper(LocAndActivities candidate) {
		this.candidate = candidate;
		distance = null;
	}

	public ActivityData getCandidateAsActivity() {
		return isCandidateActivity() ? (ActivityData) candidate : null;
	}

	public LocAndActivities getCandidateAsActivityAndLocation() {
		return isCandidateActivityAndLocation() ? (LocAndActivities) candidate
				: null;
	}

	public HtmlPage getCandidateAsArticle() {
		return isCandidateArticle() ? (HtmlPage) candidate : null;
	}

	public LocationSnippet getCandidateAsLocation() {
		return isCandidateLocation() ? (LocationSnippet) candidate : null;
	}

	public Poi getCandidateAsPoi() {
		return isCandidatePoi() ? (Poi) candidate : null;
	}

	/**
	 * Types are tried in this order: article, POI, location snippet, then LocAndActivities. A
	 * LocAndActivities candidate takes its id from its location snippet, and any other type yields
	 * null.
	 */
	public String getCandidateId() {
		return isCandidateArticle() ? getCandidateAsArticle().getId() : isCandidatePoi() ? getCandidateAsPoi()
				.getId() : isCandidateLocation() ? getCandidateAsLocation()
				.getId() : isCandidateActivityAndLocation() ? getCandidateAsActivityAndLocation()
				.getLocation().getId() : null;
	}

	/**
	 * Articles have no coordinates here and return null. A LocAndActivities candidate reads its
	 * position from its location snippet. getCandidateLongitude follows the same rules.
	 */
	public Double getCandidateLatitude() {
		return isCandidatePoi() ? Double.valueOf(getCandidateAsPoi().getLatitude()) : isCandidateLocation() ? Double.valueOf(getCandidateAsLocation()
				.getLatitude()) : isCandidateActivityAndLocation() ? Double.valueOf(getCandidateAsActivityAndLocation()
				.getLocation().getLatitude()) : null;
	}

	public Double getCandidateLongitude() {
		return isCandidatePoi() ? Double.valueOf(getCandidateAsPoi().getLongitude()) : isCandidateLocation() ? Double.valueOf(getCandidateAsLocation()
				.getLongitude()) : isCandidateActivityAndLocation() ? Double.valueOf(getCandidateAsActivityAndLocation()
				.getLocation().getLongitude()) : null;
	}

	/**
	 * A LocAndActivities candidate is scored by its activity data, not by its location. Any
	 * unmatched type gives null.
	 */
	public Double getCandidateScore() {
		return isCandidateArticle() ? Double.valueOf(getCandidateAsArticle().getScore()) : isCandidatePoi() ? Double.valueOf(getCandidateAsPoi()
				.getScore()) : isCandidateLocation() ? Double.valueOf(getCandidateAsLocation().getScore()) : isCandidateActivityAndLocation() ? Double.valueOf(getCandidateAsActivityAndLocation()
				.getActivityData().getScore()) : null;
	}

	/**
	 * This is the Class toString form, for example "class
	 * com.valvovio.droidguide.world.location.Poi", not a simple name.
	 */
	public String getCandidateType() {
		return candidate.getClass().toString();
	}

	public Double getDistance() {
		return distance;
	}

	public boolean isCandidateActivity() {
		return candidate instanceof ActivityData;
	}

	public boolean isCandidateActivityAndLocation() {
		return candidate instanceof LocAndActivities;
	}

	public boolean isCandidateArticle() {
		return candidate instanceof HtmlPage;
	}

	public boolean isCandidateLocation() {
		return candidate instanceof LocationSnippet;
	}

	public boolean isCandidatePoi() {
		return candidate instanceof Poi;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}
}
