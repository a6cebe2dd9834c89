/*
 * Runs the account screen: sign-in bar, sync button and status, profile photo, an upgrade prompt
 * and a list of preference rows. onCreate builds the views through the setup methods and then
 * fills the rows from the shared AccountOptionsData. Each row opens a single-choice dialog, and
 * the choice comes back through a SaveResultInterface callback that writes the option and redraws
 * the labels. While resumed the activity is registered on the bus, so sync, login, logout and
 * profile events redraw parts of the screen, and each resume also starts a sync.
 */
package com.valvovio.droidguide.world.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.Feedback;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.authentication.LoginEvent;
import com.valvovio.droidguide.world.authentication.LogoutEvent;
import com.valvovio.droidguide.world.authentication.ProfileUpdatedEvent;
import com.valvovio.droidguide.world.currency.CurrencyModel;
import com.valvovio.droidguide.world.currency.CurrencyService;
import com.valvovio.droidguide.world.location.UserEvent;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.sync.AuthenticationException;
import com.valvovio.droidguide.world.sync.SynchronizeService;
import com.valvovio.droidguide.world.sync.SynchronizerCompletedEvent;
import com.valvovio.droidguide.world.sync.SynchronizerFailedEvent;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

public class AccountActivity extends GuideTrackedFragmentActivity {
  /**
   * Callback given to showOptionsDialog; it receives the picked entry from the values list (a
   * currency code, never its description) and must store it and refresh the labels itself.
   */
  private interface SaveResultInterface {
    public void saveResult(String selectedValue);
  }

  /**
   * Set in onCreate before any setup method runs; the login bar, the sync status label and the
   * profile photo all read it.
   */
  protected Authenticator authenticator;

  /**
   * Holds what setupLoginBar returns in setupTopButtons; null until onCreate reaches that call.
   */
  protected Authenticator.LoginBar loginBar = null;

  /**
   * Inflates one preference row, labels it from the string resource id, makes the whole row
   * clickable and appends it to the group. Callers look up R.id.value in the returned row to get
   * the TextView that shows the current value.
   */
  private View createOptionBox(int name, View.OnClickListener listener, LinearLayout group) {
    View view = getLayoutInflater().inflate(R.layout.account_setting, null);
    view.setOnClickListener(listener);

    TextView tv = (TextView) view.findViewById(R.id.name);
    tv.setText(getResources().getString(name));

    group.addView(view);
    return view;
  }

  /**
   * @return Generates an intent with guide and location hints.
   */
  public static Intent getAccountIntent(GuideTrackedFragmentActivity activity) {
    // The location id is read directly, so the calling activity must already have a location, or
    // this throws.
    Intent intent = new Intent(activity, AccountActivity.class);
    intent.putExtra("guide", LocationStore.getGuideFromActivity(activity));
    intent.putExtra("location", activity.getLocation().getId());
    return intent;
  }

  private ImageView accountImageView;
  private AccountOptionsData accountOptions;
  private View syncButton = null;
  private View syncProgress = null;
  private View thanksProLabel = null;
  private TextView syncStatusLabel = null;
  private View getValvovioProGroup = null;
  /**
   * These value labels are created in setupPreferencesGroup and written by updateValuesViews. For
   * most rows the dialog reads the current choice back from the label's text.
   */
  private TextView valueMeasurementUnitTextView = null;
  private TextView valueTemperatureScaleTextView = null;
  private TextView valueCurrencyTextView = null;
  private TextView valuePushNotificationsEnabledView = null;
  private TextView valueProfilePrivacyView = null;

  /**
   * The two views found here are toggled as opposites by updateProfileView, depending on whether
   * the account is pro.
   */
  private void setupGetValvovioProGroup() {
    thanksProLabel = findViewById(R.id.thanks_pro);
    getValvovioProGroup = findViewById(R.id.get_pro_group);
    getValvovioProGroup.findViewById(R.id.get_pro).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent goProIntent = GoProActivity.getGoProIntent(AccountActivity.this);
        startActivity(goProIntent);
      }
    });
  }

  private void setupPreferencesGroup() {
    final LinearLayout preferencesGroup = (LinearLayout) findViewById(R.id.preferences_group);
    // The name picked in the dialog is mapped back with getByName; if that returns null an error
    // toast appears and the stored option is left unchanged.
    valueMeasurementUnitTextView = (TextView) createOptionBox(R.string.account_option_measurement_unit, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showOptionsDialog(R.string.account_option_measurement_unit, MeasurementUnitOption.getNames(), null, valueMeasurementUnitTextView, new SaveResultInterface() {

          @Override
          public void saveResult(String selectedValue) {
            MeasurementUnitOption selected = MeasurementUnitOption.getByName(selectedValue);
            if (selected != null) {
              accountOptions.setMeasurementUnit(selected);
              updateValuesViews();
            } else {
              Toast.makeText(AccountActivity.this, R.string.valueError, Toast.LENGTH_SHORT).show();
            }
          }
        });
      }
    }, preferencesGroup)
        .findViewById(R.id.value);

    valueTemperatureScaleTextView = (TextView) createOptionBox(R.string.account_option_temperature_scale, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showOptionsDialog(R.string.account_option_temperature_scale, TemperatureScaleOptions.getNames(), null, valueTemperatureScaleTextView, new SaveResultInterface() {
          @Override
          public void saveResult(String selectedValue) {
            TemperatureScaleOptions selected = TemperatureScaleOptions.getByName(selectedValue);
            if (selected != null) {
              accountOptions.setTemperatureScale(selected);
              updateValuesViews();
            } else {
              Toast.makeText(AccountActivity.this, R.string.valueError, Toast.LENGTH_SHORT).show();
            }
          }
        });
      }
    }, preferencesGroup)
        .findViewById(R.id.value);

    // Unlike the other rows, the list holds currency codes with the names as descriptions, and the
    // current choice comes from the stored currency rather than the label. If
    // getCurrenciesWithName returns null, a tap does nothing.
    valueCurrencyTextView = (TextView) createOptionBox(R.string.account_option_currency, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        List<CurrencyModel> shownCurrencies = CurrencyService.get()
            .getCurrenciesWithName();
        if (shownCurrencies != null) {
          List<String> codes = Lists.newArrayList();
          List<String> names = Lists.newArrayList();
          for (CurrencyModel currency : shownCurrencies) {
            codes.add(currency.getCode());
            names.add(currency.getName());
          }
          showOptionsDialog(R.string.account_option_currency, codes, names, accountOptions.getCurrency()
              .getCurrencyCode(), new SaveResultInterface() {
            @Override
            public void saveResult(String selectedValue) {
              accountOptions.setCurrency(selectedValue);
              updateValuesViews();
            }
          });
        }
      }
    }, preferencesGroup)
        .findViewById(R.id.value);

    // Both strings are captured once. saveResult treats every pick other than enabledValue as
    // disabled. updateValuesViews writes the same two resources into the label, so its text
    // matches a list entry and the dialog can mark it.
    final String enabledValue = getString(R.string.enabled);
    final String disabledValue = getString(R.string.disabled);
    valuePushNotificationsEnabledView = (TextView) createOptionBox(R.string.account_option_push_notifications, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showOptionsDialog(R.string.account_option_push_notifications, Lists.newArrayList(enabledValue, disabledValue), null, valuePushNotificationsEnabledView, new SaveResultInterface() {
          @Override
          public void saveResult(String selectedValue) {
            accountOptions.setPushNotificationsEnabled(enabledValue.equals(selectedValue));
            updateValuesViews();
          }
        });
      }
    }, preferencesGroup)
        .findViewById(R.id.value);

    valueProfilePrivacyView = (TextView) createOptionBox(R.string.account_option_profile_privacy, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showOptionsDialog(R.string.account_option_profile_privacy, ProfilePrivacyOption.getNames(), null, valueProfilePrivacyView, new SaveResultInterface() {
          @Override
          public void saveResult(String selectedValue) {
            ProfilePrivacyOption selected = ProfilePrivacyOption.getByName(selectedValue);
            if (selected != null) {
              accountOptions.setProfilePrivacy(selected);
              updateValuesViews();
            } else {
              Toast.makeText(AccountActivity.this, R.string.valueError, Toast.LENGTH_SHORT).show();
            }
          }
        });
      }
    }, preferencesGroup)
        .findViewById(R.id.value);
  }

  private void setupTopButtons() {
    syncButton = findViewById(R.id.btnSyncAccount);
    syncButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The spinner is shown before the sync starts. handleFailedSync uses the spinner being
        // visible to decide that the sync was started here and that a dialog is warranted.
        if (SynchronizeService.checkSyncingIsPossible(AccountActivity.this)) {
          updateSyncUi(true);
          SynchronizeService.go();
        }
      }
    });
    syncProgress = findViewById(R.id.syncing_progress);

    syncStatusLabel = (TextView) AccountActivity.this.findViewById(R.id.labelSyncStatusAccount);
    // Needs authenticator, which onCreate sets before calling this method.
    updateLastSyncStatusLabel(null);

    final TextView loginName = (TextView) findViewById(R.id.labelUserNameAccount);
    final Button loginButton = (Button) findViewById(R.id.btnSignInAccount);
    final Button logoutButton = (Button) findViewById(R.id.btnSignOutAccount);
    final View logoutProgress = findViewById(R.id.logoutProgressAccount);
    loginBar = authenticator.setupLoginBar(loginButton, logoutButton, logoutProgress, loginName, R.string.sign_in_label, R.string.sign_in, R.string.sign_out, this);

    accountImageView = (ImageView) findViewById(R.id.userIcon);

  }

  /**
   * Uses the label's current text as the selected value, so a marker appears only when that text
   * equals one of the values exactly.
   */
  private void showOptionsDialog(int title, List<String> values, List<String> descriptions, TextView selectedValueView, SaveResultInterface saveResultInterface) {
    CharSequence currentValue = selectedValueView.getText();
    String currentValueString;
    if (currentValue == null) {
      currentValueString = "";
    } else {
      currentValueString = currentValue.toString();
    }
    showOptionsDialog(title, values, descriptions, currentValueString, saveResultInterface);
  }

  private void showOptionsDialog(int title, 
      final List<String> values, 
      final List<String> descriptions,
      final String selectedValue,
      final SaveResultInterface saveResultInterface) {

    // getView reads descriptions by the same position as values, so the two lists must be
    // parallel.
    assert (descriptions == null || descriptions.size() == values.size());

    // indexOf gives -1 when the current value is not in the list, and then no row shows the
    // marker. For example, values [A, B] with current value B gives position 1.
    final int selectedPosition = values.indexOf(selectedValue);
    final Dialog dialog = new Dialog(this);
    dialog.setCancelable(true);
    // super.getView puts the value string into R.id.option_name. Both the marker and the
    // description get their visibility set on every call, so recycled row views never keep a stale
    // state. A null or empty description is hidden with GONE so that row collapses.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialog.getContext(), R.layout.setting_item, R.id.option_name, values) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        boolean isSelected = (position == selectedPosition);

        ImageView isSelectedView = (ImageView) view.findViewById(R.id.selected_marker);
        isSelectedView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

        TextView descriptionTextView = (TextView) view.findViewById(R.id.option_description);
        String description = (descriptions == null) ? null : descriptions.get(position);
        descriptionTextView.setVisibility(Strings.isNullOrEmpty(description) ? View.GONE : View.VISIBLE);
        descriptionTextView.setText(description);
        return view;
      }
    };

    View optionsView = dialog.getLayoutInflater().inflate(R.layout.setting_dialog, null, false);

    dialog.setTitle(title);

    ListView optionsListView = (ListView) optionsView.findViewById(R.id.optionsListView);
    optionsListView.setAdapter(adapter);
    // A tap passes the value at that position to the callback and then closes the dialog. Because
    // the dialog is cancelable, closing it with Back saves nothing.
    optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String selected = values.get(position);
        saveResultInterface.saveResult(selected);
        dialog.dismiss();
      }

    });
    dialog.setContentView(optionsView);
    dialog.show();
  }

  /**
   * Reloads the photo and shows either the upgrade prompt or the thank-you label, never both.
   */
  private void updateProfileView() {
    updateProfilePhotoView();
    boolean isPro = accountOptions.isPro();
    getValvovioProGroup.setVisibility(isPro ? View.GONE : View.VISIBLE);
    thanksProLabel.setVisibility(isPro ? View.VISIBLE : View.GONE);
  }

  /**
   * Swaps the sync button and the progress indicator, so exactly one of them is visible.
   */
  private void updateSyncUi(boolean isSpinning) {
    syncButton.setVisibility(isSpinning ? View.GONE : View.VISIBLE);
    syncProgress.setVisibility(isSpinning ? View.VISIBLE : View.GONE);
  }

  /**
   * Redraws every value label from the stored options, for example after a sync has changed them.
   * This needs setupPreferencesGroup to have run first.
   */
  private void updateValuesViews() {
    valueCurrencyTextView.setText(accountOptions.getCurrency().getCurrencyCode());
    valueTemperatureScaleTextView.setText(accountOptions.getTemperatureScale().getName());
    valueMeasurementUnitTextView.setText(accountOptions.getMeasurementUnit().getName());
    if (valuePushNotificationsEnabledView != null) {
      valuePushNotificationsEnabledView.setText(getString(accountOptions.arePushNotificationsEnabled() ? R.string.enabled : R.string.disabled));
    }
    valueProfilePrivacyView.setText(accountOptions.getProfilePrivacy().getName());
  }

  @Subscribe
  public void handleFailedSync(SynchronizerFailedEvent event) {
    // The spinner state is read before updateSyncUi(false) hides it. A sync started by onResume
    // never shows the spinner, so its failure only changes the status label.
    boolean wasSpinning = syncProgress.getVisibility() == View.VISIBLE;
    updateSyncUi(false);

    Throwable throwable = event.getException();
    boolean authenticationError = throwable instanceof AuthenticationException;

    updateLastSyncStatusLabel(authenticationError ? getString(R.string.sync_status_authentication_error) : getString(R.string.sync_status_failed));

    if (wasSpinning) {
      // An authentication failure gets a fixed message and an Authenticate button. Any other
      // failure gets a message that includes details of the throwable and a feedback button, and
      // that button sends the same text.
      final String dialogMessage = authenticationError
          ? getString(R.string.sync_authentication_error)
          : getString(R.string.sync_failed_dialog_message, Feedback.getInfoAboutThrowable(throwable));

      AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setTitle(R.string.sync_failed_dialog_title)
          .setMessage(dialogMessage)
          .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });

      if (authenticationError) {
        builder.setPositiveButton(R.string.authenticate, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            authenticator.askUserToAuthenticate(AccountActivity.this);
          }
        });
      } else {
        builder.setPositiveButton(R.string.send_feedback_label, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            Feedback.giveFeedback(AccountActivity.this, dialogMessage);
          }
        });
      }
      builder.create().show();
    }
  }

  @Subscribe
  public void hideSyncInProgressDialog(SynchronizerCompletedEvent event) {
    // Skips the view updates once the activity is finishing. A null status lets the label fall
    // back to the last sync date.
    if (!isFinishing()) {
      updateSyncUi(false);
      updateValuesViews();
      updateLastSyncStatusLabel(null);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      // The register and sign-in request codes are logged as successful registration and
      // Valvovio sign-in. Other codes and non-OK results are ignored.
      if (requestCode == Authenticator.REQUEST_REGISTER) {
        UserEvent.addUserEvent("UserAuth", "registerSuccess", (String) null, null);
      }
      if (requestCode == Authenticator.REQUEST_SIGN_IN) {
        UserEvent.addUserEvent("UserAuth", "signinValvovioSuccess", (String) null, null);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The order matters here: authenticator and accountOptions must be set before the setup
    // methods, because setupTopButtons updates the sync label and updateValuesViews reads the rows
    // that setupPreferencesGroup creates. The profile views are first drawn in onResume.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.account);
    setLocationStore();
    setLocationIfAvailable();

    MenuUtil.prepareListNavigationMode(this, getLocation(), null);
    getSupportActionBar().setIcon(R.drawable.mylocation);

    authenticator = Authenticator.get();
    accountOptions = AccountOptionsData.getInstance();

    setupTopButtons();
    setupGetValvovioProGroup();
    setupPreferencesGroup();

    updateValuesViews();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addCommonMenuItems(this, menu);
    return true;
  }

  @Subscribe
  public void onLoginDone(LoginEvent event) {
    updateProfileView();
  }

  @Subscribe
  public void onLogoutDone(LogoutEvent event) {
    updateProfilePhotoView();
    updateLastSyncStatusLabel(null);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Unregistering here pairs with the registration in onResume, so bus events reach this screen
    // only while it is in the foreground.
    TheBus.get().unregister(this);
  }

  @Subscribe
  public void onProfileUpdated(ProfileUpdatedEvent event) {
    updateProfileView();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Events posted while the screen was paused were missed, so the profile is redrawn here. A
    // sync is then started without the spinner, and the button is shown in case a paused manual
    // sync left the spinner visible.
    TheBus.get().register(this);

    updateProfileView();

    SynchronizeService.go();
    updateSyncUi(false);
  }

  /**
   * The order decides the text: a signed-out user always sees the never-synced text, even if a
   * message is passed. Otherwise a non-empty message wins, then the last successful sync time
   * (medium date, short time), then the never-synced text.
   */
  public void updateLastSyncStatusLabel(String maybeSyncStatusMessage) {
    String syncStatusMessage;

    if (!authenticator.isAuthenticated()) {
      syncStatusMessage = getString(R.string.have_not_sync);
    } else if (!Strings.isNullOrEmpty(maybeSyncStatusMessage)) {
      syncStatusMessage = maybeSyncStatusMessage;
    } else {
      Date lastSuccessfulSync = SynchronizeService.getLastSyncDate();
      if (lastSuccessfulSync != null) {
        syncStatusMessage = getString(R.string.last_sync, FastDateFormat.getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.SHORT).format(lastSuccessfulSync));
      } else {
        syncStatusMessage = getString(R.string.have_not_sync);
      }
    }
    syncStatusLabel.setText(syncStatusMessage);
  }

  /**
   * The default image stays unless a stored photo loads. For Facebook users a download is
   * requested when the user id is empty or no photo is stored. Valvovio users only use a stored
   * photo.
   */
  public void updateProfilePhotoView() {
    boolean showDefault = true;
    if (authenticator.isAuthenticated()) {
      if (authenticator.isAuthenticatedFacebook()) {
        if (Strings.isNullOrEmpty(authenticator.getUserId())) {
          accountOptions.downloadProfilePhotoInBackground();
        } else {
          // loadProfilePhoto reports whether a stored photo loaded; if it did not, a download is
          // requested and the default image is shown for now.
          showDefault = !AccountOptionsData.loadProfilePhoto(accountImageView);
          if (showDefault) {
            accountOptions.downloadProfilePhotoInBackground();
          }
        }
      } else if (authenticator.isAuthenticatedValvovio()) {
        showDefault = !AccountOptionsData.loadProfilePhoto(accountImageView);
      }
    }

    if (showDefault) {
      accountImageView.setImageResource(R.drawable.profile);
    }
  }

}
