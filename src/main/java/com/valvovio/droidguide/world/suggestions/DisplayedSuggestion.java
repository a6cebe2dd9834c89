/*
 * Turns places, pages and lists into feed cards of four kinds (banner, heading, simple, multi) and
 * draws each as a view. Every factory and the restoring constructor go through one private
 * constructor, which parses the url once into guideUrl. guideUrl then decides whether the card is
 * tappable, whether the map and save buttons appear, which ids addSuggestedPlacesIdsTo reports and
 * what open dispatches. asContentValues and the ContentValues constructor form a round trip, with
 * multi cards' children nested as a JSON string under one key. createView branches on the stored
 * type string and wires the buttons through setupButtons.
 */
package com.valvovio.droidguide.world.suggestions;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.valvovio.droidguide.util.BaseListAdapter;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.LinearListView;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.GuideUrl;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.account.GoProActivity;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.image.Icons;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.location.Searchable;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.tour.Tour;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One card of the suggestions feed: a heading, an ad banner, a simple suggestion (one place or
 * page) or a multi suggestion grouping several. Suggesters build them with the factories, Store
 * keeps them as ContentValues, and createView renders them.
 */
public class DisplayedSuggestion {
  /**
   * These strings are stored under KEY_TYPE and compared by isBanner, isHeading and isMulti, so a
   * changed value would make stored cards restore as none of the kinds.
   */
  private static final String TYPE_BANNER = "SuggestionTypeBanner";
  private static final String TYPE_HEADING = "SuggestionTypeHeading";
  private static final String TYPE_MULTI = "SuggestionTypeMulti";
  private static final String TYPE_SIMPLE = "SuggestionTypeSimple";

  /**
   * Keys shared by asContentValues, the restoring constructor and the JSON of sub-suggestions; a
   * renamed key makes values stored under the old one come back as null, false or 0.0.
   */
  private static final String KEY_ID = "id";
  private static final String KEY_TYPE = "type";
  private static final String KEY_TITLE = "title";
  private static final String KEY_SUBTITLE = "subtitle";
  private static final String KEY_TEXT = "text";
  private static final String KEY_URL = "url";
  private static final String KEY_PICTURE_URL = "picture_url";
  private static final String KEY_ICON = "icon";
  private static final String KEY_LEARN_MORE = "learn_more";
  private static final String KEY_SHOW_SAVE = "show_save";
  private static final String KEY_SHOW_MAP = "show_map";
  private static final String KEY_SCORE = "score";
  private static final String KEY_CREATED_AT = "created_at";
  private static final String KEY_SUB_SUGGESTIONS = "sub_suggestions";

  /**
   * Higher scores first.
   */
  public static final Comparator<DisplayedSuggestion> SCORE_COMPARATOR =
      new Comparator<DisplayedSuggestion>() {
        @Override
        public int compare(DisplayedSuggestion lhs, DisplayedSuggestion rhs) {
          // rhs comes first, which gives a descending order: for scores 2 and 5, compare(2-card,
          // 5-card) is Double.compare(5, 2) = 1, so the 5 card sorts ahead.
          return Double.compare(rhs.getScore(), lhs.getScore());
        }
      };

  /**
   * Subtitles the rows of a multi suggestion with each searchable's snippet.
   */
  public static final Function<Searchable, String> SNIPPET_AS_SUBTITLE_FUNCTION =
      new Function<Searchable, String>() {
        @Override
        public String apply(@Nullable Searchable searchable) {
          // A null searchable gives a null subtitle, and createSubSuggestionsAdapter hides the
          // subtitle line of that row.
          return searchable == null ? null : searchable.getSnippet();
        }
      };

  private final String id;
  private final String suggestionType;
  private final String title;
  private final String subtitle;
  private final String text;
  private final String url;
  private final String pictureUrl;
  private final String icon;
  /**
   * Null for banners, headings and simple cards; a card restored from a non-empty JSON string gets
   * a list, which may be empty.
   */
  private final List<DisplayedSuggestion> subSuggestions;
  private final String learnMoreCaption;
  private final boolean showSave;
  private final boolean showMap;
  private final double score;
  /**
   * Never null once built, which asContentValues needs when it calls getTime.
   */
  private final Date creationDate;
  /**
   * Null for banners, and it may be null for others; the bookmark, poi check and image paths test
   * it first.
   */
  private final LocationStore locationStore;
  /**
   * Internal guide URL parsed from url, or null (then the card is not tappable).
   */
  private final GuideUrl guideUrl;

  /**
   * Every card is built here, so what is derived from url (guideUrl and the filtered showMap)
   * holds the same way for new and restored cards.
   */
  private DisplayedSuggestion(String id, String suggestionType, String title, String subtitle,
      String text, String url, String pictureUrl, String icon,
      List<DisplayedSuggestion> subSuggestions, String learnMoreCaption, boolean showSave,
      boolean showMap, double score, Date creationDate, LocationStore locationStore) {
    this.id = id;
    this.suggestionType = suggestionType;
    this.title = title;
    this.subtitle = subtitle;
    this.text = text;
    this.url = url;
    this.pictureUrl = pictureUrl;
    this.icon = icon;
    this.subSuggestions = subSuggestions;
    this.learnMoreCaption = learnMoreCaption;
    this.showSave = showSave;
    this.locationStore = locationStore;
    // This has to come before the showMap line, which reads guideUrl.
    this.guideUrl = createGuideUrl(url, locationStore);
    // The map button needs a URL the map can show.
    this.showMap = showMap && guideUrl != null && guideUrl.dispatchableAsMap();
    this.score = score;
    // A restored card keeps its stored time; a new one takes the current time.
    this.creationDate = creationDate == null ? new Date() : creationDate;
  }

  /**
   * Restores a suggestion written by {@link #asContentValues()}.
   */
  public DisplayedSuggestion(ContentValues values, LocationStore locationStore) {
    // Missing booleans become false through isTrue, a missing score becomes 0.0, and a missing
    // creation time becomes null, which the private constructor replaces with now. Children are
    // rebuilt recursively from the JSON string.
    this(values.getAsString(KEY_ID), values.getAsString(KEY_TYPE),
        values.getAsString(KEY_TITLE), values.getAsString(KEY_SUBTITLE),
        values.getAsString(KEY_TEXT), values.getAsString(KEY_URL),
        values.getAsString(KEY_PICTURE_URL), values.getAsString(KEY_ICON),
        subSuggestionsFromJson(values.getAsString(KEY_SUB_SUGGESTIONS), locationStore),
        values.getAsString(KEY_LEARN_MORE), isTrue(values.getAsBoolean(KEY_SHOW_SAVE)),
        isTrue(values.getAsBoolean(KEY_SHOW_MAP)),
        values.getAsDouble(KEY_SCORE) == null ? 0.0 : values.getAsDouble(KEY_SCORE),
        values.getAsLong(KEY_CREATED_AT) == null ? null
            : new Date(values.getAsLong(KEY_CREATED_AT)),
        locationStore);
  }

  /**
   * ContentValues.getAsBoolean gives null for an absent key, and unboxing that null directly would
   * throw.
   */
  private static boolean isTrue(Boolean b) {
    return b != null && b;
  }

  @Nullable
  private static GuideUrl createGuideUrl(String url, @Nullable LocationStore locationStore) {
    // Only URLs starting with "/" are internal guide URLs.
    if (Strings.isNullOrEmpty(url) || !url.startsWith("/")) {
      return null;
    }
    GuideUrl guideUrl;
    try {
      guideUrl = new GuideUrl(url);
    } catch (IllegalArgumentException ex) {
      // Logged and swallowed, so a card with an undecodable url still shows, just untappable.
      Log.e("Valvovio", "Failed to decode internal URL: " + url);
      return null;
    }
    // A poi the guide doesn't have would open nothing, so such a card is left untappable.
    if (guideUrl.isPoi() && locationStore != null && guideUrl.getPoi(locationStore) == null) {
      return null;
    }
    return guideUrl;
  }

  /**
   * The ad slot shown to users without pro: the app's own offer of pro, which removes it.
   */
  public static DisplayedSuggestion createBanner() {
    // No url, store or text; createView draws it from its own layout, and addSuggestedPlacesIdsTo
    // adds nothing for it.
    return new DisplayedSuggestion(UserDatabase.uuidAsString(), TYPE_BANNER, null, null, null,
        null, null, null, null, null, false, false, 0.0, null, null);
  }

  /**
   * A heading above a suggester's cards. Its id is the heading id of the suggestion result.
   */
  public static DisplayedSuggestion createHeading(String headingId, String headingText,
      String icon, LocationStore locationStore) {
    // Unlike the other factories, the id is the caller's headingId rather than a generated one,
    // which is what addSuggestedPlacesIdsTo reports for headings.
    return new DisplayedSuggestion(headingId, TYPE_HEADING, headingText, null, null, null, null,
        icon, null, null, false, false, 0.0, null, locationStore);
  }

  /**
   * A card grouping sub-suggestions; save and map as for a simple card.
   */
  public static DisplayedSuggestion createMulti(String title, String subtitle, String text,
      String suggestedUrl, String pictureUrl, String icon, List<DisplayedSuggestion> subSuggestions,
      String learnMoreCaption, double score, LocationStore locationStore) {
    // Save is asked for only when suggestedUrl is non-empty. Map is always asked for, but the
    // constructor drops it unless guideUrl exists and is dispatchable as a map.
    return createMulti(title, subtitle, text, suggestedUrl, pictureUrl, icon, subSuggestions,
        learnMoreCaption, !Strings.isNullOrEmpty(suggestedUrl), true, score, locationStore);
  }

  public static DisplayedSuggestion createMulti(String title, String subtitle, String text,
      String suggestedUrl, String pictureUrl, String icon, List<DisplayedSuggestion> subSuggestions,
      String learnMoreCaption, boolean showSave, boolean showMap, double score,
      LocationStore locationStore) {
    return new DisplayedSuggestion(UserDatabase.uuidAsString(), TYPE_MULTI, title, subtitle, text,
        suggestedUrl, pictureUrl, icon, subSuggestions, learnMoreCaption, showSave, showMap, score,
        null, locationStore);
  }

  /**
   * A card listing the searchables, with their most frequent icon and the first picture among
   * them.
   */
  public static DisplayedSuggestion createMulti(List<? extends Searchable> searchables,
      String suggestionListTitle, String suggestionUrl, Function<Searchable, String> subtitleFunc,
      boolean showMap, LocationStore locationStore) {
    return createMulti(searchables, suggestionListTitle, suggestionUrl, subtitleFunc, showMap,
        locationStore, null);
  }

  /**
   * As above, but the card's picture is the first one not in alreadyUsedPictureUrls, which then
   * gets it, so that cards built one after the other show different pictures.
   */
  public static DisplayedSuggestion createMulti(List<? extends Searchable> searchables,
      String suggestionListTitle, String suggestionUrl, Function<Searchable, String> subtitleFunc,
      boolean showMap, LocationStore locationStore,
      @Nullable Set<String> alreadyUsedPictureUrls) {
    // One pass over the searchables picks the picture, tallies icons and builds one simple child
    // per searchable, in the given order, which the item click handler relies on.
    String pictureUrl = null;
    Multiset<String> icons = HashMultiset.create();
    List<DisplayedSuggestion> children = Lists.newArrayList();
    for (Searchable searchable : searchables) {
      // Once a picture is chosen, later candidates are not looked at, so the first usable picture
      // wins.
      if (pictureUrl == null) {
        String candidate = searchable.getPictureUrl();
        if (!Strings.isNullOrEmpty(candidate)
            && (alreadyUsedPictureUrls == null || !alreadyUsedPictureUrls.contains(candidate))) {
          pictureUrl = candidate;
        }
      }
      if (!Strings.isNullOrEmpty(searchable.getIcon())) {
        icons.add(searchable.getIcon());
      }
      // With a null subtitleFunc every child row has no subtitle.
      children.add(createSimple(searchable,
          subtitleFunc == null ? null : subtitleFunc.apply(searchable), locationStore));
    }
    // The set is updated only after the loop, so it gains at most one url per card, and only the
    // one this card shows.
    if (pictureUrl != null && alreadyUsedPictureUrls != null) {
      alreadyUsedPictureUrls.add(pictureUrl);
    }
    // Example: icons "food", "food", "museum" give counts 2 and 1, so "food" comes first.
    Iterator<String> mostFrequent =
        Multisets.copyHighestCountFirst(ImmutableMultiset.copyOf(icons)).iterator();
    // With no icons at all the generic activity icon is used. Whatever the searchables' own
    // scores, the card built next always gets score 5.
    String icon = mostFrequent.hasNext() ? mostFrequent.next() : Icons.GENERIC_ACTIVITY_ICON_NAME;
    // Save is offered only with a list URL to bookmark.
    return createMulti(suggestionListTitle, null, null, suggestionUrl, pictureUrl, icon, children,
        null, !Strings.isNullOrEmpty(suggestionUrl), showMap, 5, locationStore);
  }

  /**
   * A card of one searchable (a poi, a location, a page, a tour). Hotels and tours show their
   * intro, everything else its snippet. Only places offer the map.
   */
  public static DisplayedSuggestion createSimple(Searchable searchable, String subtitle,
      LocationStore locationStore) {
    String description = null;
    // Only hotel pois and tours read an intro; an empty intro, like any other searchable, falls
    // back to the snippet.
    if (searchable instanceof Poi && ((Poi) searchable).isHotel()) {
      description = ((Poi) searchable).getIntro();
    }
    if (searchable instanceof Tour) {
      description = ((Tour) searchable).getIntro();
    }
    if (Strings.isNullOrEmpty(description)) {
      description = searchable.getSnippet();
    }
    // Save is always asked for here, but setupButtons shows it only when a Bookmark can be made
    // from the url; map is asked for only for Place instances.
    return createSimple(searchable.getName(), subtitle, description, searchable.getUrl(),
        searchable.getPictureUrl(), searchable.getIcon(), true, searchable instanceof Place,
        searchable.getScore(), locationStore);
  }

  /**
   * A card with save and map offered (each shown only when the URL allows it).
   */
  public static DisplayedSuggestion createSimple(String title, String subtitle, String text,
      String suggestedUrl, String pictureUrl, String icon, double score,
      LocationStore locationStore) {
    // Both buttons are still subject to the constructor's map filter and to setupButtons' bookmark
    // check.
    return createSimple(title, subtitle, text, suggestedUrl, pictureUrl, icon, true, true, score,
        locationStore);
  }

  public static DisplayedSuggestion createSimple(String title, String subtitle, String text,
      String suggestedUrl, String pictureUrl, String icon, boolean showSave, boolean showMap,
      double score, LocationStore locationStore) {
    // The "Details" caption is set whenever suggestedUrl is non-null, even for a url that
    // createGuideUrl rejects.
    return new DisplayedSuggestion(UserDatabase.uuidAsString(), TYPE_SIMPLE, title, subtitle, text,
        suggestedUrl, pictureUrl, icon, null, suggestedUrl != null ? "Details" : null, showSave,
        showMap, score, null, locationStore);
  }

  /**
   * Everything needed to restore this suggestion; sub-suggestions go in as a JSON array of their
   * own values.
   */
  public ContentValues asContentValues() {
    // Null fields are stored as nulls, so restoring reads them back as null through the same keys.
    ContentValues values = new ContentValues();
    values.put(KEY_ID, id);
    values.put(KEY_TYPE, suggestionType);
    values.put(KEY_TITLE, title);
    values.put(KEY_SUBTITLE, subtitle);
    values.put(KEY_TEXT, text);
    values.put(KEY_URL, url);
    values.put(KEY_PICTURE_URL, pictureUrl);
    values.put(KEY_ICON, icon);
    values.put(KEY_LEARN_MORE, learnMoreCaption);
    values.put(KEY_SHOW_SAVE, showSave);
    values.put(KEY_SHOW_MAP, showMap);
    values.put(KEY_SCORE, score);
    // Stored as epoch milliseconds, read back with getAsLong.
    values.put(KEY_CREATED_AT, creationDate.getTime());
    // Without children the key is left out, and subSuggestionsFromJson turns the missing string
    // back into null. An empty list is stored as "[]" and comes back as an empty list.
    if (subSuggestions != null) {
      JSONArray array = new JSONArray();
      for (DisplayedSuggestion sub : subSuggestions) {
        // Each child goes through its own asContentValues, so a child that has children holds them
        // as a JSON string inside this JSON.
        array.put(toJson(sub.asContentValues()));
      }
      values.put(KEY_SUB_SUGGESTIONS, array.toString());
    }
    return values;
  }

  private static JSONObject toJson(ContentValues values) {
    JSONObject json = new JSONObject();
    try {
      for (String key : values.keySet()) {
        Object value = values.get(key);
        // Null values become JSONObject.NULL so the key survives and restores as an explicit null.
        json.put(key, value == null ? JSONObject.NULL : value);
      }
    } catch (JSONException e) {
      // Only a NaN or infinite score can fail here.
      throw new IllegalArgumentException("Cannot store suggestion " + values, e);
    }
    return json;
  }

  @Nullable
  private static List<DisplayedSuggestion> subSuggestionsFromJson(@Nullable String json,
      LocationStore locationStore) {
    // No string means the card had no children, and null keeps it that way.
    if (Strings.isNullOrEmpty(json)) {
      return null;
    }
    List<DisplayedSuggestion> result = Lists.newArrayList();
    // On a parse error the error is logged and the children read so far are returned, so a partly
    // broken array gives a shorter list instead of failing the parent.
    try {
      JSONArray array = new JSONArray(json);
      for (int i = 0; i < array.length(); i++) {
        JSONObject object = array.getJSONObject(i);
        ContentValues values = new ContentValues();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          Object value = object.get(key);
          // The branches undo toJson's mapping so that the getAs calls in the restoring
          // constructor find the types they expect.
          if (value == JSONObject.NULL) {
            values.putNull(key);
          } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value);
          } else if (value instanceof Double || value instanceof Float) {
            // Keeps fractional scores as doubles for getAsDouble.
            values.put(key, ((Number) value).doubleValue());
          } else if (value instanceof Number) {
            // JSON gives whole numbers (a score of 7 too) as Integer or Long; getAsDouble reads
            // them as well.
            values.put(key, ((Number) value).longValue());
          } else {
            // Strings, including a nested sub_suggestions array, which was stored as a string and
            // is parsed again by the recursive constructor.
            values.put(key, value.toString());
          }
        }
        result.add(new DisplayedSuggestion(values, locationStore));
      }
    } catch (JSONException e) {
      Log.e("Valvovio", "Failed to restore sub-suggestions: " + json, e);
    }
    return result;
  }

  /**
   * Adds the ids of the places this suggestion (and its sub-suggestions) links to; a heading adds
   * its own id, which marks a server-pushed suggestion as shown.
   */
  public void addSuggestedPlacesIdsTo(Collection<String> output) {
    // A heading reports its own id and none of the places below it.
    if (isHeading()) {
      if (!Strings.isNullOrEmpty(id)) {
        output.add(id);
      }
      return;
    }
    // Only a parsed internal url contributes; a card with a web address adds nothing for itself,
    // though its children may add theirs.
    if (guideUrl != null && guideUrl.getId() != null) {
      output.add(guideUrl.getId());
    }
    if (subSuggestions != null) {
      for (DisplayedSuggestion sub : subSuggestions) {
        sub.addSuggestedPlacesIdsTo(output);
      }
    }
  }

  /**
   * @param clickListener what a click on the card body does; null leaves it unclickable
   * @param advanced whether the card shows its icon and its buttons (save, map, see all)
   */
  public View createView(GuideTrackedFragmentActivity activity, View.OnClickListener clickListener,
      ImageLoader imageLoader, boolean advanced) {
    LayoutInflater inflater = LayoutInflater.from(activity);
    // Banners and headings use their own layouts and ignore clickListener, imageLoader and
    // advanced.
    if (isBanner()) {
      return createBannerView(activity, inflater);
    } else if (isHeading()) {
      return createHeadingView(inflater);
    }
    // The item click listener keeps only this weak reference, so the returned view does not hold
    // the activity strongly.
    final WeakReference<GuideTrackedFragmentActivity> activityReference =
        new WeakReference<GuideTrackedFragmentActivity>(activity);
    View suggestionView = inflater.inflate(R.layout.suggestion, null);
    View body = suggestionView.findViewById(R.id.suggestion_body);
    if (clickListener != null) {
      body.setOnClickListener(clickListener);
    } else {
      // Clearing clickability keeps the body from reacting to taps when there is nothing to open.
      body.setClickable(false);
    }
    // setupButtons runs only when advanced; the bar and its divider are hidden both when not
    // advanced and when no button qualifies.
    boolean buttonsShown = advanced && setupButtons(activity, clickListener, suggestionView);
    if (!buttonsShown) {
      suggestionView.findViewById(R.id.buttons_bar).setVisibility(View.GONE);
      suggestionView.findViewById(R.id.buttons_divider).setVisibility(View.GONE);
    }
    TextView placeSubtitle = (TextView) suggestionView.findViewById(R.id.placeSubtitle);
    // Visibility is set before the text, so an empty subtitle takes no space.
    placeSubtitle.setVisibility(Strings.isNullOrEmpty(subtitle) ? View.GONE : View.VISIBLE);
    placeSubtitle.setText(subtitle);

    ImageView placeImage = (ImageView) suggestionView.findViewById(R.id.placeImage);
    loadImage(placeImage, imageLoader);

    TextView placeName = (TextView) suggestionView.findViewById(R.id.placeName);
    placeName.setSingleLine(true);
    placeName.setEllipsize(TextUtils.TruncateAt.END);
    // Titles may carry simple HTML.
    placeName.setText(Html.fromHtml(Strings.nullToEmpty(title)));

    TextView placeDescription = (TextView) suggestionView.findViewById(R.id.placeDescription);
    if (Strings.isNullOrEmpty(text)) {
      placeDescription.setVisibility(View.GONE);
    } else {
      placeDescription.setVisibility(View.VISIBLE);
      placeDescription.setText(text);
      // Caps long texts at a line count taken from resources.
      placeDescription.setMaxLines(
          activity.getResources().getInteger(R.integer.max_num_lines_for_suggestion_text));
    }
    // The triangle marks text that leads on to a page.
    if (Strings.isNullOrEmpty(text) || guideUrl == null) {
      suggestionView.findViewById(R.id.triangle).setVisibility(View.INVISIBLE);
    }

    ImageView starIcon = (ImageView) suggestionView.findViewById(R.id.starIcon);
    // Multi cards show their icon even in the simple layout; other cards only when advanced.
    if (advanced || isMulti()) {
      starIcon.setVisibility(View.VISIBLE);
      starIcon.setImageResource(getUsableIcon());
    } else {
      starIcon.setVisibility(View.GONE);
    }

    View subSuggestionsDivider = suggestionView.findViewById(R.id.sub_suggestions_divider);
    LinearListView subSuggestionsView =
        (LinearListView) suggestionView.findViewById(R.id.sub_suggestions);
    if (hasSubSuggestions()) {
      subSuggestionsDivider.setVisibility(View.VISIBLE);
      subSuggestionsView.setVisibility(View.VISIBLE);
      // The adapter's rows follow subSuggestions, so position maps straight to a child.
      subSuggestionsView.setAdapter(createSubSuggestionsAdapter(activity));
      subSuggestionsView.setOnItemClickListener(new LinearListView.OnItemClickListener() {
        @Override
        public void onItemClick(View parent, View view, int position, long itemId) {
          // Rows are in the order of subSuggestions.
          GuideTrackedFragmentActivity act = activityReference.get();
          if (act != null) {
            // The child opens its own url; a child with no internal url does nothing.
            subSuggestions.get(position).open(act);
          }
        }
      });
    } else {
      subSuggestionsDivider.setVisibility(View.GONE);
      subSuggestionsView.setVisibility(View.GONE);
    }
    return suggestionView;
  }

  private View createBannerView(GuideTrackedFragmentActivity activity, LayoutInflater inflater) {
    View bannerView = inflater.inflate(R.layout.suggestion_ad, null);
    final WeakReference<GuideTrackedFragmentActivity> activityReference =
        new WeakReference<GuideTrackedFragmentActivity>(activity);
    // Only the go_pro control is wired; the rest of the banner does not respond to taps.
    bannerView.findViewById(R.id.go_pro).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GuideTrackedFragmentActivity act = activityReference.get();
        if (act != null) {
          // The event is tracked just before the pro screen is started, and only when the activity
          // still exists.
          Analytics.getInstance().trackEvent("Suggestions", "goPro", "banner");
          act.startActivity(GoProActivity.getGoProIntent(act));
        }
      }
    });
    return bannerView;
  }

  private View createHeadingView(LayoutInflater inflater) {
    View headingView = inflater.inflate(R.layout.suggestion_heading, null);
    TextView heading = (TextView) headingView.findViewById(R.id.heading);
    heading.setText(title);
    ImageView headingIcon = (ImageView) headingView.findViewById(R.id.icon);
    // A heading with no icon falls back to the "user" heading icon (see getUsableIcon).
    headingIcon.setImageResource(getUsableIcon());
    return headingView;
  }

  private ListAdapter createSubSuggestionsAdapter(GuideTrackedFragmentActivity activity) {
    // Read once per adapter rather than once per row.
    final int greyText = activity.getResources().getColor(R.color.suggestions_grey_text);
    return new BaseListAdapter<DisplayedSuggestion>(subSuggestions,
        R.layout.suggestion_subsuggestion, activity) {
      @Override
      public void instantiateView(View view, DisplayedSuggestion suggestion) {
        // Each row gets its own background, giving it a pressed look when tapped.
        view.setBackgroundResource(R.drawable.btn_transparent_simple);
        TextView titleView = (TextView) view.findViewById(android.R.id.text1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine();
        titleView.setText(Html.fromHtml(Strings.nullToEmpty(suggestion.title)));
        TextView subtitleView = (TextView) view.findViewById(android.R.id.text2);
        if (Strings.isNullOrEmpty(suggestion.subtitle)) {
          subtitleView.setVisibility(View.GONE);
        } else {
          subtitleView.setVisibility(View.VISIBLE);
          subtitleView.setEllipsize(TextUtils.TruncateAt.END);
          subtitleView.setSingleLine();
          subtitleView.setTextColor(greyText);
          subtitleView.setText(suggestion.subtitle);
        }
      }
    };
  }

  /**
   * Sets up save, map and "see all" in that order and returns whether any is visible. Each button
   * hides its leading separator when every button before it is gone, so the first visible one has
   * none.
   */
  private boolean setupButtons(GuideTrackedFragmentActivity activity,
      View.OnClickListener listClickListener, View suggestionView) {
    boolean buttonsShown = false;
    final WeakReference<GuideTrackedFragmentActivity> activityReference =
        new WeakReference<GuideTrackedFragmentActivity>(activity);
    View bookmarkLayout = suggestionView.findViewById(R.id.bookmark_layout);
    final TextView bookmarkView = (TextView) suggestionView.findViewById(R.id.bookmark);
    // Save needs showSave, a store and a Bookmark that Bookmark.fromUrl can build from guideUrl.
    final Bookmark bookmark = showSave && locationStore != null
        ? Bookmark.fromUrl(guideUrl, locationStore) : null;
    if (bookmark != null) {
      // The initial star and label come from the favourite state stored in UserDatabase.
      adjustBookmarkView(bookmarkView, UserDatabase.get().isFavorite(bookmark));
      bookmarkLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // toggleBookmark's result is the new state, so the view follows the stored state after
          // each tap.
          adjustBookmarkView(bookmarkView, MenuUtil.toggleBookmark(bookmark));
        }
      });
      buttonsShown = true;
    } else {
      bookmarkLayout.setVisibility(View.GONE);
    }
    View mapView = suggestionView.findViewById(R.id.map);
    // showMap already implies a map-dispatchable guideUrl (see the constructor), so dispatchAsMap
    // always gets a non-null url.
    if (showMap) {
      mapView.setVisibility(View.VISIBLE);
      mapView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          GuideTrackedFragmentActivity act = activityReference.get();
          if (act != null) {
            UrlDispatcher.dispatchAsMap(act, guideUrl);
          }
        }
      });
      // The first shown button has no separator before it.
      if (bookmarkLayout.getVisibility() == View.GONE) {
        mapView.findViewById(R.id.separator).setVisibility(View.GONE);
      }
      buttonsShown = true;
    } else {
      mapView.setVisibility(View.GONE);
    }
    View all = suggestionView.findViewById(R.id.all);
    // "See all" opens the list the card summarises, with the body's click listener.
    if (hasSubSuggestions() && hasUrl() && listClickListener != null) {
      all.setVisibility(View.VISIBLE);
      all.setOnClickListener(listClickListener);
      // Without a caption the layout's own label stays.
      if (!Strings.isNullOrEmpty(learnMoreCaption)) {
        ((TextView) all.findViewById(R.id.all_label)).setText(learnMoreCaption);
      }
      if (bookmarkLayout.getVisibility() == View.GONE && mapView.getVisibility() == View.GONE) {
        all.findViewById(R.id.separator).setVisibility(View.GONE);
      }
      buttonsShown = true;
    } else {
      all.setVisibility(View.GONE);
    }
    return buttonsShown;
  }

  private static void adjustBookmarkView(TextView bookmarkView, boolean isFavorite) {
    // The filled star and "saved" text go together, as do the empty star and "save".
    bookmarkView.setCompoundDrawablesWithIntrinsicBounds(
        isFavorite ? R.drawable.suggestions_fullstar : R.drawable.suggestions_star, 0, 0, 0);
    bookmarkView.setText(isFavorite ? R.string.suggestions_saved : R.string.suggestions_save);
  }

  /**
   * Headings resolve through the heading icon set, the rest through the activity set with
   * DEFAULT_ACTIVITY_ICON passed as its default.
   */
  private int getUsableIcon() {
    if (isHeading()) {
      return Icons.iconForSuggestionsHeading(
          Strings.isNullOrEmpty(icon) ? "user" : icon);
    }
    return Icons.iconForActivity(
        Strings.isNullOrEmpty(icon) ? Icons.GENERIC_ACTIVITY_ICON_NAME : icon,
        Icons.DEFAULT_ACTIVITY_ICON);
  }

  /**
   * Three sources: no picture hides the view; a web picture is downloaded, possibly served from
   * the guide's image database; an internal image id is read from the store.
   */
  private void loadImage(ImageView image, ImageLoader imageLoader) {
    if (Strings.isNullOrEmpty(pictureUrl)) {
      image.setVisibility(View.GONE);
      // Clearing the bitmap leaves nothing from an earlier load showing.
      image.setImageBitmap(null);
      return;
    }
    image.setVisibility(View.VISIBLE);
    if (!GuideUrl.isInternal(pictureUrl)) {
      // A web picture: the guide's image database may hold it under its image id, else it is
      // downloaded.
      final String imageId = Place.getDatabaseImageId(pictureUrl);
      // When no database image id can be derived, or there is no store, no database loader is
      // passed and the picture can only come from the download.
      ImageDownloadService.get().loadImage(imageId, imageId == null || locationStore == null ? null
              : new ImageLoader.BitmapLoadOperation() {
                @Override
                public Bitmap getBitmap() {
                  return ImageUtils.loadImageAndLogErrors(locationStore, imageId,
                      ImageUtils.getMinDisplaySize());
                }
              },
          pictureUrl, image, ImageView.ScaleType.CENTER_CROP, imageLoader);
    } else if (locationStore != null) {
      // An image id of the guide's image database.
      imageLoader.loadFullImage(image, ImageView.ScaleType.CENTER_CROP, pictureUrl,
          new ImageLoader.BitmapLoadOperation() {
            @Override
            public Bitmap getBitmap() {
              return ImageUtils.loadImageAndLogErrors(locationStore, pictureUrl,
                  ImageUtils.getMinDisplaySize());
            }
          });
    } else {
      // An internal image id cannot be read without a store, so the view is hidden.
      image.setVisibility(View.GONE);
    }
  }

  @Nullable
  public String getPictureUrl() {
    return pictureUrl;
  }

  public double getScore() {
    return score;
  }

  public boolean hasUrl() {
    // True only for an internal url that createGuideUrl accepted, not for every non-empty url.
    return guideUrl != null;
  }

  private boolean hasSubSuggestions() {
    // An empty list counts as none, so no divider, rows or "see all" appear for it.
    return subSuggestions != null && !subSuggestions.isEmpty();
  }

  private boolean isBanner() {
    return TYPE_BANNER.equals(suggestionType);
  }

  public boolean isHeading() {
    return TYPE_HEADING.equals(suggestionType);
  }

  private boolean isMulti() {
    return TYPE_MULTI.equals(suggestionType);
  }

  /**
   * Opens the page the suggestion links to; does nothing without an internal URL.
   */
  public void open(Activity activity) {
    if (guideUrl != null) {
      // Banners, headings and cards with web addresses have no guideUrl and do nothing here.
      UrlDispatcher.dispatchLocal(activity, guideUrl, false);
    }
  }
}
