package com.valvovio.droidguide.world.layer;

import android.location.Location;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.location.LocationChild;
import com.valvovio.droidguide.world.location.NameWithLocation;
import com.valvovio.droidguide.world.location.Searchable;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.suggestions.DisplayedSuggestion;
import com.valvovio.droidguide.world.suggestions.SuggestionResult;
import com.valvovio.mapper.Column;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mini guide: a named list of elements (suggestion cards) in one location, made by a user or by
 * the editors. Premium layers are open only to pro users; city walks are layers of type
 * "citywalk".
 *
 * <p>The server sends a layer as a JSON object: {@code id} (the token), {@code location_id} and
 * {@code name} are required; {@code description}, {@code picture_url}, {@code thumbnail_url},
 * {@code user_id}, {@code user_name}, {@code user_image}, {@code premium}, {@code promoted},
 * {@code score}, {@code details}, {@code booking_url}, {@code type}, {@code metadata_json} and
 * {@code bookables_json} are optional. {@code suggestion_json} holds the elements as
 * {@code {"suggestions": [...]}}, each element an object with {@code id}, {@code type},
 * {@code title} and {@code text} (see {@link Element}); it may come as an object or as its text.
 */
public class Layer implements LocationChild, Searchable {
  private static final String CITY_WALK_TYPE = "citywalk";
  /** The grid of the layer_geoCell table's geocell_50000 column. */
  private static final int GEOCELL_GRID_SIZE = 50000;

  @Column("_id") private String token;
  @Column("location_id") private String locationId;
  @Column("description") private String description;
  @Column("name") private String name;
  @Column("picture_url") private String pictureUrl;
  @Column("thumbnail_url") private String thumbnailUrl;
  @Column("user_id") private String userId;
  @Column("user_name") private String userName;
  @Column("user_image") private String userImageUrl;
  @Column("suggestion_json") private String elementsJson;
  @Column("premium") private boolean premium;
  @Column("promoted") private boolean promoted;
  @Column("score") private double score;
  @Column("details") private String details;
  @Column("booking_url") private String bookingUrl;
  @Column("type") private String type;
  @Column("metadata_json") private String metadataJson;
  @Column("bookables_json") private String bookablesJson;

  /**
   * The cells of the elements' positions; known only for layers built from JSON, since the layer
   * table does not keep them.
   */
  private Set<Long> geoCells = Sets.newLinkedHashSet();

  /** For CursorMapper. */
  private Layer() {
  }

  /**
   * @throws JSONException when a required key is missing, or the elements are malformed (an
   *     element without id, type, title or text), so a bad layer never reaches the database
   */
  public Layer(JSONObject json) throws JSONException {
    // id, location_id and name are required; getString throws when any of them is absent.
    token = json.getString("id");
    locationId = json.getString("location_id");
    name = json.getString("name");
    description = Network.optString(json, "description");
    pictureUrl = Network.optString(json, "picture_url");
    thumbnailUrl = Network.optString(json, "thumbnail_url");
    userId = Network.optString(json, "user_id");
    userName = Network.optString(json, "user_name");
    userImageUrl = Network.optString(json, "user_image");
    premium = json.optBoolean("premium", false);
    promoted = json.optBoolean("promoted", false);
    score = json.optDouble("score", 0.0);
    details = Network.optString(json, "details");
    bookingUrl = Network.optString(json, "booking_url");
    type = Network.optString(json, "type");
    // Objects are kept as JSON text so they fit the text columns.
    metadataJson = optJsonText(json, "metadata_json");
    bookablesJson = optJsonText(json, "bookables_json");
    elementsJson = optJsonText(json, "suggestion_json");
    // When suggestion_json is present but is not a JSON object, this throws and rejects the whole
    // layer.
    JSONArray elements = getElementsArray(elementsJson);
    for (int i = 0; i < elements.length(); i++) {
      // Built here, so that a missing key Element requires fails now and not in getElements.
      Location location = new Element(elements.getJSONObject(i), null).getLocation();
      // Elements without a position add no cell.
      if (location != null) {
        geoCells.add(NameWithLocation.geoHashCell(location, GEOCELL_GRID_SIZE));
      }
    }
  }

  /**
   * A layer sent as JSON text (e.g. in a chat message), or null when the text is not a layer.
   */
  @Nullable
  public static Layer valueOf(String json) {
    if (Strings.isNullOrEmpty(json)) {
      return null;
    }
    try {
      return new Layer(new JSONObject(json));
    } catch (JSONException e) {
      Log.e("Valvovio", "Failed to decode layer JSON: " + json, e);
      return null;
    }
  }

  /**
   * Reads a suggestion pushed by the server:
   * {@code {"heading": h, "headingId": id, "score": s, "scoreHit": hit, "restoreTime": ms,
   * "suggestions": [...]}}. Each suggestion has the keys of a layer element; "Heading" ones become
   * headings and "Multi" ones group their own "suggestions" array. Only heading and suggestions
   * are required; the score defaults to 20, the hit to the score and the restore time to an hour.
   */
  public static SuggestionResult parseSuggestionJson(String json, LocationStore locationStore)
      throws JSONException {
    JSONObject object = new JSONObject(json);
    String heading = object.getString("heading");
    String headingId = Network.optString(object, "headingId");
    double score = object.optDouble("score", 20.0);
    double scoreHit = object.optDouble("scoreHit", score);
    // 3600 * 1000 = 3,600,000 ms, which is one hour.
    int restoreTime = object.optInt("restoreTime", 3600 * 1000);
    List<DisplayedSuggestion> suggestions =
        parseSuggestions(object.getJSONArray("suggestions"), locationStore);
    return new SuggestionResult(heading, headingId, suggestions, null, score, scoreHit,
        restoreTime);
  }

  private static List<DisplayedSuggestion> parseSuggestions(JSONArray array,
      LocationStore locationStore) throws JSONException {
    List<DisplayedSuggestion> result = Lists.newArrayList();
    for (int i = 0; i < array.length(); i++) {
      JSONObject s = array.getJSONObject(i);
      // type and title are required on every suggestion, headings included. An unknown type fails
      // the whole result.
      String type = s.getString("type");
      String title = s.getString("title");
      String icon = Network.optString(s, "icon");
      if ("Heading".equals(type)) {
        // Headings use only id, title and icon; the other keys are ignored.
        result.add(DisplayedSuggestion.createHeading(Network.optString(s, "id"), title, icon,
            locationStore));
        continue;
      }
      String subtitle = Network.optString(s, "subtitle");
      String text = Network.optString(s, "text");
      String url = Network.optString(s, "url");
      String pictureUrl = Network.optString(s, "pictureUrl");
      double score = s.optDouble("score", 0.0);
      boolean showSave = s.optBoolean("showSave", true);
      boolean showMap = s.optBoolean("showMap", true);
      if ("Multi".equals(type)) {
        // Children are parsed recursively. A Multi without a "suggestions" array gets null
        // children, not an empty list.
        JSONArray children = s.optJSONArray("suggestions");
        result.add(DisplayedSuggestion.createMulti(title, subtitle, text, url, pictureUrl, icon,
            children == null ? null : parseSuggestions(children, locationStore),
            Network.optString(s, "learnMoreCaption"), showSave, showMap, score, locationStore));
      } else if ("Simple".equals(type)) {
        result.add(DisplayedSuggestion.createSimple(title, subtitle, text, url, pictureUrl, icon,
            showSave, showMap, score, locationStore));
      } else {
        throw new JSONException("Unknown suggestion type: " + type);
      }
    }
    return result;
  }

  /** The value at key as JSON text, whether it came as an object, an array or a string. */
  @Nullable
  private static String optJsonText(JSONObject json, String key) {
    Object value = json.opt(key);
    // A JSON null counts as absent, so the text "null" is never stored.
    if (value == null || value == JSONObject.NULL) {
      return null;
    }
    // An object or array becomes compact JSON text, and a string is kept as it is.
    return value.toString();
  }

  private static JSONArray getElementsArray(@Nullable String elementsJson) throws JSONException {
    if (Strings.isNullOrEmpty(elementsJson)) {
      return new JSONArray();
    }
    // Text with no "suggestions" array gives no elements instead of an error.
    JSONArray suggestions = new JSONObject(elementsJson).optJSONArray("suggestions");
    return suggestions == null ? new JSONArray() : suggestions;
  }

  /**
   * Premium layers need a pro user who is not a "new pro" (the same rule LayerService applies
   * when listing). The pro state comes only from the synced account properties.
   */
  public boolean accessibleByUser() {
    if (!premium) {
      return true;
    }
    AccountOptionsData options = AccountOptionsData.getInstance();
    return options.isPro() && !options.isNewPro();
  }

  public String getBookablesJson() {
    return bookablesJson;
  }

  public String getBookingUrl() {
    return bookingUrl;
  }

  /**
   * "by &lt;user name&gt;", or null when the layer names no user.
   */
  @Override
  public String getByline() {
    if (Strings.isNullOrEmpty(userName)) {
      return null;
    }
    return App.get().getString(R.string.layer_by_name, userName);
  }

  public String getDescription() {
    return description;
  }

  public String getDetails() {
    return details;
  }

  /**
   * The elements for storing: built with the location's tag manager when it is loaded, else
   * with none.
   */
  public List<Element> getElements() {
    return getElements(TagManager.getManagerIf(locationId));
  }

  /**
   * The elements in the server's order. A layer from the database whose stored elements can't be
   * read has none (logged).
   */
  public List<Element> getElements(TagManager tagManager) {
    // Each call builds new Elements from the stored text, so no list is shared between calls.
    List<Element> elements = Lists.newArrayList();
    try {
      JSONArray array = getElementsArray(elementsJson);
      for (int i = 0; i < array.length(); i++) {
        elements.add(new Element(array.getJSONObject(i), tagManager));
      }
    } catch (JSONException e) {
      Log.e("Valvovio", "Failed to decode the elements of layer " + token + ": " + elementsJson,
          e);
      // A fresh list is returned, so a partly filled list never leaks out.
      return Lists.newArrayList();
    }
    return elements;
  }

  public String getElementsJson() {
    return elementsJson;
  }

  /**
   * The geocells (grid of 50000) holding the elements' positions.
   */
  public Set<Long> getGeoCells() {
    return geoCells;
  }

  @Override
  public String getIcon() {
    return isCityWalk() ? "citywalk" : "layers";
  }

  @Nonnull
  @Override
  public String getId() {
    return token;
  }

  @Override
  public String getImageId() {
    return getThumbnailUrl();
  }

  /**
   * The element with the given id, or null.
   */
  @Nullable
  public Element getItem(String elementId, TagManager tagManager) {
    // Rebuilds every element on each lookup. The first element with the id wins.
    for (Element element : getElements(tagManager)) {
      if (element.getId().equals(elementId)) {
        return element;
      }
    }
    return null;
  }

  public String getMetadataJson() {
    return metadataJson;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getParentId() {
    return locationId;
  }

  @Nullable
  @Override
  public String getPictureUrl() {
    return pictureUrl;
  }

  @Override
  public double getScore() {
    return score;
  }

  @Override
  public String getSnippet() {
    return description;
  }

  /**
   * The thumbnail, or the picture when the layer has no thumbnail of its own.
   */
  @Nullable
  @Override
  public String getThumbnailUrl() {
    // An empty thumbnail counts as missing.
    return Strings.isNullOrEmpty(thumbnailUrl) ? pictureUrl : thumbnailUrl;
  }

  public String getToken() {
    return token;
  }

  public String getType() {
    return type;
  }

  @Override
  public String getUrl() {
    // The token is encoded so that it stays a single path segment.
    return "/layer/" + Network.urlEncode(token);
  }

  public String getUserId() {
    return userId;
  }

  public String getUserImageUrl() {
    return userImageUrl;
  }

  public String getUserName() {
    return userName;
  }

  /**
   * The author's public travel log page, or null when the layer names no user.
   */
  @Nullable
  public String getUserUrl() {
    return Strings.isNullOrEmpty(userId) ? null : "http://valvovio.com/c/" + Network.urlEncode(userId);
  }

  public String getWebsiteUrl() {
    return "http://www.valvovio.com/layer/" + Network.urlEncode(token);
  }

  public boolean isCityWalk() {
    return CITY_WALK_TYPE.equals(type);
  }

  public boolean isPremium() {
    return premium;
  }

  public boolean isPromoted() {
    return promoted;
  }

  /**
   * A promoted layer is marked as such only where the user can open it.
   */
  public boolean shouldPromote() {
    // Keeps a premium promoted layer from being promoted to a user who cannot open it.
    return promoted && accessibleByUser();
  }
}
