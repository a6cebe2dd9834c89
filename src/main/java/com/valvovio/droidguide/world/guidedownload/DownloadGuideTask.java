/*
 * Downloads one guide archive on a background thread and then unpacks it, keeping a status-bar
 * notification and bus events up to date. doInBackground runs downloadGuide and, only if that
 * returns true, unpackGuide. Both write into the shared DownloadStatus, and the main-thread
 * callbacks read it to build notifications and progress percentages. The archive file is appended
 * to across attempts, so an interrupted download resumes from the size already on disk. When the
 * task ends, finish replaces the ongoing notification with a result notification and posts events;
 * after success or cancellation the service is asked to start its next queued job.
 */
package com.valvovio.droidguide.world.guidedownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;
import android.os.AsyncTask;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.LocationActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.layer.LayerService;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * An async task for downloading the guide. Occasionally publishes a new progress in a simple
 * notification that's displayed in the top bar. Finally, unpacks the guide archive.
 */
class DownloadGuideTask extends AsyncTask<Void, Void, Void> {
  /**
   * Bytes per read. With full 4096-byte reads, progress is published after the 17th read: 16 reads
   * give exactly 65536, which is not greater than PROGRESS_UPDATE_INTERVAL.
   */
  private static final int BUF_SIZE = 4096;
  private static final int PROGRESS_UPDATE_INTERVAL = 65536;

  /**
   * Written by the background thread and read by the main-thread callbacks; its fields are atomic
   * types.
   */
  private final DownloadStatus status = new DownloadStatus();

  private final GuideDownloadService guideDownloadService;

  private final GuideManifest guide;

  /**
   * Notification id of the ongoing download, different for each download attempt.
   */
  private final int downloadingNotificationId;

  private final NotificationManager notificationService;

  /**
   * Created on the first notification update and reused afterwards, so every update reposts the
   * same notification id with new title and text.
   */
  private NotificationCompat.Builder builder;

  /**
   * The ongoing notification is posted right away, before the task runs, showing the status
   * description's initial value.
   */
  public DownloadGuideTask(GuideDownloadService guideDownloadService,
      final GuideManifest guide) {
    this.guideDownloadService = guideDownloadService;
    this.guide = Preconditions.checkNotNull(guide);
    downloadingNotificationId = App.getVolatileNotificationId();
    notificationService = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
    updateDownloadingNotification();
  }

  @Override
  protected Void doInBackground(Void... voids) {
    try {
      // The && short-circuits, so unpacking is skipped when the download fails or is cancelled.
      // The archive is deleted only after both steps succeed, so a partial archive, or one that
      // failed to unpack, stays on disk for the next attempt.
      if (downloadGuide() && unpackGuide()) {
        File guideDownloadFile = LocationStoreInstaller.getGuideDownloadFile(guide);
        boolean success = guideDownloadFile.delete();
        Log.d("TravelGuide", "Deleting " + guideDownloadFile + " " + success);
      }
    } finally {
      // Runs on every outcome, including an exception escaping either step.
      guideDownloadService.hideNotificationsForGuide(guide.getId());
    }
    return null;
  }

  /**
   * Copies the archive from the Internet directly to the guide download file. Then a call
   * to {@link #unpackGuide()} will be needed.
   *
   * @return True for success; false when cancelled or on error.
   */
  private boolean downloadGuide() {
    Log.i("TravelGuide", "Downloading guide: " + guide.getId());
    status.description.set(App.get().getString(R.string.downloading));
    InputStream inputStream = null;
    boolean resume = false;
    long seek = 0;
    try {
      File downloadFile = LocationStoreInstaller.getGuideDownloadFile(guide);
      URL url = new URL(Network.serverUrl(guide.getDownloadUrl()));
      Log.i("TravelGuide", "Downloading " + url + " to " + downloadFile);
      URLConnection connection = url.openConnection();
      // An existing file holds bytes from an earlier attempt, and its length selects one of three
      // cases.
      if (downloadFile.exists()) {
        seek = downloadFile.length();
        // A file of exactly the manifest size counts as complete, so no bytes are read from the
        // connection.
        if (seek == guide.getSizeBytes()) {
          Log.i("TravelGuide", "Guide archive already downloaded");
          return true;
        } else if (seek > guide.getSizeBytes()) {
          // A file larger than the manifest size leaves resume false, so the FileOutputStream
          // below truncates it and the whole archive is fetched without a Range header.
          Log.i("TravelGuide", "Supersized guide archive found: " + downloadFile);
        } else {
          Log.i("TravelGuide", "Resuming guide download from: " + seek);
          resume = true;
          // Example: 1000 bytes on disk gives the header "bytes=1000-", which asks for everything
          // from offset 1000. The stream below then opens in append mode.
          connection.setRequestProperty("Range", "bytes=" + seek + "-");
        }
        // Progress starts from the bytes already on disk.
        status.downloadedBytes.set(seek);
      }
      OutputStream out = new FileOutputStream(downloadFile, resume);
      // Without a Content-Length, the manifest size is used as the total. Otherwise the total is
      // the remaining length plus what is on disk, e.g. 4000 bytes returned after a 1000-byte seek
      // gives 5000.
      if (connection.getContentLength() == -1) {
        status.sizeBytes.set(guide.getSizeBytes());
      } else {
        status.sizeBytes.set(connection.getContentLength() + seek);
      }
      publishProgress();
      inputStream = connection.getInputStream();
      long downloadedBytes = 0;
      long publishedBytes = 0;
      byte[] data = new byte[BUF_SIZE];
      while (true) {
        int read = inputStream.read(data);
        if (read == -1) {
          break;
        }
        // Checked after each read, so cancellation takes effect within one buffer. The exception
        // is caught below without setting status.error, and the partial file stays in place for a
        // later resume.
        if (isCancelled()) {
          throw new InterruptedIOException();
        }
        out.write(data, 0, read);
        downloadedBytes += read;
        // downloadedBytes counts only this attempt, so the seek offset is added back to get the
        // total.
        status.downloadedBytes.set(seek + downloadedBytes);
        // The description and notification are refreshed once per interval of newly read bytes,
        // not on every read.
        if (downloadedBytes - publishedBytes > PROGRESS_UPDATE_INTERVAL) {
          status.description.set(App.get().getString(R.string.progress_megabytes,
              status.getDownloadedMegabytes(),
              status.getSizeMegabytes()));
          publishProgress();
          publishedBytes = downloadedBytes;
        }
      }
      Closeables.close(inputStream, true);
      Closeables.close(out, false);
      return true;
    } catch (InterruptedIOException e) {
      // User probably cancelled the task.
      return false;
    } catch (Exception e) {
      // Any other failure is stored in status.error, and the false result skips unpacking.
      Log.w("TravelGuide", "Error downloading guide: " + guide.getDownloadUrl(), e);
      status.error.set(e);
      return false;
    }
  }

  /**
   * Extracts the downloaded archive to a folder. If this results with an error, the extracted
   * files are removed (but the archive remains untouched).
   *
   * @return True for success; false on error.
   */
  private boolean unpackGuide() {
    Log.i("TravelGuide", "Unpacking guide: " + guide.getId());
    try {
      status.description.set(App.get().getString(R.string.unpacking));
      publishProgress();
      guideDownloadService.maybeShowGuideUnpackingActivity(guide);
      // Any earlier installation of this guide is deleted before the new archive is unpacked.
      LocationStoreInstaller.deleteGuide(guide.getId());
      // This updates the guide list UI while the guide is being unpacked.
      TheBus.postOnMainThread(new GuideListUpdatedEvent(true));
      LocationStoreInstaller.unpack(guide);
      LocationStore.resetStore(guide.getId());
      // This is the only place isDownloaded is set, and only after unpacking and the store reset
      // succeed. onPostExecute uses it as the sole success flag, including when the archive was
      // already complete on disk.
      status.isDownloaded.set(true);
      return true;
    } catch (Exception e) {
      Analytics.getInstance().trackEvent("Download", "extract_failed", guide.getId());
      Log.w("TravelGuide", "Error unpacking guide: " + guide.getDownloadUrl(), e);
      // Remove any partially unpacked files.
      try {
        // A cleanup failure is only logged, so the original unpacking error is still stored and
        // false returned.
        LocationStoreInstaller.deleteGuide(guide.getId());
      } catch (IOException ex) {
        Log.w("TravelGuide", "Could not delete potentially unpacked guide. " +
                "The file system will probably be in a mess by now.", ex);
      }
      status.error.set(e);
      return false;
    }
  }

  /**
   * Shared end path for completion and cancellation. It removes the ongoing notification, hands
   * the result notification (null when cancelled) to the service, then posts the finish and
   * list-updated events.
   */
  private void finish(Notification notification) {
    notificationService.cancel(downloadingNotificationId);
    guideDownloadService.onDownloadStop(guide, notification);
    TheBus.get().post(new GuideDownloadFinishEvent(guide));
    TheBus.get().post(new GuideListUpdatedEvent());
  }

  private void updateDownloadingNotification() {
    Context context = App.get();
    if (builder == null) {
      builder = new NotificationCompat.Builder(context);
      builder.setSmallIcon(android.R.drawable.stat_sys_download);
      builder.setOngoing(true);
      // Tapping the ongoing notification opens GuideDownloadActivity for this guide, with
      // FLAG_ACTIVITY_SINGLE_TOP set on the intent.
      Intent intent = new Intent(context, GuideDownloadActivity.class)
          .putExtra("guide", "world")
          .putExtra("guideid", guide.getId()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      builder.setContentIntent(PendingIntent.getActivity(context, App.generateRequestId(), intent, 0));
    }
    builder.setContentTitle(guide.getName());
    builder.setContentText(status.getDescription());
    notificationService.notify(downloadingNotificationId, builder.build());
  }

  @Override
  protected void onProgressUpdate(Void... values) {
    // The percentage is the megabyte ratio times 100, truncated to int, e.g. 5 MB of 20 MB gives
    // 25.
    int progress = (int) (status.getDownloadedMegabytes() / status.getSizeMegabytes() * 100);
    TheBus.get().post(new GuideDownloadProgressEvent(guide, progress));
    updateDownloadingNotification();
  }

  @Override
  protected void onPostExecute(Void v) {
    // A cancelled task does not reach this method; AsyncTask calls onCancelled instead.
    boolean success = status.isDownloaded.get();
    Notification notification;
    if (!success) {
      Analytics.getInstance().trackEvent("Download", "failed", guide.getId());
      notification = notifyGuideDownloadFailed();
    } else {
      Analytics.getInstance().trackEvent("Download", "done", guide.getId());
      notification = notifyGuideDownloadedSuccessfully();
    }
    finish(notification);
    // This is the only place onPostExecute starts the next job, so after a failure the queue is
    // not advanced.
    if (success) {
      LayerService.get().fetchBookmarkedLayersInBackground();
      // Download the next guide in the queue.
      guideDownloadService.startNextJobIfAny();
    }
  }

  @Override
  protected void onPreExecute() {
    // Runs on the main thread before doInBackground, so the start event precedes any progress
    // event.
    guideDownloadService.hideNotificationsForGuide(guide.getId());
    TheBus.get().post(new GuideDownloadStartEvent(guide));
  }

  @Override
  protected void onCancelled() {
    // Passes no result notification, and unlike onPostExecute starts the next job however far this
    // download got.
    finish(null);
    guideDownloadService.startNextJobIfAny();
  }

  private Notification notifyGuideDownloadedSuccessfully() {
    Context context = App.get();
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
    builder.setContentTitle(context.getString(R.string.guide_downloaded_notification, guide.getName()));
    builder.setContentText(context.getString(R.string.select_to_view));
    // Tapping opens the guide's location screen. FLAG_ONE_SHOT lets the PendingIntent fire once,
    // and auto-cancel clears the notification when tapped.
    Intent notificationIntent = LocationActivity.createLocationIntent(guide.getId(), context);
    builder.setContentIntent(PendingIntent.getActivity(context, App.generateRequestId(), notificationIntent,
        PendingIntent.FLAG_ONE_SHOT));
    builder.setAutoCancel(true);
    return builder.build();
  }

  private Notification notifyGuideDownloadFailed() {
    Context context = App.get();
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setSmallIcon(android.R.drawable.stat_notify_error);
    builder.setContentTitle(context.getString(R.string.guide_downloaded_error_notification, guide.getName()));
    builder.setContentText(context.getString(R.string.error_while_downloading));
    // The failure notification leads back to the download screen for this guide, with the same
    // extras as the ongoing notification.
    Intent notificationIntent = new Intent(context, GuideDownloadActivity.class)
        .putExtra("guide", "world")
        .putExtra("guideid", guide.getId()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    builder.setContentIntent(PendingIntent.getActivity(context, App.generateRequestId(), notificationIntent,
        PendingIntent.FLAG_ONE_SHOT));
    builder.setAutoCancel(true);
    return builder.build();
  }

  /**
   * Matching relies on GuideManifest.equals.
   */
  public boolean isDownloading(GuideManifest manifest) {
    return guide.equals(manifest);
  }
}
