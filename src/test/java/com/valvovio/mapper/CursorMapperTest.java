/*
 * Runs CursorMapper against an in-memory SQLite table under Robolectric. One row holding a value
 * of each column type is mapped into a Row, and every field is checked. Fields are bound by their
 * @Column name, including one declared on a superclass. A second test gives each read method an
 * empty result and checks that it returns null or nothing and closes its cursor.
 */
package com.valvovio.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorMapperTest {
  /** 2024-01-31 09:05:00 UTC. */
  private static final long TIME = 1706691900000L;

  /**
   * Holds _id so that the test shows fields inherited from a superclass are mapped too.
   */
  private static class Base {
    @Column("_id")
    String id;
  }

  private static class Row extends Base {
    @Column("count") private int count;
    @Column("big") private Long big;
    @Column("ratio") private float ratio;
    @Column("score") private double score;
    @Column("flag") private boolean flag;
    @Column("text_flag") private boolean textFlag;
    /**
     * Starts true so that a NULL column, which must leave it alone, can be told apart from one
     * mapped to false.
     */
    @Column("null_flag") private boolean nullFlag = true;
    @Column("utc_text") private Date utcText;
    @Column("iso_text") private Date isoText;
    @Column("epoch") private Date epoch;
    @Column("epoch_text") private Date epochText;
    @Column("zone") private TimeZone zone;
    /**
     * Left out of the first test's SELECT, so its initial value shows that absent columns are
     * skipped.
     */
    @Column("not_selected") private String notSelected = "kept";
  }

  private SQLiteDatabase db;

  @Before
  public void setUp() {
    // A null path gives an in-memory database, created anew for each test.
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE t (_id TEXT, count INTEGER, big INTEGER, ratio REAL, score REAL,"
        + " flag BOOLEAN, text_flag BOOL, null_flag BOOLEAN, utc_text DATETIME, iso_text TEXT,"
        + " epoch DATETIME, epoch_text TEXT, zone TEXT, not_selected TEXT)");
  }

  @After
  public void tearDown() {
    db.close();
  }

  @Test
  public void mapsEachColumnTypeIntoItsField() {
    // The same instant is stored four ways: UTC text with a space, ISO text one hour later with a
    // +01:00 offset, epoch milliseconds in a DATETIME column, and the same number as text. All
    // four must map to new Date(TIME).
    db.execSQL("INSERT INTO t VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {
        "a", 3, 5000000000L, 0.5, 2.25, true, "true", null, "2024-01-31 09:05:00",
        "2024-01-31T10:05:00+01:00", TIME, String.valueOf(TIME), "Europe/Paris", "x"});
    // not_selected is left out here, so the mapper meets a field with no column in the cursor.
    Cursor cursor = db.rawQuery("SELECT _id, count, big, ratio, score, flag, text_flag, null_flag,"
        + " utc_text, iso_text, epoch, epoch_text, zone FROM t", null);

    List<Row> rows = CursorMapper.create(Row.class).map(cursor);

    assertTrue(cursor.isClosed());
    assertEquals(1, rows.size());
    Row row = rows.get(0);
    assertEquals("a", row.id);
    assertEquals(3, row.count);
    // The value exceeds the int range, so it must be read as a long into the boxed Long.
    assertEquals(Long.valueOf(5000000000L), row.big);
    assertEquals(0.5f, row.ratio, 0);
    assertEquals(2.25, row.score, 0);
    assertTrue(row.flag);
    // The column holds the text "true" rather than a number, and it still maps to true.
    assertTrue(row.textFlag);
    assertTrue("NULL leaves the initial value", row.nullFlag);
    assertEquals(new Date(TIME), row.utcText);
    assertEquals(new Date(TIME), row.isoText);
    assertEquals(new Date(TIME), row.epoch);
    assertEquals(new Date(TIME), row.epochText);
    // The zone is stored by its ID and rebuilt as a TimeZone with that ID.
    assertEquals("Europe/Paris", row.zone.getID());
    assertEquals("a column left out of the query leaves the field", "kept", row.notSelected);
  }

  @Test
  public void noRowsGiveNullOrNothingAndCloseTheCursor() {
    // One mapper serves all four reads, but each read gets its own cursor because each read closes
    // the cursor it was given.
    CursorMapper<Row> mapper = CursorMapper.create(Row.class);
    Cursor single = db.rawQuery("SELECT * FROM t", null);
    Cursor list = db.rawQuery("SELECT * FROM t", null);
    Cursor iterated = db.rawQuery("SELECT * FROM t", null);
    Cursor checked = db.rawQuery("SELECT * FROM t", null);

    // With no rows, mapSingle gives null, map an empty list, the iterator nothing, and hasResults
    // false.
    assertNull(mapper.mapSingle(single));
    assertTrue(mapper.map(list).isEmpty());
    assertFalse(mapper.iterator(iterated).hasNext());
    assertFalse(CursorMapper.hasResults(checked));
    assertTrue(single.isClosed() && list.isClosed() && iterated.isClosed() && checked.isClosed());
  }
}
