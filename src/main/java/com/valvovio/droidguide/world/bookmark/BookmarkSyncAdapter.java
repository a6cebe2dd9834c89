/*
 * Applies server bookmark records to the local UserDatabase and supplies the unsynced local
 * bookmarks for upload, under the sync type "bookmarks". update maps each record to a local id and
 * creates a Bookmark when none is stored. It then overwrites the bookmark from the record and
 * stores it as synced. When a sync run ends, the bookmarked layers are fetched on the UI thread.
 */
package com.valvovio.droidguide.world.bookmark;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.layer.LayerService;
import com.valvovio.droidguide.world.sync.SyncAdapter;

import java.text.ParseException;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

public class BookmarkSyncAdapter extends SyncAdapter<Bookmark> {

  @Override
  @Nonnull
  protected String getId(Map sync) {
    // Reverses the prefix that Bookmark.getJsonSyncData adds for layers; for example a layer
    // record with id "MG__42" becomes "42". Non-layer ids and unprefixed layer ids pass through
    // unchanged.
    String id = sync.get("id").toString();
    if ("layer".equals(sync.get("type")) && id.startsWith(Bookmark.MINI_GUIDE_IOS_ID_PREFIX)) {
      // Cut leading MG__
      id = id.substring(Bookmark.MINI_GUIDE_IOS_ID_PREFIX.length());
    }
    return id;
  }

  @Override
  public Collection<Bookmark> getSyncablesNeedingSync() {
    return userDatabase.getFavoritesNeedingSync();
  }

  @Override
  public String getType() {
    return "bookmarks";
  }

  @Override
  public void onSyncEnd() {
    App.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Fetch the layers that are bookmarked.
        LayerService.get().fetchBookmarkedLayersInBackground();
      }
    });
  }

  @Override
  public int update(Map sync) throws ParseException {
    String id = getId(sync);
    Bookmark favorite = userDatabase.getFavorite(id);
    if (favorite == null) {
      favorite = new Bookmark(id);
    }
    favorite.updateFromJsonSyncData(sync);
    userDatabase.updateFavoriteAndMarkSynced(favorite);
    // Each applied record counts as one update.
    return 1;
  }

  private final UserDatabase userDatabase = UserDatabase.get();
}
