/*
 * Bridges check-ins in UserDatabase to the SyncAdapter contract under the type "checkins". Before
 * returning the pending check-ins, it uploads the local image of any check-in that has no remote
 * picture URL yet, records the image's pixel size and writes both back, so the synced record
 * points at the uploaded picture. A check-in whose upload fails is left out of that batch.
 */
package com.valvovio.droidguide.world.sync;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.image.PhotoUploadService;
import com.valvovio.droidguide.world.location.Checkin;

import java.util.Collection;
import java.util.Iterator;

public class CheckinSyncAdapter implements SyncAdapter<Checkin> {
    Context context;
    UserDatabase userDatabase;
    private static final int MAX_IMAGE_WH = 300;

    public CheckinSyncAdapter(UserDatabase userDatabase, Context context) {
        this.userDatabase = userDatabase;
        this.context = context;
    }

    @Override
    public Synchronizable createSyncableWithSyncId(String syncId) {
        return new Checkin(syncId);
    }

    @Override
    public Checkin getSyncableFromSyncId(String syncId) {
        return userDatabase.getCheckin(syncId);
    }

    @Override
    public String getType() {
        return "checkins";
    }

    @Override
    public Collection<Checkin> getSyncablesNeedingSync() {
        Collection<Checkin> checkinsNeedingSync = userDatabase.getCheckinsNeedingSync();
        // An explicit Iterator lets failed check-ins be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Checkin> it = checkinsNeedingSync.iterator();
        while (it.hasNext()) {
            Checkin ch = it.next();
            // A picture URL that is already set means the image was uploaded earlier, so it is not
            // sent again.
            if (ch.getPictureUrl() == null) {
                Uri image = ch.getImageUri();
                if (image != null) {
                    String imagePath = image.getPath();
                    try {
                        String pictureUrl = PhotoUploadService.getRemoteFileUrl(PhotoUploadService.getInstance().
                                uploadPhoto(imagePath));
                        ch.setPictureUrl(pictureUrl);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // With inJustDecodeBounds set, decodeFile fills only outWidth and
                        // outHeight and allocates no bitmap.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imagePath, options);

                        ch.setImageHeight(options.outHeight);
                        ch.setImageWidth(options.outWidth);
                        userDatabase.updateCheckinImages(ch);
                    } catch (Exception e) {
                        // This removes the check-in only from the returned batch; its database
                        // record is not changed here.
                        it.remove();
                        Log.e("Valvovio", "Failed to add picture to checkin: " + imagePath, e);
                    }
                }
            }
        }
        return checkinsNeedingSync;
    }

    @Override
    public void saveAndMarkSynced(Checkin checkin) {
        userDatabase.updateCheckinAndMarkSynced(checkin);
    }
}
