/*
 * Wraps a reference to a POI, location, tour or section, picked by whichever id is non-empty, and
 * adds per-activity scores, an overall score and price data. Most display getters resolve the
 * underlying Place lazily through getPlace, which loads it from a LocationStore and caches it in a
 * transient field; sections go through getHtmlPage instead, which is also cached. Scores are
 * filled by addScore and read back by scoreForTag, scoreForTags and the tag range queries. Prices
 * resolve in order: an explicit value with its currency, then the stored euro value, then the
 * place's price string, then the free-text indication.
 */
package com.valvovio.droidguide.world.location;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.currency.CurrencyService;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.tour.Tour;
import com.valvovio.droidguide.world.userpoi.UserPoi;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Feature refers to a POI, a location, a tour or a section, and carries
 * its scores per activity and its price.
 */
public class Feature extends Place implements Serializable {
    /**
     * Maps activity id to score; tagsFor matches these keys by prefix.
     */
    private Map<String, Double> scores = Maps.newHashMap();
    /**
     * Highest score passed to addScore other than review_score and hipster, unless it is
     * overwritten by setScore or by the copy constructor.
     */
    private double score = 0d;
    private String poiId;
    private String locationId;
    private String tourId;
    private String vendorLocationId;
    private String sectionId;
    private String parent;
    private String bookingCode;
    private String name;
    private double lat;
    private double lng;
    // Not serialized.
    private transient HtmlPage htmlPage;
    private transient LocationStore locationStore;
    /**
     * Resolved place cache. It is preset for user POIs and otherwise filled on the first getPlace
     * call; being transient, it is looked up again after deserialization.
     */
    private transient Place place;
    private String priceIndication;
    private String priceCurrency;
    private double price;
    /**
     * Set by setDistance so callers can tell an unset distance from a computed one.
     */
    private boolean distanceCalculated = false;

    public Feature(Feature feature) {
        // Copies the ids, name, position, store and score, and copies the price value only when
        // one is set. The copy starts with an empty scores map, no price indication and no cached
        // place or page.
        this(feature.poiId, feature.locationId, feature.tourId, feature.vendorLocationId, feature.sectionId, feature.parent,
                feature.bookingCode, feature.name, feature.lat, feature.lng, feature.locationStore);
        score = feature.score;
        if (feature.priceValueSet()) {
            setPriceValue(feature.getPriceValue());
        }
    }

    public Feature(UserPoi userPoi) {
        this(userPoi.getId(), null, null, null, null, userPoi.getParentId(), null,
                userPoi.getName(), userPoi.getLatitude(), userPoi.getLongitude(), null);
        // Presetting the place makes getPlace return the user POI itself, so no store lookup
        // happens even though no store is held.
        place = userPoi;
    }

    public Feature(String poiId, String locId, String tourId, String vendorLocationId,
                   String sectionId, String parent,
                   String bookingCode, String name, double lat, double lng,
                   LocationStore locationStore) {
        this.poiId = poiId;
        this.locationId = locId;
        this.tourId = tourId;
        this.vendorLocationId = vendorLocationId;
        this.sectionId = sectionId;
        this.parent = parent;
        this.bookingCode = bookingCode;
        this.name = name;
        this.lat = lat;
        this.lng = lng;
        this.locationStore = locationStore;
    }

    /**
     * Tries three sources in order: the explicit price in its own currency, then the stored value
     * formatted as euros, then the place's price string. For example, a price of 0 with a stored
     * value of 12 formats 12 EUR in the user's currency. Returns null when none of these applies.
     */
    private String getPriceString(boolean approx) {
        String s;
        if (price > 0 && !Strings.isNullOrEmpty(priceCurrency)) {
            s = CurrencyService.get().formatToUsersCurrency(price, priceCurrency, approx);
        } else {
            double eur = getPriceValue();
            if (eur > 0) {
                s = CurrencyService.get().formatToUsersCurrency(eur, "EUR", approx);
            } else {
                Place place = getPlace(locationStore);
                s = place != null ? place.getPrice() : null;
            }
        }
        return s;
    }

    /**
     * Collects score keys whose value lies in the half-open range [lower_bound, upper_bound) and
     * that start with any of the given activity ids; the break adds each key at most once. Keys
     * come in map iteration order, and null is returned, not an empty list, when nothing matches.
     * For example, scores {beach_family=9.95, beach=5} give [beach_family] for
     * tagsBestFor("beach") and [beach] for tagsGoodFor("beach").
     */
    private List<String> tagsFor(String[] activity_ids, double lower_bound, double upper_bound) {
        List<String> result = null;
        for (Map.Entry<String, Double> entry : scores.entrySet()) {
            double value = entry.getValue();
            if (!(value < lower_bound) && !(value >= upper_bound)) {
                String score_tag_id = entry.getKey();
                for (String str : activity_ids) {
                    if (score_tag_id.startsWith(str)) {
                        if (result == null) {
                            result = Lists.newArrayList();
                        }
                        result.add(score_tag_id);
                        break;
                    }
                }
            }
        }
        return result;
    }

    public void addScore(double s, String activityId) {
        scores.put(activityId, s);
        // The overall score keeps the maximum. For example, addScore(7, "beach") then addScore(9,
        // "review_score") leaves score at 7, while both entries stay in the map.
        if (!"review_score".equals(activityId) && !"hipster".equals(activityId)) {
            score = Math.max(score, s);
        }
    }

    public Set<String> getActivityIds() {
        // Returns the live key set of the scores map, so removing keys through it also removes
        // their scores.
        return scores.keySet();
    }

    @Override
    public String getBookingCode() {
        // Strip the "bkn__" prefix.
        if (!Strings.isNullOrEmpty(this.bookingCode) && this.bookingCode.startsWith("bkn__")) {
            // The stripped value replaces the field, so later calls return it unchanged; for
            // example, bkn__ABC becomes ABC.
            this.bookingCode = this.bookingCode.substring("bkn__".length());
        }
        return bookingCode;
    }

    @Override
    public String getByline() {
        Place place = getPlace(locationStore);
        return place != null ? place.getByline() : null;
    }

    @Override
    public String getDescriptionHtml(LocationStore locationStore) {
        Place place = getPlace(locationStore);
        return place != null ? place.getDescriptionHtml(locationStore) : null;
    }

    public HtmlPage getHtmlPage(LocationStore locationStore) {
        // Only sections resolve a page; a null store or a non-section leaves it null. The page is
        // cached, so a later call with another store still returns the first page.
        if (htmlPage == null && locationStore != null) {
            if (isSection()) {
                htmlPage = locationStore.getHtmlPage(sectionId);
            }
        }
        return htmlPage;
    }

    @Override
    public String getIcon() {
        String icon;
        Place place = getPlace(locationStore);
        if (place != null) {
            icon = place.getIcon();
        } else {
            HtmlPage htmlPage = getHtmlPage(locationStore);
            icon = htmlPage != null ? htmlPage.getIcon() : null;
        }
        return icon;
    }

    @Override
    public String getId() {
        // Precedence is POI, then location, then tour, then section; a feature with none of these
        // ids gets an empty string.
        return isPoi() ? poiId : (isLocation() ? locationId : (isTour() ? tourId : (isSection() ? sectionId : "")));
    }

    @Override
    public String getImageId() {
        // A section with no page loaded from the store has no image id.
        if (sectionId != null) {
            HtmlPage htmlPage = getHtmlPage(locationStore);
            return htmlPage != null ? htmlPage.getImageId() : null;
        }
        // For POIs, locations and tours the image id is the feature's own id.
        return getId();
    }

    @Override
    public String getIntro() {
        Place place = getPlace(locationStore);
        return place != null ? place.getIntro() : null;
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    @Override
    public String getListViewPrice() {
        return getPriceString(true);
    }

    public String getLocationId() {
        return locationId;
    }

    public LocationSnippet getLocationSnippet() {
        // Resolves through the bundled store rather than the feature's own store, unless a place
        // was already cached by an earlier lookup.
        return !isLocation() ? null : (LocationSnippet) getPlace(LocationStore.getBundledStore());
    }

    @Override
    public double getLongitude() {
        return lng;
    }

    @Override
    public String getName() {
        return name;
    }

    @Nullable
    @Override
    public String getParentId() {
        return parent;
    }

    @Override
    public String getPictureUrl() {
        String url;
        // POIs, tours and locations build the URL in Place. Any other feature delegates to its
        // resolved place, which for sections is null because getPlace loads none for them.
        if (isPoi() || isTour() || isLocation()) {
            url = super.getPictureUrl();
        } else {
            Place place = getPlace(locationStore);
            url = place != null ? place.getPictureUrl() : null;
        }
        return url;
    }

    public Place getPlace(LocationStore defaultLocationStore) {
        // A non-null argument wins over the feature's own store; the own store is only a fallback
        // when null is passed.
        if (defaultLocationStore == null && locationStore != null) {
            defaultLocationStore = locationStore;
        }
        // Once cached, the place is returned whatever store is passed, and sections never resolve
        // one. A lookup that returned null is tried again on the next call.
        if (place == null && defaultLocationStore != null) {
            if (isPoi()) {
                place = defaultLocationStore.getSlimPoi(poiId);
            } else if (isLocation()) {
                place = defaultLocationStore.getSlimLocation(locationId);
            } else if (isTour()) {
                place = defaultLocationStore.getTour(tourId);
            }
        }
        return place;
    }

    public String getPoiId() {
        return poiId;
    }

    @Override
    public String getPrice() {
        String price = getPriceString(false);
        // The free-text indication from setPrice is used only when neither a numeric price nor a
        // place price exists.
        if (price == null) {
            price = priceIndication;
        }
        return price;
    }

    @Override
    public double getScore() {
        return score;
    }

    public Map<String, Double> getScores() {
        return scores;
    }

    public String getSectionId() {
        return sectionId;
    }

    @Override
    public String getSnippet() {
        Place place = getPlace(locationStore);
        String snippet;
        if (place != null) {
            snippet = place.getSnippet();
        } else {
            HtmlPage htmlPage = getHtmlPage(locationStore);
            snippet = htmlPage != null ? htmlPage.getSnippet() : null;
        }
        return snippet;
    }

    @Override
    public String getThumbnailUrl() {
        String url;
        if (isPoi() || isTour() || isLocation()) {
            url = super.getThumbnailUrl();
        } else {
            Place place = getPlace(locationStore);
            url = place != null ? place.getThumbnailUrl() : null;
        }
        return url;
    }

    public String getTourCode() {
        return !isTour() ? null : Tour.codeFor(tourId);
    }

    public String getTourId() {
        return tourId;
    }

    public String getTourProvider() {
        return !isTour() ? null : Tour.providerFor(tourId);
    }

    @Override
    public String getUrl() {
        // Each id is URL-encoded into a single path segment, with the same precedence as getId; a
        // feature with no id gets null.
        return isPoi() ? String.format("/poi/%s", Network.urlEncode(poiId)) :
                isLocation() ? String.format("/loc/%s", Network.urlEncode(locationId)) :
                        isTour() ? String.format("/tour/%s", Network.urlEncode(tourId)) :
                                isSection() ? String.format("/section/%s", Network.urlEncode(sectionId)) : null;
    }

    @Override
    public int getUsableIcon() {
        Place place = getPlace(locationStore);
        return place != null ? place.getUsableIcon() : 0;
    }

    public String getVendorLocationId() {
        return vendorLocationId;
    }

    @Override
    public String getWebsiteUrl() {
        Place place = getPlace(locationStore);
        return place != null ? place.getWebsiteUrl() : null;
    }

    @Override
    public boolean hasImage() {
        Place place = getPlace(locationStore);
        return place != null ? place.hasImage() : false;
    }

    public boolean hasLocation() {
        // Coordinates (0, 0) count as no location.
        return lat != 0 || lng != 0;
    }

    @Override
    public boolean hasLongerDescription() {
        Place place = getPlace(locationStore);
        return place != null ? place.hasLongerDescription() : false;
    }

    @Override
    public boolean isContentGenerated() {
        Place place = getPlace(locationStore);
        return place != null ? place.isContentGenerated() : false;
    }

    public boolean isDistanceCalculated() {
        return distanceCalculated;
    }

    public boolean isLocation() {
        return !Strings.isNullOrEmpty(locationId);
    }

    public boolean isPoi() {
        return !Strings.isNullOrEmpty(poiId);
    }

    public boolean isSection() {
        return !Strings.isNullOrEmpty(sectionId);
    }

    public boolean isTour() {
        return !Strings.isNullOrEmpty(tourId);
    }

    public double scoreForTag(@Nonnull String tagId) {
        Double specificScore = scores.get(tagId);
        // Falls back to the overall score when the tag has no entry of its own.
        return specificScore == null ? this.score : specificScore;
    }

    /**
     * Multiply the scores of all Tag.
     */
    public double scoreForTags(List<Tag> tags) {
        // The product starts at 1, so an empty tag list yields 1; for example, tag scores 8 and 5
        // give 40.
        double score = 1d;
        for (Tag tag : tags) {
            score *= scoreForTag(tag.getActivityId());
        }
        return score;
    }

    @Override
    protected void setDistance(float distance) {
        super.setDistance(distance);
        distanceCalculated = true;
    }

    public void setLocationStore(LocationStore locationStore) {
        // For a location feature the given store must be non-null, because containsLocation is
        // called on it. A store that lacks the location is replaced by the store of the guide that
        // getOfflineGuideContaining returns, if any; otherwise it is kept. The cached place is not
        // reset.
        if (isLocation()) {
            // Use the offline guide containing the location if this store lacks it.
            if (!locationStore.containsLocation(locationId)) {
                String guideId = LocationStoreInstaller.getOfflineGuideContaining(locationId);
                if (guideId != null) {
                    locationStore = LocationStore.getStore(guideId);
                }
            }
        }
        this.locationStore = locationStore;
    }

    public void setPrice(String priceIndication) {
        this.priceIndication = priceIndication;
    }

    @Override
    public void setPriceValue(double value, String currency) {
        this.price = value;
        this.priceCurrency = currency;
        // Keeps its own value and currency so that getPriceString can prefer them over the stored
        // value.
        super.setPriceValue(value, currency);
    }

    public void setScore(double score) {
        this.score = score;
    }

    /**
     * Return all the ScoreTags this feature is particularly good for.
     */
    public List<String> tagsBestFor(String... activity_ids) {
        // Scores of 9.9 and above count as best.
        return tagsFor(activity_ids, 9.9, Double.MAX_VALUE);
    }

    /**
     * Return all the ScoreTag this Feature is good for.
     */
    public List<String> tagsFor(String... activity_ids) {
        return tagsFor(activity_ids, 0, Double.MAX_VALUE);
    }

    public List<String> tagsGoodFor(String... activity_ids) {
        // The range is [4, 9.9), so a tag reported by tagsBestFor is never also reported here.
        return tagsFor(activity_ids, 4, 9.9);
    }

    public void updatePriceValue() {
        if (!priceValueSet()) {
            // Leaves the price unset when no place can be resolved, for example for sections or
            // when no store is held.
            Place place = getPlace(locationStore);
            if (place != null) {
                setPriceValue(place.getPriceValue());
            }
        }
    }
}
