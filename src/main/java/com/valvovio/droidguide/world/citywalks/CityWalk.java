/*
 * A city walk record, mapped to database columns through @Column, built from server JSON and
 * converted to and from a sync map. Its stops exist in two forms that are kept consistent lazily:
 * entriesJson holds the stored text, and entries holds the parsed list. getEntries parses the text
 * on its first call, getEntriesJson serializes the list when the text is null, and setEntries and
 * updateFromJsonSyncData replace the list and null the text. getName forces the parse, but
 * getPictureUrl and toString read entries as they stand, so they show stop data only after entries
 * have been parsed or set.
 */
package com.valvovio.droidguide.world.citywalks;

import android.location.Location;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.location.LocationChild;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Searchable;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.sync.Synchronizable;
import com.valvovio.droidguide.world.sync.SynchronizeService;
import com.valvovio.mapper.Column;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CityWalk contains the data that get's sent to the server.
 * Map represents the in-memory data object which e.g. contains entries and is'nt saved to the db
 */
public class CityWalk implements LocationChild, Searchable, Synchronizable, Serializable {
	@Column("_id") private String id;
	@Column("location_id") private String locationId;

    @Column("title") private String title;

	/**
	 * Read by getSnippet, which multiplies it by 1000 and truncates before formatting, e.g. 2.3456
	 * becomes 2345.
	 */
	@Column("distance") private double distanceKm;
    /**
     * The JSON constructor reads a double and casts it, so 12.9 is stored as 12.
     */
    @Column("duration") private int durationMinutes;

    private Double startLng;
    private Double startLat;

	/**
	 * Null until getEntries parses entriesJson, or until setEntries or updateFromJsonSyncData
	 * replace it.
	 */
	private List<CityWalkEntry> entries;

	/**
	 * Serialized form of the entries; getEntriesJson builds it from entries when it is null.
	 * setEntries and updateFromJsonSyncData clear it, so it is rebuilt from the new entries.
	 */
	@Column("entries_json") private String entriesJson;
	@Column("is_deleted") private boolean deleted;
	@Column("public") private boolean isPublic;
	@Column("created_from_bookmarks") private boolean createdFromBookmarks;
	
	@Column("walk_author_username") private String authorUsername;
	@Column("walk_author_userid") private String authorUserId;
	
	/**
	 * Only updateFromJsonSyncData sets it; getJsonSyncData sends it only when it is non-empty.
	 */
	@Column("original_walk_id") private String originalWalkId;

    @Column("picture_url") private String pictureUrl;

    @Column("updated_at") private Date updatedAt;
    @Column("created_at") private Date createdAt;

    public CityWalk() {
    	
    }
    
	/**
	 * Only locationId is set; id, entries and entriesJson stay null until setId and setEntries are
	 * called.
	 */
	public CityWalk(LocationSnippet location) {
		this.locationId = location.getId();
	}

	/**
	 * getString, getDouble and getBoolean throw JSONException on a missing key, so every field
	 * except the picture URL and is_deleted is required.
	 */
	public CityWalk(JSONObject data) throws JSONException {
		this.id = data.getString("id");
		this.locationId = data.getString("location_id");
        this.distanceKm = data.getDouble("distance");
        this.durationMinutes = (int) data.getDouble("duration");
        this.title = data.getString("title");

        this.pictureUrl = Network.optString(data, "walk_picture_url");

		this.updatedAt = SynchronizeService.getTimeFromJson(data, "updated_at");
        // No created_at is read here, so createdAt takes the update time.
        this.createdAt = this.updatedAt;

        this.authorUserId = data.getString("walk_author_userid");
		this.authorUsername = data.getString("walk_author_username");
		this.isPublic = data.getBoolean("is_public");
        this.createdFromBookmarks = data.getBoolean("from_bookmarks");
        // optBoolean gives false when the key is absent.
        this.deleted = data.optBoolean("is_deleted");

        // The entries array is kept as its JSON text and only parsed when getEntries is first
        // called; get throws if the key is missing.
        this.entriesJson = data.get("entries").toString();
	}

    /**
     * Null when there are no entries; for a one-stop walk it returns the same entry as
     * getLastEntry.
     */
    @Nullable
    private CityWalkEntry getFirstEntry() {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        return entries.get(0);
    }

    @Nullable
    private CityWalkEntry getLastEntry() {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        return entries.get(entries.size() - 1);
    }

    /**
     * Builds entries in array order and skips objects flagged user_location_entry. Then, if a
     * store is given, each entry starts its own place lookup, which may finish after this returns.
     */
    private static List<CityWalkEntry> parseEntries(String entriesJson, @Nullable LocationStore store) throws JSONException {
        List<CityWalkEntry> result = Lists.newArrayList();
        JSONArray entriesArray = new JSONArray(entriesJson);
        for (int i = 0; i < entriesArray.length(); ++i) {
            JSONObject entryObject = entriesArray.getJSONObject(i);

            //walk entries with "user_location_entry==true" are ignored
            if (Boolean.TRUE.equals(entryObject.optBoolean("user_location_entry"))) {
                continue;
            }
            result.add(new CityWalkEntry(entryObject));
        }
        // Lookups begin only after every object has parsed, so a malformed entry throws before any
        // lookup starts.
        if (store != null) {
            for (CityWalkEntry entry : result) {
                entry.loadPlace(store);
            }
        }
        return result;
    }

    /**
     * Ordinals are 1-based in list order, so three entries get 1, 2 and 3. A JSONException is
     * rethrown unchecked, since getEntriesJson declares none.
     */
    private String serializeEntries(List<CityWalkEntry> entries) {
        JSONArray entriesArray = new JSONArray();
        int entryNum = 1;
        for (CityWalkEntry entry : entries) {
            JSONObject entryObject;
            try {
                entryObject = entry.toJson();
                entryObject.put("ordinal", entryNum++);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            entriesArray.put(entryObject);
        }
        return entriesArray.toString();
    }

    public String getAuthorUserId() {
        return authorUserId;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    @Override
    public String getByline() {
        // Formats the by_name string resource with the author username.
        return App.get().getString(R.string.by_name, authorUsername);
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public double getDistance() {
        return distanceKm;
    }

    public int getDuration() {
        return durationMinutes;
    }

	/**
	 * The store is used only on the first parse; later calls return the cached list whatever store
	 * they pass. getName and getJsonSyncData pass null, so if they run first, no place lookups
	 * happen through this method.
	 */
	public List<CityWalkEntry> getEntries(@Nullable LocationStore store) throws JSONException {
        if (entries == null) {
            entries = parseEntries(entriesJson, store);
        }
        return entries;
	}

    /**
     * When the text was cleared by setEntries or updateFromJsonSyncData, it is rebuilt from the
     * current list and cached.
     */
    public String getEntriesJson() {
        if (entriesJson == null) {
            // if we don't have json, but do have entries
            entriesJson = serializeEntries(entries);
        }
        return entriesJson;
    }

    @Override
    public String getIcon() {
        return null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getImageId() {
        // Derived from the walk's own pictureUrl only, not from its entries.
        return Place.getDatabaseImageId(pictureUrl);
    }

    /**
     * Uses the same keys that updateFromJsonSyncData reads. Each stop gets a 1-based ordinal and
     * fixed zero durations. If parsing the entries throws, the loop never runs and an empty
     * entries list is sent.
     */
    @Override
    public Map getJsonSyncData() {
        Map result = Maps.newHashMap();
        result.put("id", id);
        result.put("location_id", locationId);
        result.put("title", title);
        result.put("distance", distanceKm);
        result.put("duration", durationMinutes);

        List entries = Lists.newArrayList();
        try {
            int entryNum = 1;
            for (CityWalkEntry oldNativeFormatEntry : getEntries(null)) {
                Map entry = Maps.newHashMap();
                entry.put("ordinal", entryNum++);
                entry.put("entry_id", oldNativeFormatEntry.getId());
                entry.put("searchable_url", oldNativeFormatEntry.getUrl());
                entry.put("lat", oldNativeFormatEntry.getLatitude());
                entry.put("lng", oldNativeFormatEntry.getLongitude());
                entry.put("title", oldNativeFormatEntry.getName());
                entry.put("duration_to_next", 0);
                entry.put("duration", 0);
                entry.put("user_location_entry", false);

                entries.add(entry);
            }
        } catch (JSONException ignored) {
        }
        result.put("entries", entries);

        result.put("is_deleted", deleted);
        result.put("is_public", isPublic);
        result.put("from_bookmarks", createdFromBookmarks);

        // Optional text fields are left out of the map when they are null or empty.
        if (!Strings.isNullOrEmpty(originalWalkId)) {
            result.put("original_walk_id", originalWalkId);
        }

        if (!Strings.isNullOrEmpty(authorUsername)) {
            result.put("walk_author_username", authorUsername);
        }

        if (!Strings.isNullOrEmpty(authorUserId)) {
            result.put("walk_author_userid", authorUserId);
        }

        SynchronizeService.addTimeToMap(result, "created_at", createdAt);
        SynchronizeService.addTimeToMap(result, "updated_at", updatedAt);

		return result;
	}
	
	@Override
	public String getName() {
        // Forces the entries to load so the name can use them. With no entries it falls back to
        // title; otherwise the from_a_to_b resource is filled with the first and last stop names,
        // e.g. stops A, B, C give a name built from A and C.
        try {
            getEntries(null); // load entries if not yet loaded
        } catch (JSONException ignored) { }
        CityWalkEntry first = getFirstEntry();
        CityWalkEntry last = getLastEntry();

        if (first == null || last == null) {
            return title;
        }
		return App.get().getString(R.string.from_a_to_b, first.getName(), last.getName());
	}

    public String getOriginalWalkId() {
        return originalWalkId;
    }

    @Override
	public String getParentId() {
		return locationId;
	}

    /**
     * First try to get user provided picture, otherwise use the first entry with an image
     */
    @Override
    public String getPictureUrl() {
        // Does not trigger parsing, so it returns null while entries is still unloaded and no own
        // picture is set.
        if (!Strings.isNullOrEmpty(pictureUrl)) {
            return pictureUrl;
        }
        if (entries == null) {
            return null;
        }
        for (CityWalkEntry entry : entries) {
            Object place = entry.getPlace();
            // Stops at the first entry with a loaded Searchable place and returns that place's URL
            // even if it is null, without looking further.
            if (place != null && place instanceof Searchable) {
                return ((Searchable) place).getPictureUrl();
            }
        }
        return null;
    }

    /**
     * Returns 1 for walks by the signed-in user and 0 otherwise, which ranks them first when
     * sorted by score.
     */
    @Override
    public double getScore() {
		//CityWalks created by the user are more important than other People's Walks;
		return isCreatedByCurrentUser() ? 1 : 0;
	}
	
	@Override
	public String getSnippet() {
        // The distance is scaled by 1000 and truncated, e.g. 1.5 passes 1500, and the account's
        // unit setting formats it.
        return AccountOptionsData.getInstance().getMeasurementUnit().formatForDisplay((int) (1000 * distanceKm));
	}

    /**
     * Returns a Location where the walk started.
     */
    public Location getStart() {
        // Null unless setStart has supplied both coordinates.
        if (startLat == null || startLng == null) {
            return null;
        }
        // Built with a null provider; only latitude and longitude are filled.
        Location location = new Location((String) null);
        location.setLatitude(startLat);
        location.setLongitude(startLng);
        return location;
    }

    @Override
    public String getThumbnailUrl() {
        return getPictureUrl();
    }

    public String getTitle() {
		return title;
	}

    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
	public String getUrl() {
		// Relative path keyed by id; getWebsiteUrl gives the full web address for the same id.
		return "/citywalk/" + getId();
	}

    public String getWebsiteUrl() {
        return "http://www.guide.example/citywalk/" + id;
    }

    public boolean isCreatedByCurrentUser() {
        // False when the walk has no author id; otherwise compares it with the id of the current
        // user from Authenticator.
        return authorUserId != null && authorUserId.equals(Authenticator.get().getUserId());
    }

    public boolean isCreatedFromBookmarks() {
        return createdFromBookmarks;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isPublic() {
		return isPublic;
	}

    /**
     * Replaces entries with fresh wrappers around the given places; entriesJson is cleared so it is
     * rebuilt from them.
     */
    public void setEntries(List<Place> newEntries)  {
        // Starts empty and add all the new entries we've received.
        entries = Lists.newArrayList();
        // Clearing the text makes getEntriesJson serialize the new list rather than return the old
        // stops.
        entriesJson = null;
        for (Place place : newEntries) {
            // These entries already hold their Place, so they need no loadPlace call.
            entries.add(new CityWalkEntry(place));
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * start must be non-null; both coordinates are copied out of it.
     */
    public void setStart(Location start) {
        this.startLat = start.getLatitude();
        this.startLng = start.getLongitude();
    }

	@Override
	public String toString()  {
		StringBuilder result = new StringBuilder();
		result.append("ID:").append(getId());
		// Lists only entries already loaded and never triggers parsing.
		if (entries != null) {
			for (CityWalkEntry entry : entries) {
				result.append(" ").append(entry.getName()).append(";");
			}
		}
		return result.toString();
	}

    /**
     * Missing keys become null, 0 or false. Numbers are parsed from their string form, so "45.7"
     * for duration becomes 45. A flag counts only when its value is Boolean.TRUE, so the string
     * "true" gives false. The map must hold an entries list of maps.
     */
    @Override
    public void updateFromJsonSyncData(Map data) throws RuntimeException, ParseException {

        Object title = data.get("title");
        this.title = title == null ? null : title.toString();
        Object locationId = data.get("location_id");
        this.locationId = locationId == null ? null : locationId.toString();
        Object distance = data.get("distance");
        this.distanceKm = distance == null ? 0 : Float.parseFloat(distance.toString());
        Object duration = data.get("duration");
        this.durationMinutes = duration == null ? 0 : (int) Float.parseFloat(duration.toString());

        this.deleted = Boolean.TRUE.equals(data.get("is_deleted"));
        this.isPublic = Boolean.TRUE.equals(data.get("is_public"));
        this.createdFromBookmarks = Boolean.TRUE.equals(data.get("from_bookmarks"));

        Object authorUsername = data.get("walk_author_username");
        this.authorUsername = authorUsername == null ? null : authorUsername.toString();
        Object authorUserId = data.get("walk_author_userid");
        this.authorUserId = authorUserId == null ? null : authorUserId.toString();
        Object originalWalkId = data.get("original_walk_id");
        this.originalWalkId = originalWalkId == null ? null : originalWalkId.toString();
        entries = Lists.newArrayList();
        // The text is cleared so the next getEntriesJson reflects these entries.
        entriesJson = null;
        for (Map entryMap : (List<Map>) data.get("entries")) {
            entries.add(new CityWalkEntry(entryMap));
        }

        this.updatedAt = SynchronizeService.getTimeFromMap(data, "updated_at");
        // As in the JSON constructor, createdAt mirrors the update time.
        this.createdAt = this.updatedAt;
    }
}
