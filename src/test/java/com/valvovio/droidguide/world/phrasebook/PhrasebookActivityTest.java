/*
 * Tests PhrasebookActivity on the bundled Dutch phrasebook: the category list, the phrases of a
 * category, and the large dialog for one phrase. The shown helper runs pending fragment
 * transactions before it looks up the container, so after a click it returns the fragment that the
 * click put there.
 */
package com.valvovio.droidguide.world.phrasebook;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PhrasebookActivityTest {
  private static ListFragment shown(PhrasebookActivity activity) {
    // Executing pending transactions first makes the fragment a click has just queued the one
    // found in the container.
    activity.getSupportFragmentManager().executePendingTransactions();
    return (ListFragment) activity.getSupportFragmentManager()
        .findFragmentById(R.id.list_or_detail_container);
  }

  @Test
  public void aCategoryOpensItsPhrasesAndAPhraseShowsLarge() throws Exception {
    LocationStoreInstaller.installBundledGuide();
    PhrasebookActivity activity = TestSupport.open(PhrasebookActivity.class, "guide", "world",
        "location", "Port_Amsel", "languageId", "phrasebook/Dutch",
        "phrasebookName", "Dutch Phrasebook");

    ListView categories = shown(activity).getListView();
    PhraseCategory basics = (PhraseCategory) categories.getItemAtPosition(0);
    assertEquals("Basics", basics.toString());
    // Clicking position 0, Basics, puts that category's phrase list into the same container.
    categories.performItemClick(null, 0, 0);

    ListView phrases = shown(activity).getListView();
    Phrase hello = (Phrase) phrases.getAdapter().getItem(0);
    assertEquals("Hello", hello.getEnglishPhrase());
    // Rows show the translation followed by its pronunciation in parentheses; the large dialog
    // shows the translation alone.
    View row = phrases.getAdapter().getView(0, null, phrases);
    assertEquals("Hallo (HAH-loh)",
        ((TextView) row.findViewById(R.id.translation)).getText().toString());

    phrases.performItemClick(null, 0, 0);
    TextView big = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.translation);
    assertEquals("Hallo", big.getText().toString());
  }
}
