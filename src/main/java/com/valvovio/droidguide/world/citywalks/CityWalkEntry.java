/*
 * One stop of a city walk, built from a Place, a server JSON object or a sync map. It keeps its
 * own id, title, coordinates and searchable URL, and takes byline, icon, image, picture, score and
 * snippet from its resolved place. When no place is set, it falls back to null, "generic" or 0.
 * The place is set either at construction from a Place or later by loadPlace's callback. toJson
 * writes the stored fields, and CityWalk adds the ordinal.
 */
package com.valvovio.droidguide.world.citywalks;

import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.valvovio.droidguide.world.GuideUrl;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.image.Icons;
import com.valvovio.droidguide.world.location.NameWithLocation;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Searchable;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class CityWalkEntry extends NameWithLocation implements Serializable {
    private String id;
    private String title;
    private double lat;
    private double lng;
    private String searchableUrl;

    /**
     * Null for entries built from JSON or a map until a loadPlace lookup succeeds.
     */
    private Place place;

    public CityWalkEntry(Place place) {
        this.id = place.getId();
        this.title = place.getName();
        this.lat = place.getLatitude();
        this.lng = place.getLongitude();
        this.searchableUrl = place.getUrl();
        this.place = place;
    }

    /**
     * All five keys are required; getString and getDouble throw JSONException when one is missing.
     */
    public CityWalkEntry(JSONObject data) throws JSONException {
        this.id = data.getString("entry_id");
        this.lat = data.getDouble("lat");
        this.lng = data.getDouble("lng");
        this.title = data.getString("title");
        this.searchableUrl = data.getString("searchable_url");
    }

    /**
     * Missing keys give null or 0. Coordinates are parsed from their string form, so numbers and
     * numeric strings both work, and any other text throws NumberFormatException.
     */
    public CityWalkEntry(Map data) {
        Object entryId = data.get("entry_id");
        this.id = entryId == null ? null : entryId.toString();
        Object lat = data.get("lat");
        this.lat = lat == null ? 0 : Double.parseDouble(lat.toString());
        Object lng = data.get("lng");
        this.lng = lng == null ? 0 : Double.parseDouble(lng.toString());
        Object title = data.get("title");
        this.title = title == null ? null : title.toString();
        Object searchableUrl = data.get("searchable_url");
        this.searchableUrl = searchableUrl == null ? null : searchableUrl.toString();
    }

    @Override
    public String getByline() {
        if (place == null) {
            return null;
        }
        return place.getByline();
    }

    @Override
    public String getIcon() {
        // Any entry without a place shows the generic icon.
        if (place == null || !(place instanceof Searchable)) {
            return "generic";
        }
        return place.getIcon();
    }

    @Nonnull
    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getImageId() {
        return place == null ? null : place.getImageId();
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    @Override
    public double getLongitude() {
        return lng;
    }

    @Override
    public String getName() {
        // An empty title is filled from the place and kept, so later toJson calls write that name
        // too.
        if (Strings.isNullOrEmpty(title) && place != null) {
            title = place.getName();
        }

        return title;
    }

    @Nullable
    @Override
    public String getPictureUrl() {
        return place == null ? null : place.getPictureUrl();
    }

    /**
     * Returns a place if it's already loaded via the url. Use loadPlace to load place from LocationStore.
     */
    @Nullable
    public NameWithLocation getPlace() {
        return place;
    }

    @Override
    public double getScore() {
        return place == null ? 0 : place.getScore();
    }

    @Override
    public String getSnippet() {
        return place == null ? null : place.getSnippet();
    }

    @Nullable
    @Override
    public String getThumbnailUrl() {
        return place == null ? null : place.getThumbnailUrl();
    }

    @Override
    public String getUrl() {
        return searchableUrl;
    }

    @Override
    public int getUsableIcon() {
        String icon = getIcon();
        // Maps a null icon name to the generic drawable; otherwise the name is looked up through
        // Icons.
        return icon == null ? R.drawable.ic_act_generic : Icons.iconForActivity(icon);
    }

    /**
     * Does nothing without a searchable URL. The callback runs on the direct executor, so place
     * may be set on whatever thread completes the future, possibly after this returns. A failure
     * is only logged and leaves place unchanged, and a null result sets it to null.
     */
    public void loadPlace(LocationStore store) {
        if (!Strings.isNullOrEmpty(searchableUrl)) {
            GuideUrl url = new GuideUrl(searchableUrl);
            Futures.addCallback(url.getPlaceFuture(store), new FutureCallback<Place>() {
                @Override
                public void onFailure(Throwable t) {
                    Log.w("GuideApp", "CityWalkEntry missing place: " + searchableUrl, t);
                }

                @Override
                public void onSuccess(@Nullable Place r) {
                    CityWalkEntry.this.place = r;
                }
            }, MoreExecutors.directExecutor());
        }
    }

    /**
     * No ordinal is written here; CityWalk.serializeEntries adds it by list position.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("lat", lat);
        entry.put("lng", lng);
        entry.put("title", title);
        entry.put("searchable_url", searchableUrl);
        entry.put("entry_id", id);
        entry.put("duration_to_next", 0);
        entry.put("duration", 0);
        entry.put("user_location_entry", false);
        return entry;
    }
}
