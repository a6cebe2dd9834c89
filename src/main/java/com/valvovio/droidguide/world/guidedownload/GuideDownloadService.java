/*
 * Keeps a queue of guide manifests and runs at most one DownloadGuideTask at a time, always for a
 * guide that is in the queue. queueDownload starts a task only when the queue was empty, and
 * startNextJobIfAny starts the head of the queue. onDownloadStop removes a guide from the queue
 * and forgets the running task. It can also post a notification whose id is remembered per guide,
 * so that hideNotificationsForGuide and deleteGuide can cancel it later. Storage, install and
 * update checks go to LocationStoreInstaller, and cancellations go through the running task.
 */
package com.valvovio.droidguide.world.guidedownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.valvovio.droidguide.util.WaitActivity;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GuideDownloadService {
  /**
   * Created lazily on the first call to get, which is synchronized so concurrent first calls share
   * one instance.
   */
  private static GuideDownloadService singleton;

  public static synchronized GuideDownloadService get() {
    if (singleton == null) {
      singleton = new GuideDownloadService();
    }
    return singleton;
  }

  /**
   * Pending and running downloads in queue order; startNextJobIfAny starts the entry at index 0,
   * and membership uses GuideManifest.equals, which compares ids only.
   */
  private final List<GuideManifest> downloads = new CopyOnWriteArrayList<GuideManifest>();

  /**
   * Opens WaitActivity; maybeShowGuideUnpackingActivity sends it with the guide id filled in as an
   * extra.
   */
  private final PendingIntent guideUnpackingIntent;

  /**
   * Task for the guide downloading now; onDownloadStop sets it back to null.
   */
  private DownloadGuideTask currentDownload;

  private final NotificationManager notificationService;

  /**
   * Guide id to the id of the notification last posted for it in onDownloadStop.
   */
  private final Map<String, Integer> notificationIdByGuideId = Maps.newHashMap();

  private GuideDownloadService() {
    Context context = App.get();
    notificationService =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Intent notificationIntent = new Intent(context, WaitActivity.class);
    guideUnpackingIntent = PendingIntent.getActivity(context,
        App.generateRequestId(), notificationIntent, 0);
  }

  /**
   * Overwrites currentDownload without checking for a running task, so callers must call this only
   * when none is running.
   */
  private void startDownloading(GuideManifest guide) {
    currentDownload = new DownloadGuideTask(this, guide);
    currentDownload.execute();
  }

  public boolean areGuidesBeingDownloaded() {
    // True while any guide is queued, including the one being downloaded.
    return downloads.isEmpty() ? false : true;
  }

  public void cancelAllDownloads() {
    // Empties the queue before cancelling, and, unlike cancelDownload, records no analytics event.
    downloads.clear();
    if (currentDownload != null) {
      currentDownload.cancel(true);
    }
  }

  public void cancelDownload(GuideManifest guide) {
    // remove returns false for a guide that is not queued, so it logs no event and cancels
    // nothing.
    if (downloads.remove(guide)) {
      Analytics.getInstance().trackEvent("Download", "cancel", guide.getId());
      // A guide that is queued but not started only leaves the list; only the task for the guide
      // being downloaded is cancelled.
      if (currentDownload != null && currentDownload.isDownloading(guide)) {
        currentDownload.cancel(true);
      }
    }
  }

  public void deleteGuide(String guideId) {
    // Drops any notification first; the list-updated event is posted even if deletion threw.
    hideNotificationsForGuide(guideId);
    try {
      LocationStoreInstaller.deleteGuide(guideId);
    } catch (IOException e) {
      Log.w("Valvovio",
          "Could not delete potentially unpacked guide." +
              " The file system will probably be in a mess by now.", e);
    }
    TheBus.get().post(new GuideListUpdatedEvent());
  }

  public long extraSpaceNeededFor(GuideManifest guide) {
    long bytesNeeded = guide.getSizeBytes();
    bytesNeeded += guide.getUnpackedSizeBytes();
    long bytesAvailable = LocationStoreInstaller.getAvailableStorageSizeBytes();
    // Archive and unpacked sizes are added together; e.g. 50 MB + 120 MB = 170 MB needed with 150
    // MB free gives 20 MB extra, and with 170 MB or more free it gives 0.
    return bytesNeeded <= bytesAvailable ? 0 : bytesNeeded - bytesAvailable;
  }

  public void hideNotificationsForGuide(String guideId) {
    // Removing the mapping makes a second call for the same guide a no-op.
    Integer notificationId = notificationIdByGuideId.remove(guideId);
    if (notificationId != null) {
      notificationService.cancel(notificationId);
    }
  }

  public boolean isBeingDownloadedOrWillBe(GuideManifest guide) {
    return downloads.contains(guide);
  }

  public boolean isInstalled(String guideId) {
    return LocationStoreInstaller.isInstalled(guideId);
  }

  public boolean isPartiallyDownloaded(GuideManifest guide) {
    // Only checks that the download file exists, not whether it is complete.
    return LocationStoreInstaller.getGuideDownloadFile(guide).exists();
  }

  // if a newer manifest exists
  public boolean isUpdatable(GuideManifest currentlyAvailableGuide) {
    // Stays false for a null guide, an unreadable or missing downloaded manifest, or equal
    // timestamps; e.g. an available timestamp of 1000 against a downloaded 900 gives true.
    boolean updatable = false;
    if (currentlyAvailableGuide != null) {
      GuideManifest downloadedGuide;
      try {
        downloadedGuide = LocationStoreInstaller
            .getDownloadedGuideManifest(currentlyAvailableGuide.getId());
      } catch (IOException e) {
        return updatable;
      }
      if (downloadedGuide != null) {
        updatable = currentlyAvailableGuide.getTimestamp() > downloadedGuide.getTimestamp();
      }
    }
    return updatable;
  }

  protected void maybeShowGuideUnpackingActivity(GuideManifest guide) {
    String guideId = guide.getId();
    String nonWorldGuide = LocationStore.getLastUsedNonWorldGuideId();
    // Objects.equal is null-safe, so no last-used guide just means no unpacking screen.
    if (!Objects.equal(guideId, nonWorldGuide)) {
      Log.d("Valvovio", "User is busy with guide " + nonWorldGuide + ", not " + guideId);
      return;
    }
    Log.d("Valvovio", "User is using guide " + guideId + ". Preparing to unpack.");
    Intent intent = new Intent().putExtra("guide", guideId);
    try {
      guideUnpackingIntent.send(App.get(), 0, intent);
    } catch (PendingIntent.CanceledException e) {
      // the original guideUnpackingIntent is not canceled, so this should not happen
      throw new RuntimeException(e);
    }
  }

  /**
   * Stores a fresh id per notification, overwriting this guide's previous mapping so only the
   * newest one can be cancelled through it; a null notification posts nothing.
   */
  public void onDownloadStop(GuideManifest item, Notification notification) {
    downloads.remove(item);
    currentDownload = null;
    if (notification != null) {
      int id = App.getVolatileNotificationId();
      notificationIdByGuideId.put(item.getId(), id);
      notificationService.notify(id, notification);
    }
  }

  public void queueDownload(GuideManifest guide) {
    // Duplicates by id are ignored, so re-queuing a waiting or running guide has no effect.
    if (!downloads.contains(guide)) {
      Log.i("Valvovio", "Queueing guide download: " + guide);
      Analytics.getInstance().trackEvent("Download", "start", guide.getId());
      downloads.add(guide);
      // A size of 1 means the queue was empty and no task runs; otherwise the guide waits its
      // turn.
      if (downloads.size() == 1) {
        startDownloading(guide);
      }
    }
  }

  protected void startNextJobIfAny() {
    // Does nothing when the queue is empty.
    if (!downloads.isEmpty()) {
      startDownloading(downloads.get(0));
    }
  }

}
