/*
 * Prepares a guide's online database before opening another screen. The launching intent carries a
 * wrapped intent in its "intent" extra, and that intent's "guide" extra names the guide. onCreate
 * shows a cancelable progress dialog and subscribes to download. That Observable runs on an IO
 * thread, fetches the database file unless it already exists, and may create indexes listed in a
 * bundled SQL asset. Errors are retried through RetryWithBackoff. On completion the dialog is
 * dismissed, the wrapped intent is started and this activity finishes. Destroying the activity
 * unsubscribes; the background work checks for that at set points, then deletes its file and stops
 * without a callback.
 */
package com.valvovio.droidguide.world.guidedownload;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.TimingLogger;
import android.view.MenuItem;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.NetworkMissingException;
import com.valvovio.droidguide.util.RetryWithBackoff;
import com.valvovio.droidguide.util.TrackedFragmentActivity;
import com.valvovio.droidguide.world.GuideUrl;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadOnlineGuideActivity extends TrackedFragmentActivity {
  /**
   * The wrapped intent, started once the database is ready.
   */
  private Intent intent;

  private ProgressDialog loadingDialog;

  private String guideId;

  /**
   * One HTTP client per activity instance, shared by every request that download makes.
   */
  private final OkHttpClient client = new OkHttpClient();

  /**
   * Kept so onDestroy can unsubscribe.
   */
  private Subscription subscription;

  /**
   * Only finishes the activity. The running download is stopped through the unsubscribe in
   * onDestroy.
   */
  private void abort() {
    finish();
  }

  /**
   * Emits no items. It completes or errors, and does neither when it sees mid-work that the
   * subscriber has unsubscribed.
   */
  private Observable<String> download(final String guideId) {
    return Observable.create(new Observable.OnSubscribe<String>() {
      @Override
      public void call(Subscriber<? super String> subscriber) {
        TimingLogger timings = new TimingLogger("TravelGuide", "download");
        File downloadFile = LocationStoreInstaller.getOnlineDatabaseFile(guideId);
        // The file's existence alone counts as done; its contents are not checked.
        if (downloadFile.exists()) {
          subscriber.onCompleted();
        } else {
          // The missing-network error is signalled and no request is made.
          if (!Network.hasInternetConnectivity()) {
            subscriber.onError(new NetworkMissingException());
            return;
          }
          try {
            String[] sources = {
                String.format("https://data.guide-host.example/ios/urchin_5/loc/%s.db", guideId)
            };
            String url = null;
            Response response = null;
            // Each source is requested in turn, and the last response and URL are the ones used. A
            // 404 is only logged here. With one source, exactly one request is made.
            for (int i = 0; i < sources.length; i++) {
              url = sources[i];
              Request request = new Request.Builder().url(Network.serverUrl(url)).build();
              Log.i("TravelGuide", String.format("Downloading %s to %s", url, downloadFile));
              response = client.newCall(request).execute();
              if (response.code() == 404) {
                Log.i("TravelGuide", "guide.db not available, trying next");
              }
            }
            // Only reachable when the source list is empty.
            if (response == null) {
              subscriber.onError(new NullPointerException());
              return;
            }
            // A non-success status goes to the catch below, which reports the error, so retryWhen
            // can try again.
            if (!response.isSuccessful()) {
              throw new IOException("Unexpected code " + response);
            }
            timings.addSplit("response");
            FileOutputStream fileOutputStream = null;
            ResponseBody body = null;
            // The body and the file stream are closed in the finally block even if the copy fails,
            // with close errors swallowed.
            try {
              fileOutputStream = new FileOutputStream(downloadFile);
              body = response.body();
              ByteStreams.copy(body.byteStream(), fileOutputStream);
            } finally {
              Closeables.close(body, true);
              Closeables.close(fileOutputStream, true);
            }
            timings.addSplit("downloading");
            // After the copy, an unsubscribed caller stops the work here without completing, and
            // the downloaded file is deleted.
            if (subscriber.isUnsubscribed()) {
              downloadFile.delete();
              return;
            }
            // A URL containing "indexed" is taken as already indexed, and index creation is
            // skipped.
            if (!url.contains("indexed")) {
              Log.i("TravelGuide", String.format("Indexing %s", downloadFile));
              InputStreamReader inputStream = new InputStreamReader(getAssets().open("guidedb.sql"), "UTF-8");
              FluentIterable<String> lines;
              try {
                lines = FluentIterable.from(CharStreams.readLines(inputStream));
              } finally {
                Closeables.close(inputStream, true);
              }
              // Drops Postgres-only lines, SQL comments and blank lines.
              FluentIterable<String> filtered = lines.transformAndConcat(new Function<String, Iterable<? extends String>>() {
                @Override
                public Iterable<? extends String> apply(@Nullable String s) {
                  List<String> lines;
                  if (s.contains("!!POSTGRES!!")) {
                    lines = Collections.emptyList();
                  } else {
                    // Example: "CREATE INDEX i ON t(a); -- note" is cut at the first "--" and
                    // trimmed to "CREATE INDEX i ON t(a);".
                    if (s.contains("--")) {
                      s = s.substring(0, s.indexOf("--"));
                    }
                    s = s.trim();
                    lines = Strings.isNullOrEmpty(s) ? Collections.<String>emptyList() :
                      Collections.singletonList(s);
                  }

                  return lines;
                }
              });

              SQLiteDatabase db = SQLiteDatabase.openDatabase(downloadFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
              boolean cancelled = false;
              try {
                // The filtered lines are concatenated with no separator and then split on ";" into
                // statements. Only statements starting with CREATE INDEX are run, and the
                // unsubscription check comes before each one.
                for (String sql : Splitter.on(";").omitEmptyStrings().split(
                    filtered.join(Joiner.on("").skipNulls()))) {
                  if (subscriber.isUnsubscribed()) {
                    cancelled = true;
                    break;
                  }
                  if (sql.startsWith("CREATE INDEX")) {
                    db.execSQL(sql);
                  }
                }
              } finally {
                // The database is closed before the cancelled flag is acted on, so the file is
                // closed when it is deleted.
                Closeables.close(db, true);
              }
              if (cancelled) {
                downloadFile.delete();
                return;
              }
              timings.addSplit("indexing");
            }
            // Reached after the copy, and after indexing when needed, with no unsubscription seen.
            subscriber.onCompleted();
          } catch (Exception e) {
            e.printStackTrace();
            Log.e("TravelGuide", "Failed to download guide", e);
            try {
              // onError sits in a finally block, so the error is reported even if deleting the
              // file throws.
              downloadFile.delete();
            } finally {
              subscriber.onError(e);
            }
          } finally {
            // Timing splits are logged on every path past the connectivity check, including early
            // returns and errors.
            timings.dumpToLog();
          }
        }
      }
    }).subscribeOn(Schedulers.io());
  }

  /**
   * Completion path: the wrapped intent is started before this activity finishes.
   */
  private void finished() {
    hideDialog();
    startActivity(intent);
    finish();
  }

  private void hideDialog() {
    try {
      // An IllegalArgumentException from dismiss is ignored, so completion and error handling
      // carry on.
      loadingDialog.dismiss();
    } catch (IllegalArgumentException iae) {
      // Do nothing
    }
  }

  private void showDialog(String message) {
    loadingDialog = ProgressDialog.show(this, null, message, true);
    loadingDialog.setCancelable(true);
    // Cancelling the dialog finishes the activity. onDestroy then unsubscribes, and the background
    // work stops at its next check.
    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        abort();
      }
    });
    loadingDialog.show();
  }


  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The launching intent must carry an Intent under "intent"; without it, the next line throws
    // NullPointerException.
    intent = getIntent().getParcelableExtra("intent");
    guideId = intent.getStringExtra("guide");
    showDialog(getString(R.string.loading));
    // Retries use RetryWithBackoff(5, 1). Results go to AndroidSchedulers.mainThread(), the main thread, since
    // the callbacks touch dialogs.
    subscription = download(guideId).retryWhen(new RetryWithBackoff(5, 1)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
      @Override
      public void onCompleted() {
        finished();
      }

      @Override
      public void onError(Throwable e) {
        hideDialog();
        // The alert is built only when this connectivity check returns true; otherwise no alert is
        // shown here.
        if (Network.checkInternetConnectivity(DownloadOnlineGuideActivity.this,
                R.string.requires_internet_connection, true)) {
          new AlertDialog.Builder(DownloadOnlineGuideActivity.this)
                  .setMessage("Failed to download guide. Try again later.")
                  .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      finish();
                    }
                  })
                  .create()
                  .show();
        }
      }

      // Never called, since download emits no items.
      @Override
      public void onNext(String s) {
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // download notices this only through its isUnsubscribed checks, after the copy and before each
    // index statement.
    subscription.unsubscribe();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up navigation goes to the guide home URL; any other item returns false.
        UrlDispatcher.dispatchLocal(this, GuideUrl.createHomeUrl(this), true);
        return true;
    }
    return false;
  }
}
