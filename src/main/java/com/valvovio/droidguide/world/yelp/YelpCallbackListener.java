/*
 * Receives the outcome of Yelp.requestBusinessAsync: a Business, or null on failure.
 */
package com.valvovio.droidguide.world.yelp;

public interface YelpCallbackListener {
  public void setBusiness(Business result);
}
