/*
 * Supplies the scribe provider for Yelp. Only request signing is used, so the three token-flow
 * endpoints return null.
 */
package com.valvovio.droidguide.world.yelp;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

public class YelpV2API extends DefaultApi10a {

  @Override
  public String getAccessTokenEndpoint() {
    return null;
  }

  @Override
  public String getAuthorizationUrl(Token requestToken) {
    return null;
  }

  @Override
  public String getRequestTokenEndpoint() {
    return null;
  }
}
