/*
 * Models one suggestion card (a banner ad, a heading, a simple single-place entry, or a multi
 * entry with a list of sub-suggestions) and builds its Android views. Elements come either from a
 * server JSON object or from the static factories, and every path reaches one private constructor.
 * That constructor resolves the URL into an internal GuideUrl and decides whether the map button
 * may show. createView picks a layout from the type string, wires the save, map and see-all
 * buttons when asked, and loads the picture through the guide's image database or an image loader.
 * showAsDialog shows the same data in an alert dialog, and the optional user-info JSON, kept both
 * parsed and as text, supplies location and picture credits.
 */
package com.valvovio.droidguide.world.layer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.collect.UnmodifiableIterator;
import com.mopub.mobileads.DefaultBannerAdListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.valvovio.barone.FlowLayout;
import com.valvovio.droidguide.util.BaseListAdapter;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.LinearListView;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.GuideUrl;
import com.valvovio.droidguide.world.PlaceActivity;
import com.valvovio.droidguide.world.PlaceAdapter;
import com.valvovio.droidguide.world.Property;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.Units;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.account.GoProActivity;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.image.Icons;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.location.NameWithLocation;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.location.Searchable;
import com.valvovio.droidguide.world.location.TransactionType;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.tour.Tour;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sorts by descending score through compareTo, and answers Searchable queries from its own fields,
 * with getByline, getIcon and getSnippet returning null.
 */
public class Element extends NameWithLocation implements Searchable, Comparable<Element> {
  /**
   * The object this suggestion was created from, if any.
   */
  private Searchable searchable;
  /**
   * Once set by setSubSuggestionsAsPlaceListItems, sub-suggestions render with the place list
   * layout, filled from their searchables, instead of the plain two-line row; nothing here resets
   * it.
   */
  private boolean subSuggestionsAsPlaceListItems = false;
  /**
   * Internal guide URL parsed from the suggestion's URL, or null.
   */
  private final GuideUrl guideUrl;
  /**
   * Contains suggestion's user info json (which we get from API). <br>
   * Example: {"lat": lat, "lng": lng,"pictureOwnerName": n1, "pictureOwnerUrl": u1,
   * "pictureSource": n2,"pictureSourceUrl": u2}.
   */
  private JSONObject userInfo = null;

  /**
   * Taken from the JSON or the heading id, otherwise a fresh UUID string from UserDatabase.
   */
  private String id;
  /**
   * Holds SuggestionType plus Banner, Heading, Simple or Multi; the is* checks compare these exact
   * strings, so an unknown JSON type matches none and createView renders it as a normal card.
   */
  private String suggestionType;
  private String title;
  private String subtitle;
  private String text;
  private String url;
  private String pictureUrl;
  private String icon;
  /**
   * Null means no sub-suggestion list; hasSubSuggestions checks only for null, so an empty list
   * still shows the divider and may show the see-all button.
   */
  private List<Element> subSuggestions;
  private String learnMoreCaption;
  private boolean showSave;
  /**
   * True only when requested and the URL resolved to a GuideUrl that can be dispatched as a map;
   * fixed in the constructor.
   */
  private boolean showMap;
  /**
   * Text form of userInfo, from which getUserInfo rebuilds the parsed object when that is null.
   */
  private String userInfoJson;
  /**
   * Ranking value for compareTo; 0.0 for parsed, banner and heading elements.
   */
  private double score;
  private Date creationDate;

  /**
   * Null for banners; setupButtons and picture loading use its location store, so those paths need
   * it set.
   */
  private TagManager tagManager;

  /**
   * Parses the server suggestion format; getString throws JSONException when id, type, title or
   * text is missing, while subtitle, url and pictureUrl default to null.
   */
  public Element(JSONObject jsonSuggestion, TagManager tagManager) throws JSONException {
    // The JSON type is prefixed, e.g. type Multi becomes SuggestionTypeMulti, which isMulti
    // matches; parsed elements get no sub-suggestions, no save or map button, score 0 and the
    // current time.
    this(jsonSuggestion.getString("id"), "SuggestionType" + jsonSuggestion.getString("type"),
        jsonSuggestion.getString("title"), jsonSuggestion.optString("subtitle", null),
        jsonSuggestion.getString("text"), jsonSuggestion.optString("url", null),
        jsonSuggestion.optString("pictureUrl", null), Network.optString(jsonSuggestion, "icon"),
        null, null, false, false, 0.0, new Date(), tagManager);
    // Keeping the text form as well lets getUserInfo rebuild the object if the parsed one is ever
    // absent.
    userInfo = jsonSuggestion.optJSONObject("userInfo");
    if (userInfo != null) {
      userInfoJson = userInfo.toString();
    }
  }

  private Element(String id, String suggestionType, String title,
      String subtitle, String text, String url, String pictureUrl,
      String icon, List<Element> subSuggestions, String learnMoreCaption,
      boolean showSave, boolean showMap, double score, Date creationDate, TagManager tagManager) {
    // tagManager and url must be assigned before createGuideUrl runs below, since it reads both
    // fields.
    this.tagManager = tagManager;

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
    this.guideUrl = createGuideUrl();
    // showMap depends on guideUrl, which is why guideUrl is computed first.
    this.showMap = showMap && guideUrl != null && guideUrl.dispatchableAsMap();
    this.score = score;
    // A null date falls back to now, so getCreationDate never returns null.
    this.creationDate = creationDate == null ? new Date() : creationDate;
  }

  private Element(String suggestionType, String title,
      String subtitle, String text, String url, String pictureUrl,
      String icon, List<Element> subSuggestions, String learnMoreCaption,
      boolean showSave, boolean showMap, double score, Date creationDate, TagManager tagManager) {
    // Factories use this form so each element they build gets a fresh random id.
    this(UserDatabase.uuidAsString(), suggestionType, title, subtitle, text, url, pictureUrl, icon,
        subSuggestions, learnMoreCaption,
        showSave, showMap, score, creationDate, tagManager);
  }

  /**
   * Restores UI for Save button.
   */
  private void adjustBookmarkView(TextView bookmarkImageHolder, boolean isFavorite) {
    // Full star with the saved label, otherwise empty star with the save label; the click listener
    // calls this before changing the database so the view flips at once.
    if (isFavorite) {
      bookmarkImageHolder.setCompoundDrawablesWithIntrinsicBounds(R.drawable.suggestions_fullstar,
          0, 0, 0);
      bookmarkImageHolder.setText(bookmarkImageHolder.getContext().getString(R.string.saved));
    } else {
      bookmarkImageHolder.setCompoundDrawablesWithIntrinsicBounds(R.drawable.suggestions_star, 0, 0,
          0);
      bookmarkImageHolder.setText(bookmarkImageHolder.getContext().getString(
          R.string.save));
    }
  }

  /**
   * Create an ad view as a banner.
   */
  public static Element createBanner() {
    // A banner has no title, URL, picture or tagManager, so its guideUrl stays null and createView
    // hands it straight to createBannerView.
    return new Element("SuggestionTypeBanner", null, null, null, null, null, null, null,
        null, false, false, 0.0, null, null);
  }

  private View createBannerView(final WeakReference<GuideTrackedFragmentActivity> activityReference, LayoutInflater
      inflater) {
    // The weak references let the ad callbacks and the go-pro click act only while the view and
    // activity still exist, without keeping them alive.
    View suggestionView = inflater.inflate(R.layout.suggestion_ad, null);
    final WeakReference<View> suggestionViewReference = new WeakReference<View>(suggestionView);

    MoPubView adView = (MoPubView) suggestionView.findViewById(R.id.adview);
    adView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
    adView.setBannerAdListener(new DefaultBannerAdListener() {
      @Override
      public void onBannerLoaded(MoPubView banner) {
        Log.v("Valvovio", "Loaded an ad");
        // The activity comes from the weak reference and may be null once it has been collected.
        TransactionType.Ad.trackEvent(activityReference.get());
      }
      @Override
      public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        Log.w("Valvovio", "Failed to show ad because " + errorCode);
        View v = suggestionViewReference.get();
        if (v != null) {
          // A failed ad collapses the whole card, so no empty slot is left in the list.
          v.setVisibility(View.GONE);
        }
      }
    });
    adView.loadAd();
    suggestionView.findViewById(R.id.go_pro).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        GuideTrackedFragmentActivity act = activityReference.get();
        if (act != null) {
          act.startActivity(GoProActivity.getGoProIntent(act));
        }
      }
    });
    return suggestionView;
  }

  private GuideUrl createGuideUrl() {
    GuideUrl guideUrl = null;
    // Only non-empty URLs starting with a slash count as internal; any other URL leaves guideUrl
    // null, which makes the element non-openable and hides its map button.
    if (!Strings.isNullOrEmpty(url) && url.startsWith("/")) {
      GuideUrl gu;
      try {
        gu = new GuideUrl(url);
      } catch (Exception ex) {
        Log.e("Valvovio", "Failed to decode internal URL: " + url);
        return guideUrl;
      }
      if ("poi".equals(gu.getBit(1)) && tagManager != null && tagManager.getFeature(gu.getId()) == null) {
        // In this case we know the place is filtered out. So better to make this
        // suggestion non-tappable rather then produce a place that is filtered out.
        gu = null;
      }
      guideUrl = gu;
    }
    return guideUrl;
  }

  /**
   * Create a heading suggestion from a single string.
   */
  public static Element createHeading(String headingId, String headingText, String icon, TagManager tagManager) {
    // The heading text is stored as title, which createHeadingView displays; icon selects the
    // heading drawable in getUsableIcon.
    return new Element(headingId, "SuggestionTypeHeading", headingText, null, null, null, null,
        icon, null, null, false, false, 0.0, null, tagManager);
  }

  private View createHeadingView(LayoutInflater inflater) {
    View suggestionView = inflater.inflate(R.layout.suggestion_heading, null);
    TextView text = (TextView) suggestionView.findViewById(R.id.heading);
    text.setText(title);
    return suggestionView;
  }

  /**
   * Create a more complex suggestion containing information from multiple searchables.
   */
  public static Element createMulti(String title, String subtitle, String text, String suggestedUrl, String pictureUrl,
      String icon, List<Element> subSuggestions, String learnMoreCaption, boolean showSave, boolean showMap, double score, TagManager tagManager) {
    // Every argument passes through unchanged; the element gets a new id and the current time.
    return new Element("SuggestionTypeMulti", title, subtitle, text, suggestedUrl, pictureUrl,
        icon, subSuggestions, learnMoreCaption, showSave, showMap, score, null, tagManager);
  }

  /**
   * Creates a multiselection suggestion.
   */
  public static Element createMulti(List<? extends Searchable> searchables,
      String suggestionListTitle, String suggestionUrl, Function<Searchable, String> subtitleFunc,
      boolean showMap, TagManager tagManager) {
    String pictureUrl = null;
    // Each icon is counted once per searchable, so duplicates raise the count of that value;
    // null icons are skipped.
    Multiset<String> icons = HashMultiset.create();
    List<Element> s = Lists.newArrayList();
    for (Searchable searchable : searchables) {
      // The picture comes from the first searchable with a non-empty picture URL; later ones are
      // ignored.
      if (pictureUrl == null) {
        final String tmpUrl = searchable.getPictureUrl();
        if (!Strings.isNullOrEmpty(tmpUrl)) {
          pictureUrl = tmpUrl;
        }
      }
      if (searchable.getIcon() != null) {
        icons.add(searchable.getIcon());
      }
      // Each child is a simple element linked to its searchable, which place-list rendering needs;
      // a null subtitleFunc leaves child subtitles null.
      s.add(createSimple(searchable, subtitleFunc == null ? null : subtitleFunc.apply(searchable), tagManager));
    }
    // Find most frequently occurring icon.
    ImmutableMultiset<String> sortedIcons = Multisets.copyHighestCountFirst(ImmutableMultiset.copyOf(icons));
    UnmodifiableIterator<String> iterator = sortedIcons.iterator();
    // No place contains a real icon... default it is (vs null usually).
    String firstIcon = iterator.hasNext() ? iterator.next() : "generic";
    // Save shows only with a non-empty list URL; the score is fixed at 5 and no learn-more caption
    // is set.
    return createMulti(suggestionListTitle, null, null, suggestionUrl, pictureUrl, firstIcon, s,
        null, // learnMoreCaption
        !Strings.isNullOrEmpty(suggestionUrl),
        showMap,
        5,
        tagManager
    );
  }

  /**
   * Creates single-point suggestion.
   */
  static public Element createSimple(Searchable searchable, String subtitle, TagManager tagManager) {
    // Hotels and tours use their intro as text, and the Tour check runs after the Poi check, so it
    // wins for an object that is both; an empty intro falls back to the snippet.
    String description = null;
    if (searchable instanceof Poi) {
      Poi place = (Poi) searchable;
      if (place.isHotel()) {
        description = place.getIntro();
      }
    }
    if (searchable instanceof Tour) {
      description = ((Tour) searchable).getIntro();
    }
    if (Strings.isNullOrEmpty(description)) {
      description = searchable.getSnippet();
    }
    // Only Place objects ask for a map button, and the constructor still drops it unless the URL
    // resolves to a map-dispatchable GuideUrl.
    boolean showMap = searchable instanceof Place;
    final Element element = createSimple(
        /* title= */ searchable.getName(),
        /* subtitle= */ subtitle,
        /* text= */ description,
        /* suggestedUrl= */ searchable.getUrl(),
        /* pictureUrl= */ searchable.getPictureUrl(),
        /* icon= */ searchable.getIcon(),
        /* showSave= */ true,
        /* showMap= */ showMap,
        /* score= */ searchable.getScore(),
        tagManager);
    // The stored searchable is what getFeatureId and place-list rendering read.
    element.setSearchable(searchable);
    return element;
  }

  /**
   * Creates a simple suggestion without sub-suggestions.
   */
  public static Element createSimple(String title,
      String subtitle, String text, String suggestedUrl, String pictureUrl, String icon,
      boolean showSave, boolean showMap, double score, TagManager tagManager) {
    // The Details caption is set only when a URL is given; no sub-suggestions are attached.
    return new Element("SuggestionTypeSimple", title, subtitle, text, suggestedUrl, pictureUrl,
        icon,
        null,
        suggestedUrl != null ? "Details" : null,
        showSave, showMap, score, null, tagManager);
  }

  private ListAdapter createSubSuggestionsAdapter(GuideTrackedFragmentActivity activity) {
    if (subSuggestionsAsPlaceListItems) {
      // Rows are filled from each child's searchable, so this layout needs children built from
      // searchables, as createMulti does when given a list of them.
      return new BaseListAdapter<Element>(subSuggestions, R.layout.place_list_item, activity) {
        @Override
        public void instantiateView(View suggestionView, Element suggestion) {
          Searchable s = suggestion.getSearchable();
          PlaceAdapter.fillListItem(suggestionView, s, PlaceAdapter.getByline(s), tagManager);
        }
      };
    } else {
      return new BaseListAdapter<Element>(subSuggestions, R.layout.suggestion_subsuggestion,
          activity) {
        @Override
        public void instantiateView(View suggestionView, Element suggestion) {
          // Colors are resolved through the application context rather than the activity.
          Context ctx = App.get();
          suggestionView.setBackgroundResource(R.drawable.btn_transparent_simple);
          // Single-line title.
          {
            TextView title = (TextView) suggestionView.findViewById(android.R.id.text1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setSingleLine();
            title.setTextColor(ctx.getResources().getColor(android.R.color.black));
            title.setText(suggestion.title);
          }

          TextView subTitle = (TextView) suggestionView.findViewById(android.R.id.text2);
          // A null or empty subtitle collapses the second line; otherwise it is shown single-line
          // in grey.
          if (Strings.isNullOrEmpty(suggestion.subtitle)) {
            subTitle.setVisibility(View.GONE);
          } else {
            subTitle.setVisibility(View.VISIBLE);
            subTitle.setEllipsize(TextUtils.TruncateAt.END);
            subTitle.setSingleLine();
            subTitle.setTextColor(ctx.getResources().getColor(R.color.suggestions_grey_text));
            subTitle.setText(suggestion.subtitle);
          }
        }
      };
    }
  }

  @Nullable
  private JSONObject getUserInfo() {
    // Parses userInfoJson on demand; bad text is logged and null returned, and the parse is
    // retried on every later call because userInfo stays null.
    if (userInfo == null && !Strings.isNullOrEmpty(userInfoJson)) {
      try {
        userInfo = new JSONObject(userInfoJson);
      } catch (JSONException ex) {
        Log.e("Valvovio", "Failed to deserialize suggestion userInfo: " + userInfoJson);
      }
    }
    return userInfo;
  }

  private void maybeAddDescriptionBox(ViewGroup root, Activity context) {
    // Adds a padded 16sp text view only when the element has text.
    String text = getText();
    if (!Strings.isNullOrEmpty(text)) {
      TextView out = new TextView(context);
      out.setText(text);
      int padding = Units.dip(10);
      out.setPadding(padding, padding, padding, padding);
      out.setTextSize(16);
      root.addView(out);
    }
  }

  private void maybeAddImageBox(ViewGroup root) {
    ImageView image = (ImageView) root.findViewById(R.id.image);
    // loadImage decides visibility, hiding the view when there is no picture.
    loadImage(image, new ImageLoader().setupForTopImageDisplay());
  }

  private void maybeAddSourcesBox(ViewGroup root, Activity context) {
    String pictureSource = getPictureSource();
    String pictureOwner = getPictureOwner();
    // Nothing is added when userInfo names neither a picture source nor an owner.
    if (Strings.isNullOrEmpty(pictureSource) && Strings.isNullOrEmpty(pictureOwner)) {
      return;
    }
    View sources = context.getLayoutInflater().inflate(R.layout.sources_box, null);
    FlowLayout flow = (FlowLayout) sources.findViewById(R.id.sources);
    Preconditions.checkNotNull(flow);
    // Each credit becomes a sources property, linked to its URL when one is present; the source is
    // added before the owner.
    if (!Strings.isNullOrEmpty(pictureSource)) {
      Property p = new Property("sources", pictureSource);
      String url = getPictureSourceUrl();
      if (!Strings.isNullOrEmpty(url)) {
        p.setTarget(url);
      }
      flow.addView(PlaceActivity.createSourceView(p, context));
    }
    if (!Strings.isNullOrEmpty(pictureOwner)) {
      Property p = new Property("sources", pictureOwner);
      String url = getPictureOwnerUrl();
      if (!Strings.isNullOrEmpty(url)) {
        p.setTarget(url);
      }
      flow.addView(PlaceActivity.createSourceView(p, context));
    }
    root.addView(sources);
  }

  private void openMap(GuideTrackedFragmentActivity activity) {
    // Without an internal URL a map request does nothing.
    if (guideUrl != null) {
      UrlDispatcher.dispatchAsMap(activity, guideUrl);
    }
  }

  /**
   * Accesses to suggestion's user info JSON.
   */
  private String optUserInfo(String key) {
    JSONObject userInfo = getUserInfo();
    // Null when there is no user info; otherwise the lookup is left to Network.optString.
    return userInfo == null ? null : Network.optString(userInfo, key);
  }

  /**
   * Setup "save" & map (& see-all) buttons for advanced suggestion.
   */
  private boolean setupButtons(GuideTrackedFragmentActivity activity, final View.OnClickListener listClickListener,
      View suggestionView) {
    // Turns true once any of the save, map or see-all buttons is made visible; createView hides
    // the whole button bar when it stays false.
    boolean buttonsShown = false;
    final WeakReference<GuideTrackedFragmentActivity> activityReference = new WeakReference<GuideTrackedFragmentActivity>(activity);
    // Proceeding by availability of each of 3 next buttons.
    final View bookmarkLayout = suggestionView.findViewById(R.id.bookmark_layout);
    final TextView bookmarkImageHolder = (TextView) suggestionView.findViewById(R.id.bookmark);
    final UserDatabase userDatabase = UserDatabase.get();
    // Bookmarks are built only from the GuideUrl, and a null result hides the save button; this
    // reads tagManager, so elements built without one must not reach here.
    final Bookmark newBookmarkFinal = Bookmark.fromUrl(guideUrl, tagManager.getLocationStore());
    if (newBookmarkFinal != null) {
      adjustBookmarkView(bookmarkImageHolder, userDatabase.isFavorite(newBookmarkFinal));
      bookmarkLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The state is read again on each click rather than cached, so the toggle stays correct
          // after favorites change elsewhere.
          boolean favorite = userDatabase.isFavorite(newBookmarkFinal);
          adjustBookmarkView(bookmarkImageHolder, !favorite);
          if (favorite) {
            userDatabase.removeFavorite(newBookmarkFinal);
            Analytics.getInstance().trackEvent("Bookmark", "remove", newBookmarkFinal.getId(), 0);
          } else {
            userDatabase.addFavorite(newBookmarkFinal);
            Analytics.getInstance().trackEvent("Bookmark", "add", newBookmarkFinal.getId());
          }
        }
      });
      buttonsShown = true;
    } else {
      bookmarkLayout.setVisibility(View.GONE);
    }
    final View mapView = suggestionView.findViewById(R.id.map);
    if (showMap) {
      mapView.setVisibility(View.VISIBLE);
      mapView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          GuideTrackedFragmentActivity act = activityReference.get();
          if (act != null) {
            openMap(act);
          }
        }
      });
      // Each separator belongs to the button it precedes, so the first visible button hides its
      // own.
      if (bookmarkLayout.getVisibility() == View.GONE) {
        // No button before this one, so hide its separator.
        mapView.findViewById(R.id.separator).setVisibility(View.GONE);
      }
      buttonsShown = true;
    } else {
      mapView.setVisibility(View.GONE);
    }
    View all = suggestionView.findViewById(R.id.all);
    // See-all needs both a sub-suggestion list and an internal URL, and reuses the body click
    // listener.
    if (hasSubSuggestions() && hasUrl()) {
      all.setVisibility(View.VISIBLE);
      all.setOnClickListener(listClickListener);
      if (bookmarkLayout.getVisibility() == View.GONE && mapView.getVisibility() == View.GONE) {
        // No button before this one, so hide its separator.
        all.findViewById(R.id.separator).setVisibility(View.GONE);
      }
      buttonsShown = true;
    } else {
      all.setVisibility(View.GONE);
    }
    return buttonsShown;
  }

  /**
   * If this suggestion directly links to an internal place suggestion, add it as well to output
   * parameter.
   */
  public void addSuggestedPlacesIdsTo(Collection<String> output) {
    // Walks the tree depth first, adding its own id and then each child's; whether duplicates are
    // kept depends on the output collection.
    if (guideUrl != null) {
      output.add(guideUrl.getId());
    }
    if (subSuggestions != null) {
      for (Element sub : subSuggestions) {
        sub.addSuggestedPlacesIdsTo(output);
      }
    }
  }

  @Override
  public int compareTo(Element suggestion) {
    // Higher scores sort first: this 3 against other 5 gives 1, so this goes after; equal scores
    // give 0 and a null argument gives -1.
    int result = -1;
    if (suggestion != null) {
      if (this.getScore() == suggestion.getScore()) {
        result = 0;
      } else if (this.getScore() < suggestion.getScore()) {
        result = 1;
      }
    }
    return result;
  }

  /**
   * @param clickListener If null, suggestion body will not be clickable.
   */
  public View createView(final GuideTrackedFragmentActivity activity,
      final View.OnClickListener clickListener, ImageLoader imageLoader, boolean advanced) {
    // Banners and headings get their own layouts and skip everything in the last branch.
    final LayoutInflater inflater = LayoutInflater.from(activity);
    final WeakReference<GuideTrackedFragmentActivity> activityReference = new WeakReference<GuideTrackedFragmentActivity>(activity);
    if (isBanner()) {
      return createBannerView(activityReference, inflater);
    } else if (isHeading()) {
      return createHeadingView(inflater);
    } else {
      final View suggestionView = inflater.inflate(R.layout.suggestion, null);
      View body = suggestionView.findViewById(R.id.suggestion_body);
      if (clickListener != null) {
        body.setOnClickListener(clickListener);
      } else {
        body.setClickable(false);
      }
      // Setup buttons only if they will be shown at all.
      boolean buttonsShown = advanced && setupButtons(activity, clickListener, suggestionView);
      // Hiding the bar and its divider together leaves no empty strip when advanced is false or no
      // button applies.
      if (!buttonsShown) {
        suggestionView.findViewById(R.id.buttons_bar).setVisibility(View.GONE);
        suggestionView.findViewById(R.id.buttons_divider).setVisibility(View.GONE);
      }
      {
        TextView placeSubtitle = (TextView) suggestionView.findViewById(R.id.placeSubtitle);
        placeSubtitle.setVisibility(Strings.isNullOrEmpty(subtitle) ? View.GONE : View.VISIBLE);
        placeSubtitle.setText(subtitle);
      }
      ImageView placeImage = (ImageView) suggestionView.findViewById(R.id.placeImage);
      loadImage(placeImage, imageLoader);
      TextView placeName = (TextView) suggestionView.findViewById(R.id.placeName);
      placeName.setSingleLine(true);
      placeName.setEllipsize(TextUtils.TruncateAt.END);
      // We support simple HTML for place names.
      placeName.setText(Html.fromHtml(title));
      TextView placeDescription = (TextView) suggestionView.findViewById(R.id.placeDescription);

      if (Strings.isNullOrEmpty(text)) {
        placeDescription.setVisibility(View.GONE);
      } else {
        placeDescription.setVisibility(View.VISIBLE);
        placeDescription.setText(text);
        // Allows two lines more than the configured max_num_lines_for_suggestion_text value.
        placeDescription.setMaxLines(activity.getResources().getInteger(R.integer.max_num_lines_for_suggestion_text) + 2);
      }

      if (Strings.isNullOrEmpty(text) || guideUrl == null) {
        // INVISIBLE keeps the triangle's space in the layout; it shows only when there is both
        // text and an internal URL.
        suggestionView.findViewById(R.id.triangle).setVisibility(View.INVISIBLE);
      }

      ImageView starIconImageView = (ImageView) suggestionView.findViewById(R.id.starIcon);
      // The activity icon appears on advanced cards and on every multi card.
      if (advanced || isMulti()) {
        starIconImageView.setImageResource(getUsableIcon());
      } else {
        starIconImageView.setVisibility(View.GONE);
      }

      View subSuggestionsDivider = suggestionView.findViewById(R.id.sub_suggestions_divider);
      final LinearListView subSuggestionsListView =
          (LinearListView) suggestionView.findViewById(R.id.sub_suggestions);
      if (hasSubSuggestions()) {
        subSuggestionsDivider.setVisibility(View.VISIBLE);
        subSuggestionsListView.setVisibility(View.VISIBLE);
        subSuggestionsListView.setAdapter(createSubSuggestionsAdapter(activity));
        subSuggestionsListView
            .setOnItemClickListener(new LinearListView.OnItemClickListener() {
              @Override
              public void onItemClick(View argParent, View argView, int position, long id) {
                GuideTrackedFragmentActivity activity = activityReference.get();
                if (activity != null) {
                  // The position indexes straight into subSuggestions, matching the adapter order;
                  // the click is dropped once the activity has been collected.
                  subSuggestions.get(position).open(activity);
                }
              }
            });
      }
      return suggestionView;
    }
  }

  @Override
  public String getByline() {
    return null;
  }

  public Date getCreationDate() {
    return creationDate;
  }

  /**
   * Prefers the source searchable's id; otherwise takes the last URL segment, so /poi/abc gives
   * abc, while a trailing slash or no slash gives null.
   */
  public String getFeatureId() {
    if (searchable != null) {
      return searchable.getId();
    }
    if (!Strings.isNullOrEmpty(url)) {
      final int lastSlash = url.lastIndexOf('/');
      if (lastSlash >= 0 && lastSlash != url.length() - 1) {
        return url.substring(lastSlash + 1);
      }
    }
    return null;
  }

  public GuideUrl getGuideUrl() {
    return guideUrl;
  }

  @Override
  public String getIcon() {
    return null;
  }

  @Nonnull
  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getImageId() {
    // The picture URL doubles as the image ID.
    return pictureUrl;
  }

  @Override
  public double getLatitude() {
    // Returns 0.0 when userInfo lacks usable coordinates; each call rebuilds the Location from
    // userInfo.
    final Location location = getLocation();
    return location == null ? 0.0 : location.getLatitude();
  }

  @Nullable
  @Override
  public Location getLocation() {
    JSONObject userInfo = getUserInfo();
    if (userInfo != null) {
      // optDouble yields NaN for a missing or non-numeric key, so both values must be present to
      // build a location.
      double lat = userInfo.optDouble("lat");
      double lng = userInfo.optDouble("lng");
      if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
        // The provider name is left null.
        Location location = new Location((String) null);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
      }
    }
    return null;
  }

  @Override
  public double getLongitude() {
    final Location location = getLocation();
    return location == null ? 0.0 : location.getLongitude();
  }

  @Override
  public String getName() {
    // Name and title are the same value.
    return getTitle();
  }

  /**
   * The credit getters read fixed userInfo keys and return null when there is no user info.
   */
  public String getPictureOwner() {
    return optUserInfo("pictureOwnerName");
  }

  public String getPictureOwnerUrl() {
    return optUserInfo("pictureOwnerUrl");
  }

  public String getPictureSource() {
    return optUserInfo("pictureSource");
  }

  public String getPictureSourceUrl() {
    return optUserInfo("pictureSourceUrl");
  }

  @Override
  public String getPictureUrl() {
    return pictureUrl;
  }

  @Override
  public double getScore() {
    return score;
  }

  /**
   * The object this suggestion was created from, or null.
   */
  protected Searchable getSearchable() {
    return searchable;
  }

  @Override
  public String getSnippet() {
    return null;
  }

  public String getText() {
    return text;
  }

  @Override
  @Nullable
  public String getThumbnailUrl() {
    return pictureUrl;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public String getUrl() {
    return url;
  }

  @Override
  public int getUsableIcon() {
    // Headings map their icon through the heading table; other types use the activity table with
    // the sightseeing drawable as fallback, also used when the icon is empty.
    if (isHeading()) {
      return Icons.iconForSuggestionsHeading(icon);
    } else if (!Strings.isNullOrEmpty(icon)) {
      return Icons.iconForActivity(icon, R.drawable.ic_act_sightseeing);
    } else {
      return R.drawable.ic_act_sightseeing;
    }
  }

  public boolean hasSubSuggestions() {
    return subSuggestions != null;
  }

  /**
   * True only when the URL resolved to an internal GuideUrl, not merely when url is set.
   */
  public boolean hasUrl() {
    return guideUrl != null;
  }

  public boolean isBanner() {
    return "SuggestionTypeBanner".equals(suggestionType);
  }

  public boolean isHeading() {
    return "SuggestionTypeHeading".equals(suggestionType);
  }

  public boolean isMulti() {
    return "SuggestionTypeMulti".equals(suggestionType);
  }

  public boolean isSingle() {
    return "SuggestionTypeSimple".equals(suggestionType);
  }

  public void loadImage(ImageView image, ImageLoader imageLoader) {
    // Headings never show a picture; an empty URL hides the view and clears any bitmap it held.
    if (Strings.isNullOrEmpty(pictureUrl) || isHeading()) {
      image.setVisibility(View.GONE);
      image.setImageBitmap(null);
    } else {
      image.setVisibility(View.VISIBLE);
      // A web picture: the guide's image database may hold it under its image id, else it is
      // downloaded.
      if (!GuideUrl.isInternal(pictureUrl)) {
        final String imageId = Place.getDatabaseImageId(pictureUrl);
        // Try image sent from server which is local in our image db.
        ImageDownloadService.get().loadImage(imageId,
            new ImageLoader.BitmapLoadOperation() {
              @Override
              public Bitmap getBitmap() {
                // The database lookup goes through the tag manager's location store, so tagManager
                // must be set.
                return ImageUtils.loadImageAndLogErrors(tagManager.getLocationStore(), imageId, ImageUtils.getMinDisplaySize());
              }
            },
            pictureUrl, image, ImageView.ScaleType.CENTER_CROP, imageLoader);
      } else {
        // Otherwise load image with its URL.
        imageLoader.loadFullImage(image, ImageView.ScaleType.CENTER_CROP, pictureUrl,
            new ImageLoader.BitmapLoadOperation() {
              @Override
              public Bitmap getBitmap() {
                // Internal pictures are read from the location store under their URL.
                return ImageUtils.loadImageAndLogErrors(tagManager.getLocationStore(), pictureUrl, ImageUtils.getMinDisplaySize());
              }
            });
      }
    }
  }

  public void open(Activity activity) {
    if (guideUrl != null) {
      // Elements without a GuideUrl ignore the call.
      UrlDispatcher.dispatchLocal(activity, guideUrl, false);
    }
  }

  public void setSearchable(Searchable searchable) {
    // Replaces the source object that getFeatureId and place-list rendering read.
    this.searchable = searchable;
  }

  /**
   * Renders sub-suggestions as place list items.
   */
  public void setSubSuggestionsAsPlaceListItems() {
    this.subSuggestionsAsPlaceListItems = true;
  }

  public void showAsDialog(final Activity activity, DialogInterface.OnClickListener mapButtonHandler) {
    // The dialog body is built in order (picture, description, then credits), all inside the
    // content group.
    ViewGroup root = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layer_item_dialog_content, null);
    ViewGroup content = (ViewGroup) root.findViewById(R.id.content);
    maybeAddImageBox(content);
    maybeAddDescriptionBox(content, activity);
    maybeAddSourcesBox(content, activity);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(getTitle()).setView(root);
    // Details appears only for internal URLs, and it dismisses the dialog before opening.
    if (getGuideUrl() != null) {
      builder.setPositiveButton(R.string.details, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              open(activity);
            }
      });
    }
    // The map button depends only on the caller's handler, not on showMap.
    if (mapButtonHandler != null) {
      builder.setNeutralButton(R.string.map, mapButtonHandler);
    }
    builder.create().show();
  }
}
