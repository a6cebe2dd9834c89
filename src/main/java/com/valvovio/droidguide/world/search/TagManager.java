package com.valvovio.droidguide.world.search;

import android.location.Location;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.Pair;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.valvovio.droidguide.util.CloseableIterator;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.LocationSnippet.LocType;
import com.valvovio.droidguide.world.location.NameWithLocation;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Tag;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The tags (activities, poi types and the like) of one location of a guide, the features they
 * tag, and search over both. A manager loads in the background from the guide's LocationStore;
 * until {@link #getLoadedFuture()} has fired, {@link #isReady()} is false and the tag and feature
 * lookups find nothing. One manager is kept per location.
 */
public class TagManager {
  private static final String TAG = "TagManager";

  /** Most snippets one search reads from the guide's search tables. */
  private static final int MAX_SEARCHABLES = 25;

  /** Pois farther than this from the anchor of a city walk are left out while nearer ones exist. */
  private static final float WALK_RADIUS_METERS = 3000;

  /**
   * At most eight managers are kept. When one is evicted, the next request for its location
   * creates and loads a new one.
   */
  private static final LruCache<String, TagManager> managers = new LruCache<String, TagManager>(8);

  /**
   * One daemon thread, so loads run one at a time in request order and never keep the process
   * alive.
   */
  private static final ExecutorService loader = Executors.newSingleThreadExecutor(
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("TagManager-%d").build());

  /** Highest comparator score first, then by name. */
  private static final Comparator<Tag> TAG_ORDER = new Comparator<Tag>() {
    @Override
    public int compare(Tag lhs, Tag rhs) {
      // rhs before lhs, so higher scores come first.
      int result = Double.compare(rhs.getComparatorScore(), lhs.getComparatorScore());
      if (result == 0) {
        // String.valueOf turns a null name into "null", so names compare without a null check.
        result = String.valueOf(lhs.getName()).compareTo(String.valueOf(rhs.getName()));
      }
      return result;
    }
  };

  private final LocationSnippet location;
  private final LocationStore locationStore;
  private final SettableFuture<TagManager> loadedFuture = SettableFuture.create();

  // Set once by load(); null until then.
  private volatile Map<String, Tag> tags;
  private volatile Map<String, Feature> features;
  private volatile List<Tag> sortedTags;

  // Results of the last search; null before the first one.
  private Collection<Tag> matchingTags;
  private Collection<SearchSnippet> matchingSearchables;

  private TagManager(LocationSnippet location, LocationStore locationStore) {
    this.location = location;
    this.locationStore = locationStore;
  }

  /**
   * The manager of the location, created and loading in the background on first request.
   */
  @Nonnull
  public static TagManager getManager(@Nonnull LocationSnippet location) {
    // The lock makes lookup and insert one step, so two callers never create and load two managers
    // for the same location.
    synchronized (managers) {
      TagManager manager = managers.get(location.getId());
      if (manager == null) {
        manager = new TagManager(location, storeFor(location));
        managers.put(location.getId(), manager);
        // Loading starts only after the manager is cached, so a failed load finds it there and can
        // remove it.
        manager.loadInBackground();
      }
      return manager;
    }
  }

  /**
   * A manager of its own (not shared) loaded at once on the calling thread from the given store,
   * with a "nearby" tag of the features close to userLocation. Null if the tags can't be read.
   */
  @Nullable
  public static TagManager getManager(LocationSnippet location, @Nullable Location userLocation,
      LocationStore locationStore) {
    // Not cached: its "nearby" tag belongs to one user position and must not reach callers of the
    // shared manager.
    TagManager manager = new TagManager(location, locationStore);
    try {
      // Runs on the calling thread, so the caller waits for the store.
      manager.load(userLocation);
    } catch (RuntimeException e) {
      Log.e(TAG, "Could not load the tags of " + location.getId(), e);
      return null;
    }
    return manager;
  }

  /**
   * The loaded manager of the location with this id, or null when there is none or it is still
   * loading.
   */
  @Nullable
  public static TagManager getManagerIf(@Nullable String locId) {
    if (locId == null) {
      return null;
    }
    TagManager manager;
    synchronized (managers) {
      manager = managers.get(locId);
    }
    // A manager still loading stays cached and goes on loading; until it is ready, callers get
    // null.
    return manager != null && manager.isReady() ? manager : null;
  }

  /**
   * The manager of the location if it has loaded; else null, and it goes on loading.
   */
  @Nullable
  public static TagManager checkReady(@Nonnull LocationSnippet location) {
    TagManager manager = getManager(location);
    return manager.isReady() ? manager : null;
  }

  /**
   * The store of the installed guide (offline or online) that holds the location, else the
   * bundled one.
   */
  private static LocationStore storeFor(LocationSnippet location) {
    String guideId = LocationStoreInstaller.getGuideContaining(location.getId());
    // A location found in no installed guide is looked up in the bundled store.
    return guideId == null ? LocationStore.getBundledStore() : LocationStore.getStore(guideId);
  }

  private void loadInBackground() {
    loader.execute(new Runnable() {
      @Override
      public void run() {
        try {
          load(null);
        } catch (RuntimeException e) {
          Log.e(TAG, "Could not load the tags of " + location.getId(), e);
          // Forgotten, so that the next request tries again.
          synchronized (managers) {
            // Removed only if the cache still holds this manager. After an eviction it may hold a
            // newer one for the same id, which must stay.
            if (managers.get(location.getId()) == TagManager.this) {
              managers.remove(location.getId());
            }
          }
          // Waiters on getLoadedFuture() learn of the failure, and isReady() stays false for good
          // on this instance.
          loadedFuture.setException(e);
        }
      }
    });
  }

  private void load(@Nullable Location userLocation) {
    Pair<Map<String, Tag>, Map<String, Feature>> tagsAndFeatures =
        locationStore.getTagsAndFeatures(location.getId());
    Map<String, Tag> tagDict = tagsAndFeatures.first;
    if (userLocation != null) {
      Tag nearby = locationStore.getNearbyTagForLocId(location.getId(), tagsAndFeatures.second,
          userLocation);
      if (nearby != null) {
        // Keyed by its activity id, replacing any tag with the same id, so the map from the store
        // must accept puts.
        tagDict.put(nearby.getActivityId(), nearby);
      }
    }
    List<Tag> sorted = Lists.newArrayList(tagDict.values());
    Collections.sort(sorted, TAG_ORDER);
    // features is written before tags, so once isReady() is true, getFeature() finds them.
    features = tagsAndFeatures.second;
    tags = tagDict;
    sortedTags = Collections.unmodifiableList(sorted);
    // Fired only after every field is set, so listeners always see a loaded manager.
    loadedFuture.set(this);
  }

  /**
   * Fires with this manager once its tags and features are loaded.
   */
  public ListenableFuture<TagManager> getLoadedFuture() {
    return loadedFuture;
  }

  public boolean isReady() {
    return tags != null;
  }

  public LocationStore getLocationStore() {
    return locationStore;
  }

  public LocationSnippet getLocation() {
    return location;
  }

  public String getLocationId() {
    return location.getId();
  }

  /**
   * All tags, highest ranked first; null until loaded.
   */
  @Nullable
  public List<Tag> getTags() {
    return sortedTags;
  }

  @Nullable
  public Tag getTagForActivityId(String activityId) {
    Map<String, Tag> loaded = tags;
    return loaded == null ? null : loaded.get(activityId);
  }

  /**
   * The short name of the activity's tag, or null when the location has no such tag.
   */
  @Nullable
  public String displayNameForActivity(String activityId) {
    Tag tag = getTagForActivityId(activityId);
    return tag == null ? null : tag.getShortName();
  }

  /**
   * The feature (poi, location, tour or page) with this id, or null.
   */
  @Nullable
  public Feature getFeature(String id) {
    Map<String, Feature> loaded = features;
    return loaded == null ? null : loaded.get(id);
  }

  /**
   * The sub-locations of the location, all of them or those of one type.
   */
  public List<Feature> getSubLocations(@Nullable LocType locType) {
    return locationStore.getSubLocationsAsFeatures(location, locType);
  }

  /**
   * The features carrying every tag of the "+"-joined activity ids (e.g. "eatingout+cheap"), best
   * scored for those tags first. Empty when an id is not a tag of this location.
   */
  public List<Feature> featuresMatchingTags(String extendedActivityId) {
    List<Tag> wanted = Lists.newArrayList();
    // The "+" is escaped because split takes a regular expression.
    for (String activityId : extendedActivityId.split("\\+")) {
      Tag tag = getTagForActivityId(activityId);
      if (tag == null) {
        return Lists.newArrayList();
      }
      wanted.add(tag);
    }
    // The intersection of every wanted tag's features, using Feature's equals and hashCode. With a
    // single id, it is just that tag's features.
    Set<Feature> matching = Sets.newHashSet(wanted.get(0).getFeatures());
    for (Tag tag : wanted.subList(1, wanted.size())) {
      matching.retainAll(tag.getFeatures());
    }
    final List<Tag> scoringTags = wanted;
    List<Feature> result = Lists.newArrayList(matching);
    Collections.sort(result, new Comparator<Feature>() {
      @Override
      public int compare(Feature lhs, Feature rhs) {
        // rhs before lhs, so the best score for these tags comes first.
        return Double.compare(rhs.scoreForTags(scoringTags), lhs.scoreForTags(scoringTags));
      }
    });
    return result;
  }

  /**
   * The poi features of the location; nothing until loaded.
   */
  public Iterator<Feature> getPoisIterator() {
    Map<String, Feature> loaded = features;
    if (loaded == null) {
      return Collections.<Feature>emptyList().iterator();
    }
    return Iterators.filter(loaded.values().iterator(), new Predicate<Feature>() {
      @Override
      public boolean apply(@Nullable Feature feature) {
        // The Predicate may be given null; only poi features pass.
        return feature != null && feature.isPoi();
      }
    });
  }

  /**
   * The best scored pois with a position within walking distance of the anchor (all pois with a
   * position when none is that near, or the anchor is null), at most max of them.
   */
  public List<Place> getTopPoisAroundCoord(@Nullable Location anchor, int max) {
    List<Feature> located = Lists.newArrayList();
    List<Feature> near = Lists.newArrayList();
    for (Iterator<Feature> it = getPoisIterator(); it.hasNext();) {
      Feature poi = it.next();
      // Pois without a position are never returned.
      if (!poi.hasLocation()) {
        continue;
      }
      located.add(poi);
      if (anchor != null && poi.getDistanceTo(anchor) <= WALK_RADIUS_METERS) {
        near.add(poi);
      }
    }
    // With no near poi, or no anchor, all located pois compete. For example, with 40 located pois
    // and none within 3 km, the best max of all 40 come back.
    List<Feature> candidates = near.isEmpty() ? located : near;
    Collections.sort(candidates, NameWithLocation.SCORE_COMPARATOR);
    // A copy, not a view of the local list. max must not be negative, and 0 gives an empty list.
    return Lists.<Place>newArrayList(candidates.subList(0, Math.min(max, candidates.size())));
  }

  /**
   * Finds the tags whose names match the term and the guide's search snippets for it within the
   * location; read them with getMatchingTags and getMatchingSearchables. Does nothing until
   * loaded.
   */
  public synchronized void search(@Nullable String term) {
    // Read once, as load() may be setting the fields on another thread.
    List<Tag> loaded = sortedTags;
    if (loaded == null) {
      return;
    }
    // A null term is searched as the empty one, and surrounding spaces never count.
    String key = term == null ? "" : term.trim();
    List<Tag> tagsFound = Lists.newArrayList();
    for (Tag tag : loaded) {
      // Tags without a name never match.
      if (tag.getName() != null && !tag.getName().isEmpty() && tag.matchesKey(key)) {
        tagsFound.add(tag);
      }
    }
    List<SearchSnippet> snippetsFound = Lists.newArrayList();
    CloseableIterator<SearchSnippet> snippets = locationStore.search(key, MAX_SEARCHABLES, location);
    // The store may give no iterator; any iterator it gives is closed, even when reading fails.
    if (snippets != null) {
      try {
        Iterators.addAll(snippetsFound, snippets);
      } finally {
        snippets.close();
      }
    }
    // Both results are replaced together under the lock, so a getter never sees half of a search.
    matchingTags = ImmutableList.copyOf(tagsFound);
    matchingSearchables = ImmutableList.copyOf(snippetsFound);
  }

  /**
   * The tags found by the last search, best ranked first; null before any search.
   */
  @Nullable
  public synchronized Collection<Tag> getMatchingTags() {
    return matchingTags;
  }

  /**
   * The search snippets found by the last search, best scored first; null before any search.
   */
  @Nullable
  public synchronized Collection<SearchSnippet> getMatchingSearchables() {
    return matchingSearchables;
  }
}
