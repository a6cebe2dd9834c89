package com.valvovio.droidguide.world.location;

import com.valvovio.droidguide.world.ActivityItem;

import javax.annotation.Nullable;

/**
 * Common view of anything the search lists can show and rank.
 */
public interface Searchable extends ActivityItem {
  @Override
  String getId();

  String getImageId();

  @Override
  String getName();

  String getSnippet();

  /**
   * Every place has a score for searching / ranking.
   */
  double getScore();

  String getUrl();

  @Nullable
  String getThumbnailUrl();

  @Nullable
  String getPictureUrl();

  /**
   * Retrieves the byline of the location.
   */
  @Override
  String getByline();
}
