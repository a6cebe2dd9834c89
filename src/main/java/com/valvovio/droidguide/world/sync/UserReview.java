/*
 * Serializable read-only view of a review: author, icon URL, message and update time.
 */
package com.valvovio.droidguide.world.sync;

import java.io.Serializable;
import java.util.Date;

public interface UserReview extends Serializable {

  String getAuthor();

  String getIconUrl();

  String getMessage();

  Date getUpdatedAt();
}
