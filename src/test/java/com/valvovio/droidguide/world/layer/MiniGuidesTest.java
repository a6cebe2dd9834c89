/*
 * Tests mini guides, called layers in the code, that are fetched by their code from a local
 * GuideServer serving JSON files written into a temporary folder. Before each test, two layer
 * files are written, "harbour" as free and "islands" as premium, and the server is started on that
 * folder. After each test, the server is stopped. The tests fetch a layer through LayerService and
 * check its stored name, access flag and elements. They also check that the bookmark button in
 * LayerActivity toggles the saved favourite, and that opening a premium layer without pro shows an
 * alert dialog carrying the pro message.
 */
package com.valvovio.droidguide.world.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.TextView;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standins.server.GuideServer;

/** Mini guides come from the stand-in server by their code; premium ones need pro. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class MiniGuidesTest {
  @Rule public TemporaryFolder data = new TemporaryFolder();
  private GuideServer server;

  /**
   * Writes layer/<token>.json with one Heading element and one Simple element that links to a
   * /poi/ URL. The token serves as the layer id and also ends the name, so "harbour" gives the
   * name "Harbour harbour" that the first test checks. The premium flag is concatenated in as a
   * bare JSON boolean.
   */
  private void layerFile(String token, boolean premium) throws Exception {
    File dir = new File(data.getRoot(), "layer");
    dir.mkdirs();
    FileOutputStream out = new FileOutputStream(new File(dir, token + ".json"));
    out.write(("{\"id\": \"" + token + "\", \"location_id\": \"Port_Amsel\", \"name\": \"Harbour "
        + token + "\", \"premium\": " + premium + ", \"suggestion_json\": {\"suggestions\": ["
        + "{\"id\": \"h\", \"type\": \"Heading\", \"title\": \"On the water\", \"text\": \"\"},"
        + "{\"id\": \"e1\", \"type\": \"Simple\", \"title\": \"Lighthouse\", \"text\": \"Climb it\","
        + " \"url\": \"/poi/Port_Amsel/poi_lighthouse\", \"userInfo\": {\"lat\": 42.89, \"lng\": 4.90}}]}}")
        .getBytes("UTF-8"));
    out.close();
  }

  @Before
  public void startServer() throws Exception {
    // The two layers differ only in token and premium flag, so each test chooses free or premium
    // access just by the code it fetches.
    layerFile("harbour", false);
    layerFile("islands", true);
    // The server is started only after both files are written into the root it serves.
    server = TestSupport.startServer(data.getRoot());
  }

  @After
  public void stopServer() {
    TestSupport.stopServer(server, false);
  }

  @Test
  public void aMiniGuideAddedByItsCodeIsKeptWithItsElements() throws Exception {
    // Fetching takes a list of codes; one code gives exactly one saved layer.
    List<Layer> fetched = LayerService.get().fetchAndSaveLayers(Arrays.asList("harbour"));
    assertEquals(1, fetched.size());

    Layer stored = LayerService.get().getLayer("harbour");
    assertNotNull(stored);
    assertEquals("Harbour harbour", stored.getName());
    assertTrue(stored.accessibleByUser());
    // Read without a loaded tag manager, a /poi/ element keeps its guide URL.
    List<Element> elements = stored.getElements();
    // Elements come back in file order: the heading first, then the lighthouse.
    assertEquals(2, elements.size());
    assertTrue(elements.get(0).isHeading());
    assertEquals("Lighthouse", elements.get(1).getTitle());
  }

  @Test
  public void theBookmarkButtonOfAMiniGuideWorksOnFirstOpen() throws Exception {
    LocationStoreInstaller.installBundledGuide();
    LayerService.get().fetchAndSaveLayers(Arrays.asList("harbour"));
    Bookmark bookmark = new Bookmark(LayerService.get().getLayer("harbour"));
    // Fetching and saving the layer already marks its bookmark as a favourite, so the click below
    // is expected to remove it rather than add it.
    assertTrue(UserDatabase.get().isFavorite(bookmark));
    final LayerActivity screen =
        TestSupport.open(LayerActivity.class, "layer", "harbour", "guide", "world");
    // The screen may add the bookmark view only after it has loaded, so the click waits until
    // findViewById can find it.
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return screen.findViewById(R.id.bookmark) != null;
      }
    });
    screen.findViewById(R.id.bookmark).performClick();
    assertFalse(UserDatabase.get().isFavorite(bookmark));
  }

  @Test
  public void aPremiumMiniGuideWithoutProOpensTheProGate() throws Exception {
    LocationStoreInstaller.installBundledGuide();
    LayerService.get().fetchAndSaveLayers(Arrays.asList("islands"));
    Layer premium = LayerService.get().getLayer("islands");
    assertFalse(premium.accessibleByUser());

    Intent intent = new Intent(App.get(), LayerActivity.class).putExtra("layer", "islands")
        .putExtra("guide", "world");
    // The screen as its manifest entry declares it.
    ActivityInfo info = new ActivityInfo();
    info.name = LayerActivity.class.getName();
    info.packageName = App.get().getPackageName();
    // Registers LayerActivity with the shadow package manager under the app theme, as its manifest
    // entry would be, before building it straight from the intent instead of going through
    // TestSupport.open.
    info.theme = R.style.AppTheme;
    Shadows.shadowOf(App.get().getPackageManager()).addOrUpdateActivity(info);
    Robolectric.buildActivity(LayerActivity.class, intent).create();
    // The pro gate is the most recent alert dialog; its message view is compared with the pro
    // string resource, not with literal text.
    AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(gate);
    TextView message = (TextView) gate.findViewById(android.R.id.message);
    assertEquals(App.get().getString(R.string.to_access_this_you_need_valvovio_pro),
        message.getText().toString());
  }
}
