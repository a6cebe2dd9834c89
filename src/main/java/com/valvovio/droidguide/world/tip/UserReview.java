/*
 * Read-only accessors that TipAdapter uses to render a review and that Tip implements; it extends
 * Serializable, so implementations can be serialized.
 */
package com.valvovio.droidguide.world.tip;

import com.valvovio.droidguide.world.image.Photo;
import com.valvovio.droidguide.world.search.TagManager;

import java.io.Serializable;
import java.util.Date;

public interface UserReview extends Serializable {
  String getAuthor();

  Date getUpdatedAt();

  String getIconUrl();

  String getMessage();

  Photo getPhoto(TagManager tagManager);

  String getPictureUrl();

  String getThumbnailUrl();
}
