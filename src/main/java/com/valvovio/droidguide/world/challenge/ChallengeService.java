/*
 * Keeps one process-wide list of challenges parsed from a JSON cache file and picks which one, if
 * any, to show for a visited location. maybeRefreshCache starts ChallengeRefreshCacheTask to
 * download the file. When that task finishes, maybePrepareChallenges re-parses the file, numbers
 * each challenge and starts an image download for each uncached image. The list field is replaced
 * as a whole rather than edited. Task callbacks go through the listener wrapper built by
 * setListener.
 */
package com.valvovio.droidguide.world.challenge;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

public class ChallengeService {
  private static final String CHALLENGES_JSON_URL =
      "https://www.travelguide.example/list_challenges.json";

  /**
   * This is 3,600,000 ms. For example, a cache file last modified 90 minutes ago (5,400,000 ms) is
   * refreshed.
   */
  private static final long REFRESH_INTERVAL = 60 * 60 * 1000; // 1 hour.

  // Length of the guide view cycle used to decide when the world ad is shown.
  private static final int WORLD_AD_VIEW_CYCLE_LENGTH = 12;

  public interface Listener {
    void challengesUpdate();
    void imageLoaded(Challenge challenge);
  }

  /**
   * No-op listener used before setListener and after clearListener, so the tasks can call listener
   * without null checks.
   */
  private static final Listener NULL_LISTENER = new Listener() {
    @Override
    public void challengesUpdate() {
    }

    @Override
    public void imageLoaded(Challenge challenge) {
    }
  };

  private static ChallengeService singleton;

  final Context context;
  Listener listener = NULL_LISTENER;

  private List<Challenge> challenges = Collections.emptyList();

  private ChallengeService(Context context) {
    this.context = context;
    this.maybePrepareChallenges();
  }

  /**
   * Synchronized so that concurrent first calls create only one instance. It keeps the application
   * context rather than the caller's context.
   */
  public synchronized static ChallengeService get(Context context) {
    if (singleton == null) {
      singleton = new ChallengeService(context.getApplicationContext());
    }
    return singleton;
  }

  final File getChallengesCacheFile() {
    return new File(LocationStoreInstaller.getHomeDirectory(), "challenges.json");
  }

  /**
   * Runs at construction and after each refresh task. If the file is missing or unparseable, the
   * previous list stays in place.
   */
  final void maybePrepareChallenges() {
    List<Challenge> challenges = parseChallengesCacheFile();
    if (challenges != null) {
      ListIterator<Challenge> iterator = challenges.listIterator();
      while (iterator.hasNext()) {
        Challenge challenge = iterator.next();
        // Records the challenge's position in the list.
        challenge.setIndex(iterator.previousIndex());

        // Download images that are not cached yet.
        if (!challenge.hasImage()) {
          continue;
        }
        File cachedImageFile = challenge.getCachedImageFile(context);
        // Only challenges with an image and no cached file get a download task. Each task reports
        // back through listener.imageLoaded.
        if (!cachedImageFile.exists()) {
          new ChallengeDownloadImageTask(this).execute(challenge);
        }
      }
      this.challenges = challenges;
    }
  }

  private List<Challenge> parseChallengesCacheFile() {
    File file = getChallengesCacheFile();
    if (!file.exists()) {
      return null;
    }

    // Date fields are read with the month/day/year pattern through ChallengeDateTypeAdapter.
    Gson gson = new GsonBuilder()
        .registerTypeAdapter(Date.class, new ChallengeDateTypeAdapter("MM/dd/yyyy")).create();
    try {
      TypeToken<List<Challenge>> type = new TypeToken<List<Challenge>>() {};
      return gson.fromJson(new InputStreamReader(
          new FileInputStream(file), Charset.forName("UTF-8")), type.getType());
    } catch (Exception e) {
      Log.w("TravelGuide", "Could not parse challenges.json file.", e);
      return null;
    }
  }

  private boolean shouldShowWorldAd(String id) {
    UserDatabase userDb = UserDatabase.get();
    // With a cycle of 12, view counts whose remainder is 10 or 11 show the ad. So 10, 11, 22 and
    // 23 show it, while 12 and 21 do not.
    return userDb.getLocationViewedCount(id) % WORLD_AD_VIEW_CYCLE_LENGTH
        >= WORLD_AD_VIEW_CYCLE_LENGTH - 2;
    // World ad will show on every 10th and 11th location set.
  }

  public synchronized void clearListener() {
    this.listener = NULL_LISTENER;
  }

  /**
   * Returns the first valid challenge tied to the visited location when the user is there. Failing
   * that, for a root location outside the world guide on an ad view count, it returns the last
   * valid world_guide_ad in the list, which may be null.
   */
  @Nullable
  public Challenge evaluate(LocationSnippet locationVisited, @Nullable Location userLocation,
      LocationStore store) {
    Challenge worldAd = null;
    for (Challenge challenge : challenges) {
      if (!challenge.isValid()) {
        continue;
      } else if ("world_guide_ad".equals(challenge.getType())) {
        // World guide ads should always be lower priority than "location" challenges.
        worldAd = challenge;
        // Skipping the location test here lets a location challenge later in the list still win
        // over an ad found earlier.
        continue;
      }

      if (userLocation != null
          && locationVisited.getId().equals(challenge.getLocationId())
          && locationVisited.isAtLocation(userLocation)) {
        return challenge;
      }
    }

    // If we are asked to evaluate a root location, then an ad may be visible.
    if (store.isRoot(locationVisited) && shouldShowWorldAd(locationVisited.getId())
        && !LocationStoreInstaller.isWorldGuide()) {
      return worldAd;
    }

    return null;
  }

  public Challenge getChallenge(int index) {
    // The field is read once, so the bounds check and get use the same list even if a refresh
    // replaces it. Indexes match those set in maybePrepareChallenges.
    List<Challenge> current = challenges;
    if (index < 0 || index >= current.size()) {
      return null;
    }
    return current.get(index);
  }

  public void maybeRefreshCache() {
    File challengesFile = getChallengesCacheFile();
    if (!challengesFile.exists() ||
        System.currentTimeMillis() - challengesFile.lastModified() > REFRESH_INTERVAL) {
      ConnectivityManager cm =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      if (activeNetwork != null && activeNetwork.isConnected()) {
        new ChallengeRefreshCacheTask(this).execute();
      }
    }
  }

  public synchronized void setListener(final Listener mainThreadListener) {
    // Handler() binds to the calling thread's Looper, so this must be called on a thread that has
    // one. Both callbacks are posted to that thread.
    final Handler mainHandler = new Handler();
    this.listener = new Listener() {
      @Override
      public void challengesUpdate() {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            mainThreadListener.challengesUpdate();
          }
        });
      }

      @Override
      public void imageLoaded(final Challenge c) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            mainThreadListener.imageLoaded(c);
          }
        });
      }
    };
  }
}
