/*
 * Entity that serialises itself to a sync map and updates from one.
 */
package com.valvovio.droidguide.world.sync;

import java.text.ParseException;
import java.util.Map;

public interface Synchronizable {
  String ID = "id";

  Map getJsonSyncData();

  void updateFromJsonSyncData(Map json) throws RuntimeException, ParseException;
}
