package com.valvovio.droidguide.world.yelp;

import org.a.a.a.b_2;
import org.a.d.i;

/**
 * Only request signing is used here. The token-exchange endpoints are never needed, so they return
 * null.
 */
public class YelpV2API extends b_2 {

  @Override
  public String getAccessTokenEndpoint() {
    return null;
  }

  @Override
  public String getAuthorizationUrl(i requestToken) {
    return null;
  }

  @Override
  public String getRequestTokenEndpoint() {
    return null;
  }
}
