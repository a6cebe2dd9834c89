package com.valvovio.droidguide.world.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
  @Test
  public void listFromJsonReadsEachPictureAndRequiresItsUrl() throws Exception {
    List<Photo> photos = Photo.listFromJson(new JSONArray("["
        + "{\"picture_url\":\"http://p/1.jpg\",\"thumbnail_url\":\"http://t/1.jpg\",\"author\":\"Ann\","
        + "\"source_url\":\"http://src/1\",\"caption\":\"Bridge\",\"license\":\"by-sa/3.0\"},"
        + "{\"picture_url\":\"http://p/2.jpg\",\"author\":null}]"));

    assertEquals(2, photos.size());
    Photo first = photos.get(0);
    assertEquals("http://p/1.jpg", first.pictureUrl);
    assertEquals("http://t/1.jpg", first.thumbnailUrl);
    assertEquals("Ann", first.author);
    assertEquals("http://src/1", first.sourceUrl);
    assertEquals("Bridge", first.caption);
    assertEquals("by-sa/3.0", first.license);
    // Without a thumbnail the picture itself is the thumbnail; missing or null credits stay null.
    Photo second = photos.get(1);
    assertEquals("http://p/2.jpg", second.thumbnailUrl);
    assertNull(second.author);
    assertNull(second.license);

    try {
      Photo.fromJson("{\"thumbnail_url\":\"http://t/3.jpg\"}");
      fail("A picture without picture_url must be rejected");
    } catch (JSONException expected) {
    }
  }
}
