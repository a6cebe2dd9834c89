/*
 * Checks the account screen's distance unit option end to end. The test finds the row by its
 * label, opens its picker dialog and picks the unit that is not currently set. It then expects the
 * new name on the row, the choice in AccountOptionsData, and a MeasurementUnit user property in
 * UserDatabase holding the server name and flagged for sync.
 */
package com.valvovio.droidguide.world.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.UserDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The account screen's distance unit picker: the choice shows and is stored for the sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AccountActivityTest {
  @Test
  public void pickingADistanceUnitStoresItForSync() throws Exception {
    TestSupport.installWorldGuide();
    AccountActivity screen = TestSupport.open(AccountActivity.class, "guide", "world",
        "location", "Port_Amsel");
    ViewGroup options = (ViewGroup) screen.findViewById(R.id.preferences_group);
    String label = screen.getString(R.string.account_option_measurement_unit);
    ViewGroup unitRow = null;
    // Rows are matched by their shown label, so the lookup follows the string resource rather than
    // the row's position.
    for (int i = 0; i < options.getChildCount(); i++) {
      ViewGroup row = (ViewGroup) options.getChildAt(i);
      if (label.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
        unitRow = row;
      }
    }
    // Choosing whichever unit is not current makes the click a real change, whatever the stored
    // default is.
    MeasurementUnitOption other = AccountOptionsData.getInstance().getMeasurementUnit()
        == MeasurementUnitOption.MILES ? MeasurementUnitOption.KILOMETERS : MeasurementUnitOption.MILES;
    unitRow.performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    ListView list = (ListView) dialog.findViewById(R.id.optionsListView);
    // The list position comes from getNames, so the dialog must list the units in that same order.
    int at = MeasurementUnitOption.getNames().indexOf(other.getName());
    // performItemClick needs a view, so one is made from the adapter for that position, with the
    // index also passed as the id.
    list.performItemClick(list.getAdapter().getView(at, null, list), at, at);

    assertEquals(other.getName(), ((TextView) unitRow.findViewById(R.id.value)).getText().toString());
    assertEquals(other, AccountOptionsData.getInstance().getMeasurementUnit());
    UserProperty stored = UserDatabase.get().getUserProperty("MeasurementUnit");
    // The stored value is the server name, not the display name, since the sync sends it as it is.
    assertEquals(other.getServerName(), stored.getValue());
    assertTrue(stored.doesNeedSync());
  }
}
