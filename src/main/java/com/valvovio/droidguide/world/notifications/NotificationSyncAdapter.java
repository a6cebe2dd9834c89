/*
 * Tells the sync framework whether the push endpoint needs sending: one Notification while a
 * non-empty registration id is stored and none otherwise, under the type "notification_endpoints".
 */
package com.valvovio.droidguide.world.notifications;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.world.sync.SyncAdapter;

import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NotificationSyncAdapter extends SyncAdapter<Notification> {
  @Override
  public Collection<Notification> getSyncablesNeedingSync() {
    final List<Notification> notifications = Lists.newArrayList();
    if (!Strings.isNullOrEmpty(GcmIntentService.getRegistrationId())) {
      notifications.add(new Notification());
    }
    return notifications;
  }

  @Override
  public String getType() {
    return "notification_endpoints";
  }

  @Override
  public int update(Map thingMap) throws ParseException {
    // Server replies are not applied; the method always reports 0.
    return 0;
  }
}
