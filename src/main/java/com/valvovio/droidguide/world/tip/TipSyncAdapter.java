/*
 * Syncs checkins in both directions under the type "checkins". update merges one incoming JSON
 * record into the local checkin, creating it if the id is unknown, then marks it synced.
 * getSyncablesNeedingSync returns the unsynced checkins after uploading any pending local photos,
 * and drops a checkin for this round if its upload fails.
 */
package com.valvovio.droidguide.world.tip;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.image.PhotoUploadService;
import com.valvovio.droidguide.world.sync.SyncAdapter;

import java.text.ParseException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class TipSyncAdapter extends SyncAdapter<Checkin> {
  UserDatabase userDatabase = UserDatabase.get();

  @Override
  public String getType() {
    return "checkins";
  }

  @Override
  public int update(Map thingJson) throws ParseException {
    String id = getId(thingJson);
    Checkin checkin = userDatabase.getCheckin(id);
    // An id not yet in the database gets a new Checkin, which is filled from the JSON and saved.
    if (checkin == null) {
      checkin = new Checkin(id);
    }
    checkin.updateFromJsonSyncData(thingJson);
    userDatabase.updateCheckinAndMarkSynced(checkin);
    return 1;
  }

  @Override
  public Collection<Checkin> getSyncablesNeedingSync() {
    Collection<Checkin> checkins = userDatabase.getCheckinsNeedingSync();
    Iterator<Checkin> iter = checkins.iterator();
    while (iter.hasNext()) {
      Checkin checkin = iter.next();

      // Only checkins with no remote picture URL but with a local image are uploaded, so an
      // already-uploaded picture is never sent again.
      if (checkin.getPictureUrl() == null) {
        Uri uri = checkin.getLocalImageUri();
        if (uri != null) {
          String uriPath = uri.getPath();
          try {
            String remoteFileUrl = PhotoUploadService.getRemoteFileUrl(PhotoUploadService.getInstance().uploadPhoto(uriPath));
            checkin.setPictureUrl(remoteFileUrl);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the file's dimensions, without decoding its pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(uriPath, options);
            checkin.setImageHeight(options.outHeight);
            checkin.setImageWidth(options.outWidth);
            // Saved right away, so a later sync sees the picture URL and skips this checkin's
            // upload.
            userDatabase.updateCheckinImages(checkin);
          } catch (Exception e) {
            // Remove this checkin from this iteration and hope for better luck during the next sync.
            iter.remove();
            // The iterator removal affects only the returned collection; the checkin is still
            // picked up by getCheckinsNeedingSync next time.
            Log.e("Valvovio", "Failed to add picture to checkin: " + uriPath, e);
          }
        }
      }
    }
    return checkins;
  }
}
