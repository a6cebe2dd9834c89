/*
 * Describes a source of an article: whether one exists, its id and URL, and loading it from a
 * LocationStore, which may return null.
 */
package com.valvovio.droidguide.world.article;

import com.valvovio.droidguide.world.location.Article;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import javax.annotation.Nullable;

public interface ArticleProvider {
  boolean hasArticle();

  @Nullable
  Article getArticle(LocationStore ls);

  String getId();

  String getUrl();
}
