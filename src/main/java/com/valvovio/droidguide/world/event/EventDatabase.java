/*
 * Opens the local events.db that holds the event table and migrates it to CURRENT_VERSION one step
 * at a time.
 */
package com.valvovio.droidguide.world.event;

import android.database.sqlite.SQLiteDatabase;

import com.valvovio.droidguide.util.SQLitePersistentOpenHelper;

class EventDatabase extends SQLitePersistentOpenHelper {
  /**
   * Raising this needs a matching step in onUpgrade.
   */
  private static final int CURRENT_VERSION = 2;
  private static final String DATABASE_NAME = "events.db";

  public EventDatabase() {
    super(DATABASE_NAME, CURRENT_VERSION);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Applies each version step after oldVersion in order. Moving from 1 to 2 runs only the ALTER
    // TABLE, while moving from 0 to 2 creates the table and then adds groups.
    for (int i = oldVersion + 1; i <= newVersion; ++i) {
      if (i == 1) {
        db.execSQL(
          "CREATE TABLE IF NOT EXISTS event (" +
          "_id TEXT PRIMARY KEY," +
          " name TEXT," +
          " description TEXT," +
          " start_time DATETIME," +
          " end_time DATETIME," +
          " is_date_only BOOLEAN," +
          " location_id TEXT," +
          " location_name TEXT," +
          " venue_id TEXT," +
          " lat REAL," +
          " lng REAL," +
          " image_url TEXT," +
          " booking_url TEXT," +
          " score REAL," +
          " types TEXT)");

        // These indexes serve the location and start-time filters and ordering used in
        // EventsService.
        db.execSQL("CREATE INDEX IF NOT EXISTS eventLocationId ON event(location_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS eventStartTime ON event(start_time)");
      }
      if (i == 2) {
        db.execSQL("ALTER TABLE event ADD COLUMN groups TEXT");
      }
    }
  }
}
