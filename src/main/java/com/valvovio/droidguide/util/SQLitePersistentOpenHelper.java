package com.valvovio.droidguide.util;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valvovio.droidguide.world.App;

/**
 * Opens one of the app's own databases (in the app's database folder) and keeps its schema
 * current. Subclasses write every schema step in {@link #onUpgrade}, applying the steps after
 * {@code oldVersion} up to {@code newVersion}: a new database is built by
 * {@code onUpgrade(db, 0, version)}, so there is no separate creation script to keep in step.
 *
 * <p>The database stays open once opened, for the life of the process; readers and writers share
 * the one connection, which {@link #getReadableDatabase()} and {@link #getWritableDatabase()}
 * both return.
 */
public abstract class SQLitePersistentOpenHelper extends SQLiteOpenHelper {
  private final int version;

  /**
   * @param dbName the database file name in the app's database folder
   * @param version the schema version; raise it with each new step in {@link #onUpgrade}
   */
  public SQLitePersistentOpenHelper(String dbName, int version) {
    // App.get() is the context, so no Context needs passing. SQLiteOpenHelper rejects a version
    // below 1.
    super(App.get(), dbName, null, version);
    // Kept for onCreate, which needs the target version to run every step up to it.
    this.version = version;
  }

  /** Builds a new database by running every schema step, from version 0. */
  @Override
  public void onCreate(SQLiteDatabase db) {
    // Starting from 0 makes steps written as "if (oldVersion < 1) ...; if (oldVersion < 2) ..."
    // all run on a new file. onCreate already runs inside SQLiteOpenHelper's transaction.
    onUpgrade(db, 0, version);
  }

  /**
   * Applies the schema steps after {@code oldVersion} up to {@code newVersion}. Runs inside a
   * transaction, for a new database with {@code oldVersion} 0.
   */
  @Override
  public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
