/*
 * Installs the bundled guide before each test and opens Port Amsel's pages by putting the guide,
 * the location and one page-specific extra into the intent. The helpers read a TextView's text, or
 * the HTML last loaded into a WebView through Robolectric's shadow. Where a page links onward, the
 * test checks the intent its click starts. When the next screen's content matters, the test builds
 * that screen from the intent.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The place page, a place's description page and a section page of the bundled guide. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
  @Before
  public void installGuide() throws Exception {
    LocationStoreInstaller.installBundledGuide();
  }

  /**
   * Adds one extra, such as poi or pageid with its id, on top of the guide and location extras.
   */
  private static <T extends Activity> T open(Class<T> screen, String extra, String id) {
    return TestSupport.open(screen, "guide", "world", "location", "Port_Amsel", extra, id);
  }

  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static String webContent(Activity screen, int id) {
    // Reads the data of the page's last loadDataWithBaseURL call, so the content must arrive
    // through that call.
    return shadowOf((WebView) screen.findViewById(id)).getLastLoadDataWithBaseURL().data;
  }

  @Test
  public void aHotelsPageShowsItsNamePropertiesAndBookButton() {
    PlaceActivity page = open(PlaceActivity.class, "poi", "poi_anker");
    assertEquals("Hotel Ankerplatz", text(page, R.id.placeName));
    List<String> values = new ArrayList<String>();
    ViewGroup fields = (ViewGroup) page.findViewById(R.id.place_fields);
    for (int i = 0; i < fields.getChildCount(); i++) {
      TextView value = (TextView) fields.getChildAt(i).findViewById(R.id.place_field_value);
      // Rows without place_field_value are skipped, so only value texts are collected, whatever
      // else the fields container holds.
      if (value != null) {
        values.add(value.getText().toString());
      }
    }
    // The collected values serve as the failure message, so a failure prints what the page showed.
    assertTrue(values.toString(), values.contains("Anchor Square 5, Port Amsel"));
    assertTrue(values.toString(), values.contains("+00 555 0202"));

    View book = page.findViewById(R.id.book_button);
    assertEquals(View.VISIBLE, book.getVisibility());
    assertEquals("Check availability", ((TextView) book).getText().toString());
    // The book button is expected to start an intent whose data is the hotel's link.
    book.performClick();
    assertEquals("http://hotels.example/hotel/100001",
        shadowOf(page).getNextStartedActivity().getDataString());
  }

  @Test
  public void readMoreOpensThePlacesFullDescription() {
    PlaceActivity page = open(PlaceActivity.class, "poi", "poi_lighthouse");
    page.findViewById(R.id.place_read_more).performClick();
    Intent next = shadowOf(page).getNextStartedActivity();
    assertEquals(PlaceDescriptionActivity.class.getName(), next.getComponent().getClassName());

    // Builds the description screen from the intent the click started, the same way the system
    // would.
    Activity description = Robolectric.buildActivity(PlaceDescriptionActivity.class, next)
        .setup().get();
    assertEquals("Harbour Lighthouse", text(description, R.id.placeName));
    assertTrue(webContent(description, R.id.placeContent).contains("112 steps lead up"));
  }

  @Test
  public void aSectionPageShowsItsTitleAndText() {
    // Section pages are addressed by a pageid extra rather than a poi extra.
    SectionActivity section = open(SectionActivity.class, "pageid", "Port_Amsel_Understand");
    assertEquals("Understand", text(section, R.id.placeName));
    assertTrue(webContent(section, R.id.html_content).contains("a working harbour first"));
  }
}
