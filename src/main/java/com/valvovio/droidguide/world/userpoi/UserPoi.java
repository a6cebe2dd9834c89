package com.valvovio.droidguide.world.userpoi;

import com.google.common.collect.Maps;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.sync.SynchronizeService;
import com.valvovio.droidguide.world.sync.Synchronizable;
import com.valvovio.mapper.Column;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

/**
 * A pin the user dropped on the map, kept in the Poi table of user.db and synced with the server
 * under the type "userpois". The id, parent location, name and coordinates are the Poi columns
 * _id, locid, name, lat and lng.
 *
 * <p>Sync item: {@code {id, name, lat, lng, location_id, is_deleted, created_at_timestamp,
 * updated_at_timestamp}}, times in epoch seconds.
 */
public class UserPoi extends Poi implements Synchronizable {

  @Column("created_at")
  private Date createdAt;

  @Column("updated_at")
  private Date updatedAt;

  @Column("is_deleted")
  private boolean deleted;

  /**
   * Local-only: the pin has changes the server has not echoed back yet.
   */
  @Column("needs_sync")
  private boolean needsSync;

  public UserPoi() {
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(Date updatedAt) {
    this.updatedAt = updatedAt;
  }

  public boolean isDeleted() {
    return deleted;
  }

  /**
   * A deleted pin stays in the table, so the deletion reaches the server, but is no longer shown.
   */
  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public boolean needsSync() {
    return needsSync;
  }

  @Override
  public Map getJsonSyncData() {
    Map map = Maps.newHashMap();
    // The pin's own id goes under the shared ID key, which updateFromJsonSyncData reads back.
    map.put(ID, getId());
    map.put("name", getName());
    map.put("lat", getLatitude());
    map.put("lng", getLongitude());
    map.put("location_id", getParentId());
    // Always sent, so a pin marked deleted locally is also removed on the server.
    map.put("is_deleted", deleted);
    SynchronizeService.addTimeToMap(map, "created_at", createdAt);
    SynchronizeService.addTimeToMap(map, "updated_at", updatedAt);
    return map;
  }

  /**
   * Takes the server's copy. The id and updated_at_timestamp are required; a missing name becomes
   * "", missing coordinates 0, a missing created_at_timestamp keeps the creation time (a new pin
   * takes the update time), and anything but true in is_deleted means not deleted.
   */
  @Override
  public void updateFromJsonSyncData(Map sync) throws RuntimeException, ParseException {
    // Without an id, toString on null throws before any field changes.
    setId(sync.get(ID).toString());
    // Only a real Boolean true counts, so the text "true" or the number 1 leave the pin not
    // deleted.
    deleted = Boolean.TRUE.equals(sync.get("is_deleted"));
    Object o = sync.get("name");
    setName(o == null ? "" : o.toString());
    o = sync.get("lat");
    // Numbers and numeric text both parse through toString; text that is not a number throws
    // NumberFormatException.
    setLat(o == null ? 0 : Double.parseDouble(o.toString()));
    o = sync.get("lng");
    setLng(o == null ? 0 : Double.parseDouble(o.toString()));
    o = sync.get("location_id");
    // A missing location_id clears the parent; it does not keep the old one.
    setParentId(o == null ? null : o.toString());
    // Read before created_at because it is the fallback creation time below.
    updatedAt = SynchronizeService.getTimeFromMap(sync, "updated_at");
    // The time helpers take the base name, and the item key carries the _timestamp suffix. That is
    // why the presence check spells out the full key.
    if (sync.get("created_at_timestamp") != null) {
      createdAt = SynchronizeService.getTimeFromMap(sync, "created_at");
    } else if (createdAt == null) {
      // A pin first seen without a creation time counts as created when last updated.
      createdAt = updatedAt;
    }
  }
}
