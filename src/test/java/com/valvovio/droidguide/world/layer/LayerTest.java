/*
 * Robolectric test that a layer built from its JSON is closed to the user when marked premium and
 * open otherwise.
 */
package com.valvovio.droidguide.world.layer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayerTest {
  /**
   * A citywalk layer whose suggestion_json holds one suggestion with a position in userInfo.
   */
  private static final String LAYER_JSON = "{\"id\": \"tok1\", \"location_id\": \"Paris\","
      + " \"name\": \"Cafes\", \"description\": \"Good coffee\", \"premium\": true,"
      + " \"score\": 3.5, \"type\": \"citywalk\", \"thumbnail_url\": \"http://img/t.jpg\","
      + " \"suggestion_json\": {\"suggestions\": [{\"id\": \"e1\", \"type\": \"Simple\","
      + " \"title\": \"Cafe A\", \"text\": \"Nice\", \"userInfo\": {\"lat\": 48.85, \"lng\": 2.35}}]}}";

  @Test
  public void premiumLayerIsClosedWithoutProAndOthersAreOpen() throws JSONException {
    assertFalse(new Layer(new JSONObject(LAYER_JSON)).accessibleByUser());
    // Swapping the flag text to false is the only change, so the premium flag alone decides
    // access.
    assertTrue(new Layer(new JSONObject(LAYER_JSON.replace("\"premium\": true",
        "\"premium\": false"))).accessibleByUser());
  }
}
