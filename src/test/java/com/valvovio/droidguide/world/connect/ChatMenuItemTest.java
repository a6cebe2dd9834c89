package com.valvovio.droidguide.world.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.PlaceActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/** The chat is one of the menu items every screen has. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ChatMenuItemTest {
  @Test
  public void theChatItemOpensTheConversation() throws Exception {
    LocationStoreInstaller.installBundledGuide();
    PlaceActivity page =
        TestSupport.open(PlaceActivity.class, "guide", "world", "location", "Port_Amsel");
    RoboMenu menu = new RoboMenu(page);
    page.onCreateOptionsMenu(menu);
    MenuItem chat = menu.findItem(R.id.menu_util_chat);
    assertNotNull(chat);

    page.onOptionsItemSelected(chat);
    assertEquals(ConversationActivity.class.getName(),
        shadowOf(page).getNextStartedActivity().getComponent().getClassName());
  }
}
