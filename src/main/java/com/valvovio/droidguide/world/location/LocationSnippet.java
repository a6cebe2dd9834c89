/*
 * Represents one place record: fields tagged with @Column names, or the few that valueOf fills
 * from JSON, back getters that classify the place, build its URLs and map bounds, and measure
 * distance. The raw loctype string is resolved once into a LocType, which supplies display names
 * and an icon. Most isX checks go through that enum, while a few compare the raw string. The type,
 * bounds, parents and article are cached in fields on first use, and the shown code never resets
 * them. Currency and timezone fall back up the parent chain when the record lacks them.
 */
package com.valvovio.droidguide.world.location;

import android.graphics.Rect;
import android.location.Location;
import android.util.Log;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.RectD;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.GuideUrl;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.article.ArticleProvider;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.search.SearchSnippet;
import com.valvovio.mapper.Column;

import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location summary.
 */
public class LocationSnippet extends Place implements ArticleProvider {
	/**
	 * This is the level of the aroundtiles. Use this for getLatLngBounds/lonlatBoundsFor.
	 */
	public static final int TILE_LEVEL = 14;
	/**
	 * Raw loctype strings. Each one appears in exactly one LocType constant below, so the answer
	 * from typeFor does not depend on enum order.
	 */
	public static final String COMPACT_TYPE = "compact";
	public static final String CITY_TYPE = "city";
	public static final String DISTRICT_TYPE = "district";
	public static final String NATIONAL_PARK_TYPE = "national_park";
	/**
	 * A city state like SINGAPORE.
	 */
	private static final String CITY_STATE_TYPE = "city_state";
	private static final String ORPHAN_TYPE = "orphan";
	public static final String SHAPED_REGION_TYPE = "shaped_region";
	private static final String ISLAND_TYPE = "island";
	private static final String WORLD_TYPE = "world";
	private static final String REGION_TYPE = "region";
	private static final String COUNTRY_TYPE = "country";
	/**
	 * An around-map dimension below this many tiles counts as no map. The width and height getters
	 * then return 0, and getLatLngBounds falls back to a fixed box.
	 */
	private static final int AROUND_MAP_MIN_LIMIT = 4;
	/**
	 * Radius used by isAtLocation and compared against getDistanceTo.
	 */
	private static final float LOCATION_RADIUS = 15000.0F;

	/**
	 * Display category of a place. Several raw loctypes can fold into one constant, e.g.
	 * city_state into CITY and orphan into COMPACT. COUNTRY reuses the region icon and uses the
	 * same string for singular and plural.
	 */
	public enum LocType {
		DISTRICT(R.string.district, R.string.districts, "district", DISTRICT_TYPE),
		CITY(R.string.location, R.string.cities, "destinations", CITY_TYPE, CITY_STATE_TYPE),
		REGION(R.string.region, R.string.regions, "region", REGION_TYPE, SHAPED_REGION_TYPE),
		ISLAND(R.string.island, R.string.islands, "island", ISLAND_TYPE),
		NATIONAL_PARK(R.string.nature_reserve, R.string.national_parks, "nationalpark",
				NATIONAL_PARK_TYPE),
		COUNTRY(R.string.country, R.string.country, "region", COUNTRY_TYPE),
		COMPACT(R.string.location, R.string.cities, "destinations", COMPACT_TYPE, ORPHAN_TYPE),
		WORLD(R.string.world, R.string.world, "destinations", WORLD_TYPE);

		private final Set<String> types;
		private final String name;
		private final String namePlural;
		private final String icon;

		/**
		 * Both string resources are resolved through App.get() when the enum is first initialised.
		 * App must therefore be set up before any LocType is touched, and the names stay fixed
		 * after that.
		 */
		LocType(int name, int namePlural, String icon, String... rawTypes) {
			this.name = App.get().getString(name);
			this.namePlural = App.get().getString(namePlural);
			this.icon = icon;
			this.types = Sets.newHashSet(rawTypes);
		}

		/**
		 * Returns the first constant whose raw set holds the type. Null or unknown strings fall
		 * back to CITY, so the result is never null.
		 */
		@Nonnull
		public static LocType typeFor(String type) {
			for (LocType t : LocType.values()) {
				if (t.types.contains(type)) {
					return t;
				}
			}
			return CITY;
		}

		public String getIcon() {
			return icon;
		}

		public String getName() {
			return name;
		}

		public String getNamePlural() {
			return namePlural;
		}
	}

	/**
	 * Is this location close enough to the given location to display any of its
	 * articles?
	 */
	public boolean isAtLocation(Location location) {
		// A place exactly at the 15000 boundary still counts as being at the location.
		return getDistanceTo(location) <= LOCATION_RADIUS;
	}

	/**
	 * isWorld, isCityState and isShapedRegion compare the raw string, so city_state can be told
	 * apart from city even though both map to LocType.CITY.
	 */
	public boolean isWorld() {
		return WORLD_TYPE.equals(locType);
	}

	public boolean isCityState() {
		return CITY_STATE_TYPE.equals(locType);
	}

	@Deprecated
	public boolean isCompact() {
		return COMPACT_TYPE.equals(locType) || ORPHAN_TYPE.equals(locType);
	}

	/**
	 * Goes through getType, so this is also true for city_state and for any unknown or missing
	 * loctype, since typeFor folds those into CITY.
	 */
	public boolean isCity() {
		return LocType.CITY.equals(getType());
	}

	public boolean isDistrict() {
		return LocType.DISTRICT.equals(getType());
	}

	public boolean isRegion() {
		return LocType.REGION.equals(getType());
	}

	/**
	 * Whether the raw loctype is the given one (e.g. "city", "shaped_region", "park").
	 */
	public boolean isLocType(String rawLocType) {
		// Exact, case-sensitive match; null never matches.
		return rawLocType != null && rawLocType.equals(locType);
	}

	public boolean isCountry() {
		// The is_country flag can make this true even when the raw loctype maps to another
		// LocType.
		return locIsCountry || COUNTRY_TYPE.equals(locType);
	}

	public boolean isIsland() {
		return LocType.ISLAND.equals(getType());
	}

	public boolean isNationalPark() {
		return LocType.NATIONAL_PARK.equals(getType());
	}

	public boolean isShapedRegion() {
		return SHAPED_REGION_TYPE.equals(locType);
	}

	public boolean matches(String filterText) {
		// Case-sensitive prefix match against the stored search string; a record without one
		// matches nothing.
		if (search == null) {
			return false;
		}
		return search.startsWith(filterText);
	}

	/**
	 * Read only by isThin. It is separate from isCompact, which looks at the raw loctype instead.
	 */
	@Column("is_compact")
	private boolean thinLocation = false;

	public boolean isThin() {
		return thinLocation;
	}

	@Column("is_country")
	private boolean locIsCountry = false;

	/**
	 * Whether the intro of this location is the same as its description.
	 */
	@Column("intro_equals_description")
	private boolean introEqualsDescription = false;

	@Override
	public boolean hasLongerDescription() {
		// Generated content never has a longer description. Here isContentGenerated is always
		// false, so the answer rests on the intro_equals_description flag alone.
		if (isContentGenerated()) {
			return false;
		}
		return !introEqualsDescription;
	}

	/**
	 * Map from the internal location type values to the values that should be
	 * displayed externally.
	 */
	public String getDisplayType() {
		LocType type = getType();
		return type == null ? null : type.getName();
	}

	public static String getIconForLoctype(String loctype) {
		LocType type = LocType.typeFor(loctype);
		if (type == null) {
			type = LocType.CITY;
		}
		return type.getIcon();
	}

	/**
	 * Converts an inclusive tile rectangle at the given zoom level into a lng/lat box. The right
	 * and bottom edges add 1 because a tile index names the tile's north-west corner, so the far
	 * edge of tile n is the corner of tile n+1. Tile y grows southward, so bottom maps to the
	 * lower latitude.
	 */
	public static RectD getLatLngBoundsFor(Rect aroundTileBox, int level) {
		double left = tileXToLng(aroundTileBox.left, level);
		double right = tileXToLng(aroundTileBox.right + 1, level);
		double bottom = tileYToLat(aroundTileBox.bottom + 1, level);
		double top = tileYToLat(aroundTileBox.top, level);
		return new RectD(left, bottom, right, top);
	}

	public static double tileXToLng(int xtile, int level) {
		// The world splits into 2^level columns starting at -180. At level 14 there are 16384
		// columns: x 0 gives -180 and x 8192 gives 0.
		return xtile / Math.pow(2, level) * 360 - 180;
	}

	public static double tileYToLat(int ytile, int level) {
		// Inverse Web Mercator for a tile's top edge, where n runs from pi at y 0 to -pi at y
		// 2^level. At level 14, y 8192 gives n 0, and atan(1) - pi/4 = 0, so latitude 0; y 0 gives
		// about 85.05.
		double n = (1.0 - ytile / Math.pow(2.0, level) * 2.0) * Math.PI;
		return (Math.atan(Math.pow(Math.E, n)) - Math.PI / 4) * 360.0 / Math.PI;
	}

	@Column("search")
	private String search;
	@Column("timezone")
	private TimeZone timezone;
	@Column("path")
	private String path;
	@Column("has_destinations")
	private boolean withDestinations = true;
	@Column("lat")
	private double lat;
	@Column("lng")
	private double lng;
	/**
	 * The NaN start values make the first getDistanceTo call always compute, because NaN never
	 * equals any coordinate.
	 */
	private double cachedDistanceCalculationLng = Double.NaN;
	private double cachedDistanceCalculationLat = Double.NaN;
	private float cachedDistanceCalculationDistance = 0;

	@Column("_id")
	private String id;
	@Column("parent")
	private String parentId;
	@Column("name")
	private String name;
	@Column("intro")
	private String intro;
	@Column("description")
	private String description;
	@Column("has_image")
	private boolean hasImage;
	@Column("article_id")
	private String articleId;
	@Column("loctype")
	private String locType;
	@Column("score")
	private double score;
	@Column("snippet")
	private String snippet;
	@Column("around_map_height")
	private int aroundMapHeight;
	@Column("around_map_width")
	private int aroundMapWidth;
	@Column("around_min_tilex")
	private int aroundMinTileX;
	@Column("around_min_tiley")
	private int aroundMinTileY;
	@Column("currency")
	private String currency;
	@Column("country_id")
	private String countryId;
	/**
	 * Filled lazily from locType by getType.
	 */
	private LocType type;
	private Article article;
	/**
	 * Built once by getLatLngBounds and never reset, so later changes to lat, lng or the
	 * around-map fields are not reflected.
	 */
	private RectD cachedLatLngBounds = null;
	/**
	 * Unmodifiable view, filled by the first getParents call.
	 */
	private Collection<LocationSnippet> parents = null;

	/**
	 * Parses the record's own currency code. When that code is missing or unknown to Currency,
	 * each parent is asked in turn and the first non-null answer wins; that answer may itself come
	 * from the parent's own parents. Returns null when nothing up the chain has a valid code.
	 */
	@Nullable
	public Currency getCurrency() {
		Currency currency = null;
		if (this.currency != null) {
			try {
				currency = Currency.getInstance(this.currency);
			} catch (IllegalArgumentException e) {
				// Unknown currency code; fall back to the parents.
			}
		}
		if (currency == null) {
			for (LocationSnippet parent : getParents()) {
				currency = parent.getCurrency();
				if (currency != null) {
					break;
				}
			}
		}
		return currency;
	}

	/**
	 * The raw stored code, without the validation or parent fallback that getCurrency applies.
	 */
	public String getCurrencyCode() {
		return currency;
	}
	public SearchSnippet asSearchSnippet() {
		// The score is narrowed to float for the search snippet, and the kind is fixed to
		// location.
		return new SearchSnippet(name, (float) score, "location", getUrl());
	}

	/**
	 * Actuate members from a JSON encoded string.
	 */
	@Nullable
	public static LocationSnippet valueOf(String json) {
		// Only id, parent, name, intro, article_id, loctype, path, score and the coordinates are
		// filled. Every other field keeps its default, so there is no timezone, description or
		// around-map size. A missing required key makes getString throw, and the whole record
		// becomes null rather than half filled.
		LocationSnippet location = new LocationSnippet();
		try {
			JSONObject o = new JSONObject(json);
			location.id = o.getString("id");
			location.parentId = Network.optString(o, "parent");
			location.name = o.getString("name");
			location.intro = o.getString("intro");
			location.articleId = o.getString("article_id");
			location.locType = o.getString("loctype");
			location.path = o.getString("path");
			location.score = o.getDouble("score");
			// optDouble yields NaN for an absent key, so missing coordinates become NaN rather
			// than 0.
			location.lat = o.optDouble("lat");
			location.lng = o.optDouble("lng");

		} catch (JSONException e) {
			Log.e("Valvovio", "Failed to decode location JSON: " + json, e);
			location = null;
		}
		return location;
	}

	public Rect getAroundTileBox() {
		// Tile rectangle with inclusive edges: a map 4 tiles wide from min x 100 spans left 100 to
		// right 103, and y works the same way. This uses the raw width and height, not the getters
		// that zero out sizes below the minimum.
		final int aroundTileBoxTop = aroundMinTileY;
		final int aroundTileBoxLeft = aroundMinTileX;
		final int aroundTileBoxBottom = aroundTileBoxTop + aroundMapHeight - 1;
		final int aroundTileBoxRight = aroundTileBoxLeft + aroundMapWidth - 1;
		return new Rect(aroundTileBoxLeft, aroundTileBoxTop, aroundTileBoxRight,
				aroundTileBoxBottom);
	}

	@Override
	public Article getArticle(LocationStore locationStore) {
		// Parsed once from the store's JSON and then kept, so a later call with another store
		// returns the same article.
		if (article == null) {
			article = Article.valueOf(locationStore.getArticleJson(articleId));
		}
		return article;
	}

	@Override
	public boolean hasArticle() {
		return true;
	}

	@Override
	@Nonnull
	public String getByline() {
		return Strings.nullToEmpty(snippet);
	}

	public String getCountryId() {
		// Sources are tried in this order: the explicit country_id column, then the second
		// slash-separated path component, then the parent id unless it is an ignored guide id. For
		// a path a/b/c this returns b; a path with only one component falls through to the parent
		// id.
		if (!Strings.isNullOrEmpty(countryId)) {
			return countryId;
		}
		// The country is the second component of the path.
		if (!Strings.isNullOrEmpty(getPath())) {
			Iterator<String> components = Splitter.on('/').split(getPath()).iterator();
			if (components.hasNext()) {
				components.next();
			}
			if (components.hasNext()) {
				return components.next();
			}
		}

		return LocationStore.IGNORED_GUIDE_IDS.contains(parentId) ? null : parentId;
	}

	/**
	 * When we return references to this location (e.g. via other locations or
	 * travel guides) what does the URL for this location look like?
	 */
	@Override
	public String getUrl() {
		// Districts always open as guides. Other places open as guides unless their raw type is
		// compact or orphan, in which case they get a background page.
		final boolean canViewLocAsGuide = isDistrict() || !isCompact();
		if (isDistrict()) {
			// A district id holds a type and a slug split at the first colon, e.g. x:y gives type
			// x and slug y, and both are passed to GuideUrl.rawUrlForActivity.
			int split = id.indexOf(':');
			String type = id.substring(0, split);
			String slug = id.substring(split + 1);
			return GuideUrl.rawUrlForActivity(slug, type);
		} else if (canViewLocAsGuide) {
			return "/loc/" + Network.urlEncode(id);
		} else {
			return "/background/" + Network.urlEncode(id);
		}
	}

	@Override
	public String getDescriptionHtml(LocationStore locationStore) {
		// Fills the description from the article only when it is empty. The getArticle call also
		// caches the article field, which the next line reads. Once filled, the value is kept for
		// later calls.
		if (Strings.isNullOrEmpty(description) && getArticle(locationStore) != null) {
			description = article.getDescriptionHtml();
		}
		return description;
	}

	@Override
	public double getScore() {
		return score;
	}

	@Override
	@Nonnull
	public String getSnippet() {
		return Strings.nullToEmpty(snippet);
	}

	public int getNearbyScore() {
		// Score divided by distance, with the distance floored at 5000. A score of 100000 at
		// distance 2000 gives 100000/5000 = 20, and at 20000 it gives 5. An unset distance of 0
		// also uses 5000. The cast truncates the quotient.
		int distance = getDistance();
		return (int) (getScore() / Math.max(distance, 5000));
	}

	@Override
	public String getParentId() {
		// Ignored guide ids are hidden as if there were no parent. getParentName, getCountryId's
		// path step and hasParent still read the raw parentId.
		if (LocationStore.IGNORED_GUIDE_IDS.contains(parentId)) {
			return null;
		}
		return parentId;
	}
        
        /**
         * Get parent name.
         * @return null if name not available.
         */
        @Nullable
	public String getParentName() {
		// Looks the parent up in the bundled store only. Returns null when there is no parent id
		// or the bundled store lacks that location.
		String parentName = null;
		if (!Strings.isNullOrEmpty(parentId)) {
			LocationSnippet parent =
					LocationStore.getBundledStore()
							.getSlimLocation(parentId);
			if (parent != null) {
				parentName = parent.getName();
			}
		}
		return parentName;
	}

	public Collection<LocationSnippet> getParents() {
		if (parents == null) {
			// Wrapped read-only and kept, so getParentLocations runs once and every caller shares
			// the same collection.
			parents = Collections.unmodifiableCollection(getParentLocations());
		}
		return parents;
	}

	public List<String> getParentsIds() {
		List<String> ids;
		// With a path, the ids are its slash-separated components in order. Only when there is no
		// path are parent records loaded and their ids collected.
		if (!Strings.isNullOrEmpty(path)) {
			ids = Lists.newArrayList(Splitter.on('/').split(path).iterator());
		} else {
			ids = Lists.newArrayList();
			for (LocationSnippet parent : getParents()) {
				ids.add(parent.getId());
			}
		}
		return ids;
	}

	public String getPath() {
		return path;
	}

	@Override
	public boolean hasImage() {
		return hasImage;
	}

	public boolean hasParent(LocationSnippet location) {
		// True when the direct parent id matches, or when the path holds the id with a slash on
		// each side. An id at the very start or end of the path, with no slash on one side, does
		// not pass the second test.
		return !Strings.isNullOrEmpty(parentId) && parentId.equals(location.getId())
				|| !Strings.isNullOrEmpty(getPath()) && getPath().contains("/" + location.getId() + "/");
	}

	@Override
	@Nonnull
	public String getId() {
		return id;
	}

	@Override
	public String getImageId() {
		return id;
	}

	@Override
	public String getIntro() {
		return intro;
	}

	public boolean contains(double lat, double lng) {
		// The bounds use longitude as x and latitude as y, so the arguments swap order here.
		return getLatLngBounds().contains(lng, lat);
	}

	public boolean contains(Location location) {
		// A null location is treated as outside.
		return location != null && contains(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Distance to the given point, cached for the last requested point.
	 */
	@Override
	public float getDistanceTo(double lat, double lng) {
		// Only the last requested point is cached, so alternating between two points recomputes
		// every time. The value itself comes from the superclass computation.
		if (lat != cachedDistanceCalculationLat || lng != cachedDistanceCalculationLng) {
			cachedDistanceCalculationDistance = super.getDistanceTo(lat, lng);
			cachedDistanceCalculationLat = lat;
			cachedDistanceCalculationLng = lng;
		}
		return cachedDistanceCalculationDistance;
	}

	public RectD getLatLngBounds() {
		if (cachedLatLngBounds == null) {
			// The tile box is used only when the around map is at least 4 tiles wide; height is
			// not checked. Otherwise the box reaches 0.25 degrees each way from the point, e.g.
			// lat 10 and lng 20 give lng 19.75 to 20.25 and lat 9.75 to 10.25.
			if (getAroundMapWidth() > 0) {
				cachedLatLngBounds = getLatLngBoundsFor(
						getAroundTileBox(),
						TILE_LEVEL);
			} else {
				double latDiff = 0.25;
				double lonDiff = 0.25;
				cachedLatLngBounds =
						new RectD(lng - lonDiff, lat - latDiff, lng + lonDiff, lat + latDiff);
			}
		}
		return cachedLatLngBounds;
	}

	@Override
	public double getLatitude() {
		return lat;
	}

	@Override
	public String getListViewPrice() {
		return null;
	}

	@Override
	public double getLongitude() {
		return lng;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPrice() {
		return null;
	}

	public TimeZone getTimezone() {
		return timezone;
	}

	public TimeZone getTimezone(LocationStore locationStore) {
		// Walks up the parent locations until one has a timezone, and returns null when none on
		// the chain does. The store argument is only passed along.
		if (timezone == null) {
			LocationSnippet parentLocation = getParentLocation();
			if (parentLocation != null) {
				return parentLocation.getTimezone(locationStore);
			}
		}
		return timezone;
	}

	public LocType getType() {
		if (type == null) {
			// typeFor never returns null, so the type is computed on the first call and reused
			// afterwards.
			type = LocType.typeFor(locType);
		}
		return type;
	}

	public int getAroundMapWidth() {
		if (aroundMapWidth < AROUND_MAP_MIN_LIMIT) {
			return 0;
		} else {
			return aroundMapWidth;
		}
	}

	public int getAroundMapHeight() {
		if (aroundMapHeight < AROUND_MAP_MIN_LIMIT) {
			return 0;
		} else {
			return aroundMapHeight;
		}
	}

	public boolean hasDestinations() {
		// The has_destinations flag, true by default, only counts for countries, regions, islands
		// and national parks. Cities, districts and every other type never report destinations.
		return withDestinations && (isCountry() || isRegion() || isIsland() || isNationalPark());
	}

	@Override
	public int getUsableIcon() {
		int iconId;
		// Checked in this order. Cities, districts, countries and everything else share the
		// destinations icon.
		if (isIsland()) {
			iconId = R.drawable.ic_act_island;
		} else if (isNationalPark()) {
			iconId = R.drawable.ic_act_nationalpark;
		} else if (isRegion()) {
			iconId = R.drawable.ic_act_region;
		} else {
			iconId = R.drawable.ic_act_destinations;
		}
		return iconId;
	}

	@Override
	public String getIcon() {
		// Uses the raw loctype, so an unknown type gets the CITY icon through typeFor.
		return getIconForLoctype(locType);
	}

	@Override
	public boolean isContentGenerated() {
		return false;
	}

	@Override
	public String getWebsiteUrl() {
		return "http://www.guide.example/loc/" + getId();
	}
}
