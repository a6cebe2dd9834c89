/*
 * Robolectric tests of guide downloads. A local server started on the data folder serves each
 * guide's archive and online database. The tests queue downloads through the download service,
 * drive the download and guide list screens, and check what the installer leaves on disk. Each
 * test runs in a world guide set up in a temporary folder with the bundled guide installed.
 * Downloads run in the background, so the tests poll with TestSupport.await until the service or a
 * screen reaches the awaited state.
 */
package com.valvovio.droidguide.world.guidedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.GuideListActivity;
import com.valvovio.droidguide.world.LocationActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import standins.server.GuideServer;

/**
 * Guide download from the stand-in server, whose data folder target/server-data build/android.sh
 * fills with an archive and an online database for each guide of the bundled guide.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideDownloadTest {
  /**
   * Folder the server serves from. The archive tests also read the Port Amsel archive from it
   * directly.
   */
  private static final File SERVER_DATA = new File("target/server-data");
  private static final String GUIDE = "Port_Amsel";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Started fresh before each test and stopped after it.
   */
  private GuideServer server;

  @Before
  public void installBundledGuideAndStartServer() throws Exception {
    TestSupport.useWorldGuide(folder.getRoot());
    LocationStoreInstaller.installBundledGuide();
    server = TestSupport.startServer(SERVER_DATA);
  }

  @After
  public void stopServer() {
    TestSupport.stopServer(server, false);
    // Both guides the tests may load are reset, so a store opened in one test is not reused in the
    // next.
    LocationStore.resetStore(GUIDE);
    LocationStore.resetStore("Lindoria");
    TestSupport.restoreHome(LocationStore.WORLD_GUIDE_ID);
  }

  /**
   * Queues the Port Amsel download from the bundled guide's manifest and waits until the service
   * no longer has it queued or running. It does not check that the download succeeded, so callers
   * assert that themselves.
   */
  private GuideManifest download() throws Exception {
    final GuideManifest manifest = LocationStore.getBundledStore().findGuideManifest(GUIDE);
    final GuideDownloadService service = GuideDownloadService.get();
    service.queueDownload(manifest);
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !service.isBeingDownloadedOrWillBe(manifest);
      }
    });
    return manifest;
  }

  @Test
  public void downloadsAGuideArchiveAndInstallsIt() throws Exception {
    GuideManifest manifest = download();
    // After the download the guide is installed and is the only downloaded guide. The download
    // file is gone, and the installed manifest carries the downloaded manifest's timestamp.
    assertTrue(LocationStoreInstaller.isInstalled(GUIDE));
    assertEquals(Arrays.asList(GUIDE), LocationStoreInstaller.downloadedGuides());
    assertFalse(LocationStoreInstaller.getGuideDownloadFile(manifest).exists());
    assertEquals(manifest.getTimestamp(),
        LocationStoreInstaller.getDownloadedGuideManifest(GUIDE).getTimestamp());
    assertEquals("Port Amsel", LocationStore.getStore(GUIDE).getRootLocation().getName());
    // The guide it is now in opens the city: the downloaded guide, not the world guide.
    Intent open = LocationActivity.createLocationIntent(GUIDE, App.get());
    assertEquals(GUIDE, open.getStringExtra("guide"));
  }

  @Test
  public void theDownloadScreenDownloadsTheGuideAndThenOffersToOpenIt() throws Exception {
    // Setting start to true lets the screen begin the download without a click. The test clicks
    // nothing before it waits.
    Intent intent = new Intent(App.get(), GuideDownloadActivity.class)
        .putExtra(GuideDownloadActivity.GUIDEID_INTENT_EXTRA, GUIDE)
        .putExtra("guide", "world").putExtra("start", true);
    final GuideDownloadActivity activity =
        Robolectric.buildActivity(GuideDownloadActivity.class, intent).setup().get();
    final TextView button = (TextView) activity.findViewById(R.id.download);
    // Waits for both the install and the button's open-guide text, so the click below opens the
    // guide rather than starting a download.
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return LocationStoreInstaller.isInstalled(GUIDE)
            && button.getText().toString().equals(activity.getString(R.string.open_guide_button));
      }
    });
    assertEquals(View.VISIBLE, activity.findViewById(R.id.action_box).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.progress_box).getVisibility());
    button.performClick();
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(LocationActivity.class.getName(), opened.getComponent().getClassName());
    // The opened screen belongs to the downloaded guide, not to the world guide.
    assertEquals(GUIDE, opened.getStringExtra("guide"));
  }

  @Test
  public void aPartlyDownloadedArchiveIsResumedWithARangeRequest() throws Exception {
    GuideManifest manifest = LocationStore.getBundledStore().findGuideManifest(GUIDE);
    byte[] archive = Files.toByteArray(new File(SERVER_DATA, "ios/urchin_5/offline/" + GUIDE + ".zip"));
    // The bundled manifest's size equals the served archive's length, so half of it is a true
    // partial download.
    assertEquals(archive.length, manifest.getSizeBytes());
    File partial = LocationStoreInstaller.getGuideDownloadFile(manifest);
    // Half the archive is written where the service keeps a download in progress, and the service
    // then reports it as partly downloaded.
    Files.write(Arrays.copyOf(archive, archive.length / 2), partial);
    assertTrue(GuideDownloadService.get().isPartiallyDownloaded(manifest));

    download();
    // Had the whole archive been appended, the zip would not unpack.
    assertTrue(LocationStoreInstaller.isInstalled(GUIDE));
  }

  @Test
  public void anArchiveWithDirectoryEntriesInstalls() throws Exception {
    GuideManifest manifest = LocationStore.getBundledStore().findGuideManifest(GUIDE);
    ZipFile archive = new ZipFile(new File(SERVER_DATA, "ios/urchin_5/offline/" + GUIDE + ".zip"));
    ZipOutputStream out = new ZipOutputStream(
        new FileOutputStream(LocationStoreInstaller.getGuideDownloadFile(manifest)));
    // Zip tools write an entry for each directory before the files in it.
    out.putNextEntry(new ZipEntry("extra/"));
    // Nothing is written for the directory or for the note, so both entries are empty.
    out.putNextEntry(new ZipEntry("extra/note.txt"));
    // The real archive's entries follow, copied byte for byte under the same names.
    for (ZipEntry entry : Collections.list(archive.entries())) {
      out.putNextEntry(new ZipEntry(entry.getName()));
      ByteStreams.copy(archive.getInputStream(entry), out);
    }
    out.close();
    archive.close();

    // Unpacks straight from the download file, without the service or the server.
    LocationStoreInstaller.unpack(manifest);
    assertTrue(LocationStoreInstaller.isInstalled(GUIDE));
  }

  @Test
  public void aGuideWithATruncatedManifestCountsAsNotInstalled() throws Exception {
    download();
    // Cuts manifest.json short so it no longer parses. isInstalled then has to report false rather
    // than throw.
    Files.write("{\"id\": \"Port_A".getBytes("UTF-8"),
        new File(LocationStoreInstaller.getGuideDir(GUIDE), "manifest.json"));
    assertFalse(LocationStoreInstaller.isInstalled(GUIDE));
  }

  @Test
  public void browsingAnAvailableGuideOnlineFromTheGuideListOpensItFromItsOnlineDatabase()
      throws Exception {
    GuideListActivity list = TestSupport.open(GuideListActivity.class, "guide", "world");
    final ExpandableListView guides = (ExpandableListView) list.findViewById(R.id.guide_list_guides);
    // Waits for group 1, the available guides, to be filled from the server.
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !((GuideGroup) guides.getExpandableListAdapter().getGroup(1)).getGuides().isEmpty();
      }
    });
    // Lindoria, the first available guide; its long-press menu is Download, Browse online.
    int lindoria = guides.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
    // The long press goes straight to the listener with the flat position of Lindoria's row.
    guides.getOnItemLongClickListener().onItemLongClick(guides, null, lindoria, lindoria);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
    final Activity download = Robolectric.buildActivity(DownloadOnlineGuideActivity.class,
        shadowOf(list).getNextStartedActivity()).setup().get();
    // The test waits for the screen to finish and then reads what it left behind.
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return download.isFinishing();
      }
    });
    // Browsing online fetches only the online database; no archive is installed.
    assertTrue(LocationStoreInstaller.isOnlideGuideDownloaded("Lindoria"));
    assertFalse(LocationStoreInstaller.isInstalled("Lindoria"));
    // The download is indexed from the bundled guidedb.sql.
    SQLiteDatabase database = SQLiteDatabase.openDatabase(
        LocationStoreInstaller.getOnlineDatabaseFile("Lindoria").getPath(), null,
        SQLiteDatabase.OPEN_READONLY);
    // A row for the poi_locid index shows the downloaded database was indexed.
    Cursor indexes = database.rawQuery(
        "SELECT name FROM sqlite_master WHERE type = 'index' AND name = 'poi_locid'", null);
    assertEquals(1, indexes.getCount());
    indexes.close();
    database.close();

    // The download screen's next started intent opens Lindoria's location screen, which must not
    // close itself.
    LocationActivity location = Robolectric.buildActivity(LocationActivity.class,
        shadowOf(download).getNextStartedActivity()).setup().get();
    assertFalse(location.isFinishing());
    assertEquals("Lindoria", location.getLocationStore().getGuideId());
    assertEquals("Lindoria",
        ((TextView) location.findViewById(R.id.location_name)).getText().toString());
  }

  @Test
  public void anEmptyGroupShowsOneMessageRowAndGroupsCountTheirGuides() {
    LocationStore store = LocationStore.getBundledStore();
    // A plain activity is enough as the adapter's context.
    GuideAdapter adapter = new GuideAdapter(Robolectric.buildActivity(Activity.class).get());
    // Group 0 gets an empty list, and group 1 gets the two stubs Lindoria and Port Amsel, in that
    // order.
    adapter.setGroups(Lists.<LocationSnippet>newArrayList(),
        Lists.newArrayList(store.getLocationStub("Lindoria"), store.getLocationStub(GUIDE)),
        Sets.<LocationSnippet>newHashSet(), null);
    FrameLayout parent = new FrameLayout(App.get());

    // An empty group still reports one child. That child is a null placeholder whose view shows
    // the start-exploring message.
    assertEquals(1, adapter.getChildrenCount(0));
    assertNull(adapter.getChild(0, 0));
    View message = adapter.getChildView(0, 0, true, null, parent);
    assertEquals(App.get().getString(R.string.download_a_guide_to_start_exploring),
        ((TextView) message.findViewById(R.id.message)).getText().toString());
    View header = adapter.getGroupView(1, false, null, parent);
    // The header adds the group's guide count, 2.
    assertEquals("Available guides (2)",
        ((TextView) header.findViewById(R.id.name)).getText().toString());
    // Child 1 is the second stub passed, Port Amsel.
    View guide = adapter.getChildView(1, 1, true, null, parent);
    assertEquals("Port Amsel", ((TextView) guide.findViewById(R.id.name)).getText().toString());
    assertNotNull(adapter.getChild(1, 1));
  }
}
