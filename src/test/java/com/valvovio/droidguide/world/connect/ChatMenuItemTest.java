/*
 * Robolectric test that the place screen's chat menu item starts the conversation screen. The
 * bundled guide is installed first so that Port_Amsel can be opened.
 */
package com.valvovio.droidguide.world.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.PlaceActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The chat is one of the menu items every screen has. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ChatMenuItemTest {
  @Test
  public void theChatItemOpensTheConversation() throws Exception {
    LocationStoreInstaller.installBundledGuide();
    PlaceActivity page =
        TestSupport.open(PlaceActivity.class, "guide", "world", "location", "Port_Amsel");
    // clickMenuItem returns whether the screen handled the item. This checks that the item exists
    // and acts before the started intent is read.
    assertTrue(shadowOf(page).clickMenuItem(R.id.menu_util_chat));
    assertEquals(ConversationActivity.class.getName(),
        shadowOf(page).getNextStartedActivity().getComponent().getClassName());
  }
}
