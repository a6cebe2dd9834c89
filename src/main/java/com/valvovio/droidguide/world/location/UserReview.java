package com.valvovio.droidguide.world.location;

/**
 * A review from a user of the app or any other person.
 */
public interface UserReview {

  /**
   * The name shown for whoever wrote the review.
   */
  String getAuthor();

  /**
   * Null when there is no icon to show.
   */
  String getIconUrl(); // nullable

  String getMessage();

}
