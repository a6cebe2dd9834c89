/*
 * Tests installing the bundled world guide into a temporary home folder and opening it from the
 * guide list. Before each test, the home is pointed at an empty temporary folder, so the guide
 * starts out not installed. After each test, the home for the world guide id is restored. One test
 * checks install detection, including that an installed manifest with an older timestamp counts as
 * not installed. The other follows the world entry in the guide list into LocationActivity and
 * opens Port_Amsel there.
 */
package com.valvovio.droidguide.world.locationstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.common.io.Files;
import com.valvovio.droidguide.world.GuideListActivity;
import com.valvovio.droidguide.world.LocationActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.guidedownload.GuideGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;

/**
 * The bundled world guide (assets made by build/android.sh from src/main/assets-sql): it installs
 * from the assets, and a guide opens from the guide list on its location screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BundledGuideTest {
  /**
   * An empty guide home for each test; useEmptyHome points the installer at it.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void useEmptyHome() {
    TestSupport.useWorldGuide(folder.getRoot());
  }

  @After
  public void restoreHome() {
    TestSupport.restoreHome(LocationStore.WORLD_GUIDE_ID);
  }

  @Test
  public void installsFromTheAssetsAndANewerBundledGuideNeedsAnotherInstall() throws Exception {
    // With the empty home from @Before, nothing counts as installed yet.
    assertFalse(LocationStoreInstaller.isBundledGuideInstalled());
    TestSupport.installWorldGuide();
    assertTrue(LocationStoreInstaller.isBundledGuideInstalled());
    assertTrue(LocationStoreInstaller.isWorldGuide());
    assertEquals("World", LocationStore.getBundledStore().getRootLocation().getName());

    // An installed manifest older than the bundled one (an app update) means installing again.
    File manifest = new File(LocationStoreInstaller.getHomeDirectory(), "manifest.json");
    // Overwriting manifest.json with timestamp 1 makes the installed copy older than the bundled
    // assets, which is what turns isBundledGuideInstalled back to false.
    Files.asCharSink(manifest, Charset.forName("UTF-8")).write(
        "{\"id\":\"world\",\"name\":\"World\",\"path\":\"world\",\"timestamp\":1}");
    assertFalse(LocationStoreInstaller.isBundledGuideInstalled());
  }

  @Test
  public void theGuideListOpensTheWorldGuideOnItsLocationScreen() throws Exception {
    TestSupport.installWorldGuide();

    GuideListActivity list = TestSupport.open(GuideListActivity.class, "guide", "world");
    final ExpandableListView guides = (ExpandableListView) list.findViewById(R.id.guide_list_guides);
    // Group 1 of the list holds the available guides and fills in after loading, so the test idles
    // up to 10000 ms until that group is non-empty.
    TestSupport.idleUntil(10000, new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !((GuideGroup) guides.getExpandableListAdapter().getGroup(1)).getGuides().isEmpty();
      }
    });
    GuideGroup available = (GuideGroup) guides.getExpandableListAdapter().getGroup(1);
    // The bundled assets offer two guides here, and Lindoria comes first.
    assertEquals(2, available.getGuides().size());
    assertEquals("Lindoria", available.getGuide(0).getName());

    // The world entry on top of the list opens the world guide's location screen.
    TextView worldName = (TextView) guides.getChildAt(0).findViewById(R.id.name);
    assertEquals("World", worldName.getText().toString());
    // The click does not launch anything under Robolectric; the started intent is recorded on the
    // shadow and read back on the next line.
    guides.getChildAt(0).performClick();
    Intent opened = shadowOf(list).getNextStartedActivity();
    assertEquals(LocationActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("world", opened.getStringExtra("guide"));

    // The intent from the list carries only the guide, so a location is added for LocationActivity
    // to have something to show.
    opened.putExtra("location", "Port_Amsel");
    LocationActivity location = Robolectric.buildActivity(LocationActivity.class, opened)
        .setup().get();
    // isFinishing staying false shows the screen did not close itself while setting up Port_Amsel.
    assertFalse(location.isFinishing());
    TextView name = (TextView) location.findViewById(R.id.location_name);
    assertNotNull(name);
    assertEquals("Port Amsel", name.getText().toString());
  }
}
