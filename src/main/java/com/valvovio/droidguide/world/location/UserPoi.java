/*
 * Represents a place the user added, extending Poi with a local image path, a sync flag and an
 * optional link to an existing poi. When that link is set, the entry counts as an annotation of
 * that poi.
 */
package com.valvovio.droidguide.world.location;

import android.net.Uri;
import android.util.Log;

import com.google.common.base.Strings;
import com.valvovio.mapper.Column;

import java.io.File;

import javax.annotation.Nullable;

public class UserPoi extends Poi {

  @Column("activity_id")
  private String activityId;

  @Column("valvovio_synced")
  private boolean valvovioSynced;

  @Column("image_path")
  private String imagePath;

  @Column("image_guid")
  private String imageGuid;

  @Column("poiid")
  private String poiId;

  public String getActivityId() {
    return activityId;
  }

  @Nullable
  public File getImageFile() {
    File imageFile = null;
    Uri imageUri = getImageUri();
    if (imageUri != null) {
      if (!"file".equals(imageUri.getScheme())) {
        Log.w("GuideApp", "Skipping unsupported media uri: " + imageUri);
      } else {
        imageFile = new File(imageUri.getPath());
      }
    }
    return imageFile;
  }

  public String getImageGuid() {
    return imageGuid;
  }

  @Override
  public String getImagePath() {
    return imagePath;
  }

  @Nullable
  public Uri getImageUri() {
    return Strings.isNullOrEmpty(imagePath) ? null : Uri.parse(imagePath);
  }

  public String getPoiId() {
    return poiId;
  }

  @Override
  public String getPoiType() {
    // Every user-added place reports this fixed type label.
    return "Added by me";
  }

  @Override
  public boolean hasLongerDescription() {
    // Every user poi counts as having a longer description, annotation or not.
    return true;
  }

  /**
   * An annotation is a user entry tied to an existing poi through a non-empty poiId.
   */
  public boolean isAnnotation() {
    return !Strings.isNullOrEmpty(poiId);
  }

  public boolean isValvovioSynced() {
    return valvovioSynced;
  }

}
