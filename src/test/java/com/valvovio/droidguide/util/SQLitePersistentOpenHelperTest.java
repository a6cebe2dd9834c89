/*
 * Checks when a SQLitePersistentOpenHelper subclass calls onUpgrade: from version 0 when its file
 * is new, from the stored version when the version rises, and not at all when the versions match.
 * NotesDatabase records each old->new pair it is given. The three helpers in the test share one
 * database file, so their order matters.
 */
package com.valvovio.droidguide.util;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLitePersistentOpenHelperTest {
  private static class NotesDatabase extends SQLitePersistentOpenHelper {
    /**
     * Each onUpgrade call appends one "old->new" entry, so the asserts can tell both whether an
     * upgrade ran and from which version.
     */
    final List<String> upgrades = new ArrayList<String>();

    NotesDatabase(int version) {
      super("notes_test.db", version);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      upgrades.add(oldVersion + "->" + newVersion);
      // Applies every step above oldVersion up to newVersion. From 0 to 2 it would create the
      // table and then add body; from 1 to 2 it only adds the column.
      for (int i = oldVersion + 1; i <= newVersion; i++) {
        if (i == 1) {
          db.execSQL("CREATE TABLE note (_id TEXT PRIMARY KEY)");
        }
        if (i == 2) {
          db.execSQL("ALTER TABLE note ADD COLUMN body TEXT");
        }
      }
    }
  }

  @Test
  public void upgradesFromZeroWhenNewAndFromTheStoredVersionAfterABump() {
    NotesDatabase first = new NotesDatabase(1);
    first.getWritableDatabase();
    assertEquals(Arrays.asList("0->1"), first.upgrades);
    first.close();

    // Reopening at the stored version 1 must leave onUpgrade uncalled.
    NotesDatabase same = new NotesDatabase(1);
    same.getReadableDatabase();
    assertEquals(0, same.upgrades.size());
    same.close();

    NotesDatabase bumped = new NotesDatabase(2);
    SQLiteDatabase db = bumped.getWritableDatabase();
    assertEquals(Arrays.asList("1->2"), bumped.upgrades);
    assertEquals(2, db.getVersion());
    Cursor c = db.rawQuery("SELECT _id, body FROM note", null);
    assertEquals(2, c.getColumnCount());
    c.close();
    bumped.close();
  }
}
