package com.valvovio.droidguide.world.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.valvovio.droidguide.world.location.NameWithLocation;
import com.valvovio.mapper.CursorMapper;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayerTest {
  private static final String LAYER_JSON = "{\"id\": \"tok1\", \"location_id\": \"Paris\","
      + " \"name\": \"Cafes\", \"description\": \"Good coffee\", \"premium\": true,"
      + " \"score\": 3.5, \"type\": \"citywalk\", \"thumbnail_url\": \"http://img/t.jpg\","
      + " \"suggestion_json\": {\"suggestions\": [{\"id\": \"e1\", \"type\": \"Simple\","
      + " \"title\": \"Cafe A\", \"text\": \"Nice\", \"userInfo\": {\"lat\": 48.85, \"lng\": 2.35}}]}}";

  @Test
  public void isBuiltFromServerJsonAndReadBackFromItsLayersDbRow() throws JSONException {
    Layer layer = new Layer(new JSONObject(LAYER_JSON));
    assertEquals("tok1", layer.getToken());
    assertEquals("Paris", layer.getParentId());
    assertTrue(layer.isPremium());
    assertTrue(layer.isCityWalk());
    Location cafe = new Location((String) null);
    cafe.setLatitude(48.85);
    cafe.setLongitude(2.35);
    assertEquals(Collections.singleton(NameWithLocation.geoHashCell(cafe, 50000)),
        layer.getGeoCells());

    // The row LayerService writes maps back to the same layer.
    SQLiteDatabase db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE layer (_id TEXT PRIMARY KEY, location_id TEXT, name TEXT,"
        + " description TEXT, thumbnail_url TEXT, suggestion_json TEXT, premium BOOLEAN,"
        + " score FLOAT, type TEXT)");
    ContentValues values = new ContentValues();
    values.put("_id", layer.getToken());
    values.put("location_id", layer.getParentId());
    values.put("name", layer.getName());
    values.put("description", layer.getDescription());
    values.put("thumbnail_url", layer.getThumbnailUrl());
    values.put("suggestion_json", layer.getElementsJson());
    values.put("premium", layer.isPremium());
    values.put("score", layer.getScore());
    values.put("type", layer.getType());
    db.insert("layer", null, values);
    Layer read = CursorMapper.create(Layer.class).mapSingle(db.rawQuery("SELECT * FROM layer", null));
    assertEquals("Cafes", read.getName());
    assertTrue(read.isPremium());
    assertEquals(3.5, read.getScore(), 0.0);
    assertEquals(layer.getElementsJson(), read.getElementsJson());

    // An element without its text is rejected, so a bad layer never reaches the database.
    try {
      new Layer(new JSONObject(LAYER_JSON.replace("\"text\": \"Nice\", ", "")));
      fail();
    } catch (JSONException expected) {
    }
  }

  @Test
  public void premiumLayerIsClosedWithoutProAndOthersAreOpen() throws JSONException {
    assertFalse(new Layer(new JSONObject(LAYER_JSON)).accessibleByUser());
    assertTrue(new Layer(new JSONObject(LAYER_JSON.replace("\"premium\": true",
        "\"premium\": false"))).accessibleByUser());
  }
}
