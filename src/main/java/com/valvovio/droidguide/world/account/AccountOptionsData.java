/*
 * Keeps the signed-in user's account options in one shared in-memory object. reload fills each
 * option from a non-empty user property in UserDatabase, or else from the "Account_Options" shared
 * preferences. Most setters write straight back to UserDatabase; the invitation code and the
 * per-location suggestion JSON are written to preferences only by saveAllData. During sync it
 * sends the user id and a timestamp and takes in the incoming name, email and picture URL. If the
 * profile photo file is missing, that step starts a background download into a private app file,
 * which loadProfilePhoto later decodes; a successful download posts a ProfileUpdatedEvent.
 */
package com.valvovio.droidguide.world.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import android.os.AsyncTask;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.authentication.ProfileUpdatedEvent;
import com.valvovio.droidguide.world.booking.Booking;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.NameWithLocation;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.sync.Synchronizable;
import com.valvovio.droidguide.world.sync.SynchronizeService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public class AccountOptionsData implements Synchronizable {
  private static final String PROFILE_PICTURE_NAME = "profile_facebook_picture";

  private static final String BOOKINGS_USER_PROPERTY = "Bookings";
  private static final String CURRENCY_USER_PROPERTY = "Currency";
  private static final String FALLBACK_CURRENCY = "USD";
  private static final String LIKED_POI_IDS_USER_PROPERTY = "LikedPoiIds";
  private static final String MAIN_PERSONA_USER_PROPERTY = "PrimaryPersonaTypeKey";
  private static final String MEASUREMENT_UNIT_USER_PROPERTY = "MeasurementUnit";
  private static final String OPTIONS_CURRENCY = "CURRENCY";
  private static final String OPTIONS_INVITATION_CODE = "INVITATION_CODE";
  private static final String OPTIONS_MEASURE_UNIT = "MEASURE_UNIT";

  private static final String OPTIONS_PREFS_NAME = "Account_Options";
  private static final String OPTIONS_SERVER_PUSHED_SUGGESTIONS_PREFIX = "SERVER_PUSHED_SUGGESTIONS_";
  private static final String OPTIONS_SERVER_PUSHED_SUGGESTIONS_SET = "SERVER_PUSHED_SUGGESTIONS_LOCATION_IDS";
  private static final String OPTIONS_TEMPERATURE = "TEMPERATURE";
  private static final String OPTIONS_TRAVEL_LOG_POLICY = "TRAVEL_LOG_POLICY";
  private static final String PROFILE_PRIVACY_USER_PROPERTY = "TravelLogPrivacy";
  private static final String PUSH_NOTIFICATIONS_ENABLED_USER_PROPERTY = "PushNotificationsEnabled";
  private static final String SECONDARY_PERSONA_USER_PROPERTY = "SecondaryPersonaTypeKey";
  private static final String TEMPERATURE_SCALE_USER_PROPERTY = "TemperatureScale";
  private static final String USER_IS_NEW_VALVOVIO_PRO_USER_PROPERTY = "UserIsNewValvovioPro";
  private static final String USER_IS_VALVOVIO_PRO_USER_PROPERTY = "UserIsValvovioPro";

  /**
   * Created on the first getInstance call; because the constructor calls reload, that first call
   * reads UserDatabase and preferences.
   */
  private static AccountOptionsData instance = null;

  /**
   * Synchronized so that two threads arriving first at the same time cannot each build a separate
   * instance with its own state.
   */
  public static synchronized AccountOptionsData getInstance() {
    if (instance == null) {
      instance = new AccountOptionsData();
    }
    return instance;
  }

  /**
   * Returns false without touching the view when the photo file is absent. Otherwise it passes
   * ImageLoader a callback keyed by the user id and returns true once the load is requested; if
   * the file is gone when the callback runs, the error is logged and the bitmap is null.
   */
  public static boolean loadProfilePhoto(ImageView imageView) {
    if (!profilePhotoDownloaded()) {
      return false;
    }
    String userId = Authenticator.get().getUserId();
    new ImageLoader().loadFullImage(imageView, imageView.getScaleType(), userId, new ImageLoader.BitmapLoadOperation() {
      @Override public Bitmap getBitmap() {
        Bitmap result = null;
        try {
          FileInputStream fileInputStream = App.get().openFileInput(PROFILE_PICTURE_NAME);
          // The decoded image is bounded by ImageUtils' thumbnail maximum width and height.
          result = ImageUtils.loadImageAndLogErrors(fileInputStream, ImageUtils.getThumbnailMaxWidthHeight());
        } catch (FileNotFoundException e) {
          Log.e("Valvovio", "Failed to load FB User image: ", e);
        }
        return result;
      }
    });
    return true;
  }

  /**
   * Tests only that a file with this name exists in the app's private file list;
   * DownloadProfilePhotoTask deletes the file on a failed download so that it does not count here.
   */
  private static boolean profilePhotoDownloaded() {
    return Arrays.asList(App.get().fileList()).contains(PROFILE_PICTURE_NAME);
  }

  public static void removeProfilePhoto() {
    Log.i("Valvovio", "Removing profile photo");
    App.get().deleteFile(PROFILE_PICTURE_NAME);
  }

  /**
   * Stored as a currency code string; getCurrency turns it into a Currency and falls back to USD
   * when the code is not recognised.
   */
  private String currency; // User's preferred currency.
  private MeasurementUnitOption measurementUnit;
  private String userInvitationCode;
  private String userImageUrl = null;
  private TemperatureScaleOptions temperatureScale; // Celsius or Fahrenheit.
  private ProfilePrivacyOption profilePrivacy;
  /**
   * Keyed by location id. saveAllData persists it as a comma-joined id list plus one preference
   * per id, and reload rebuilds it from those.
   */
  private Map<String, String> serverPushedSuggestionsJson;
  private boolean pro, newPro;
  /**
   * Location ids taken from "iap:" user properties; hasProFor matches a queried id or any of its
   * parents against this list.
   */
  private List<String> pros = Lists.newArrayList();
  private List<Booking> bookings; // can be null
  private List<String> likedPoiIds;
  /**
   * Non-null while a download is pending; onPostExecute and onCancelled reset it, so
   * downloadProfilePhotoInBackground runs at most one download at a time.
   */
  private DownloadProfilePhotoTask downloadProfilePhotoTask = null;
  private boolean pushNotificationsEnabled;

  private AccountOptionsData() {
    reload();
  }

  /**
   * Keeps, in the given order, only the properties whose partial-pro location id is non-null.
   */
  private List<String> extractLocationIdsFromPartialPros(List<UserProperty> userProperties) {
    List<String> result = Lists.newArrayList();
    for (UserProperty userProperty : userProperties) {
      String partialProLocationId = userProperty.getPartialProLocationId();
      if (partialProLocationId != null) {
        result.add(partialProLocationId);
      }
    }
    return result;
  }

  private SharedPreferences getAccountPreferences() {
    return App.get().getSharedPreferences(OPTIONS_PREFS_NAME, Context.MODE_PRIVATE);
  }

  private String getUserImageUrl() {
    return userImageUrl;
  }

  public boolean arePushNotificationsEnabled() {
    return pushNotificationsEnabled;
  }

  /**
   * Does nothing when a download is already pending or no picture URL has been received yet;
   * synchronized so the null check and the assignment cannot interleave across threads.
   */
  public synchronized void downloadProfilePhotoInBackground() {
    if (downloadProfilePhotoTask == null) {
      String url = getUserImageUrl();
      if (url != null) {
        downloadProfilePhotoTask = new DownloadProfilePhotoTask();
        downloadProfilePhotoTask.execute(url);
      }
    }
  }

  @Nullable public List<Booking> getBookings() {
    return bookings;
  }

  /**
   * Keeps a booking if it is in the location itself or in any of the location's sub-locations from
   * the store. The break stops a booking from being added twice when several sub-locations match.
   * Returns null, not an empty list, when no bookings property was loaded.
   */
  @Nullable public List<Booking> getBookings(LocationSnippet location, LocationStore locationStore) {
    List<Booking> result;
    if (bookings == null) {
      result = null;
    } else {
      List<LocationSnippet> subLocations = locationStore.getSubLocations(location);
      result = Lists.newArrayList();
      for (Booking booking : bookings) {
        if (booking.inLocation(location)) {
          result.add(booking);
        } else {
          for (LocationSnippet subLocation : subLocations) {
            if (booking.inLocation(subLocation)) {
              result.add(booking);
              break;
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns null when no bookings were loaded, and otherwise a new list that may be empty.
   */
  @Nullable public List<Booking> getBookings(Place poi) {
    List<Booking> result;
    if (bookings == null) {
      result = null;
    } else {
      result = Lists.newArrayList();
      for (Booking booking : bookings) {
        if (booking.isFor(poi)) {
          result.add(booking);
        }
      }
    }
    return result;
  }

  /**
   * Any code that Currency rejects with IllegalArgumentException, such as a malformed stored
   * value, yields USD.
   */
  public Currency getCurrency() {
    try {
      return Currency.getInstance(currency);
    } catch (IllegalArgumentException e) {
      return Currency.getInstance(FALLBACK_CURRENCY);
    }
  }

  /**
   * When no user is authenticated, "id" is still present and maps to null; "updated_at" is always
   * the current time.
   */
  @Override public Map getJsonSyncData() {
    Map result = Maps.newHashMap();
    Authenticator authenticator = Authenticator.get();
    String userId = authenticator.isAuthenticated() ? authenticator.getUserId() : null;
    result.put("id", userId);
    SynchronizeService.addTimeToMap(result, "updated_at", Calendar.getInstance().getTime());
    return result;
  }

  public MeasurementUnitOption getMeasurementUnit() {
    return measurementUnit;
  }

  public ProfilePrivacyOption getProfilePrivacy() {
    return profilePrivacy;
  }

  /**
   * Null when no JSON is held for this location id.
   */
  public String getServerPushedSuggestionsJson(LocationSnippet location) {
    return serverPushedSuggestionsJson.get(location.getId());
  }

  public TemperatureScaleOptions getTemperatureScale() {
    return temperatureScale;
  }

  public String getUserInvitationCode() {
    return userInvitationCode;
  }

  /**
   * True only for a pro user who is not flagged new-pro; for example, setPro(true, true) stores
   * pro=true and newPro=false, so this returns true.
   */
  public boolean hasFodors() {
    return pro && !newPro;
  }

  /**
   * Full pro covers every id. Otherwise the id itself, or any parent id from the bundled store's
   * slim location, must be in the partial-pro list. For example, a place whose parent city id was
   * bought returns true.
   */
  public boolean hasProFor(String poiOrLocationId) {
    if (isPro()) {
      return true;
    } else {
      if (pros.contains(poiOrLocationId)) {
        return true;
      }
      LocationStore locationStore = LocationStore.getBundledStore();

      for (String parentId : locationStore.getSlimLocation(poiOrLocationId).getParentsIds()) {
        if (pros.contains(parentId)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * A null liked list, meaning no property is stored, counts as nothing liked.
   */
  public boolean isLiked(NameWithLocation item) {
    return likedPoiIds != null && likedPoiIds.contains(item.getId());
  }

  public boolean isNewPro() {
    return newPro;
  }

  public boolean isPro() {
    return pro;
  }

  /**
   * Each option prefers a non-empty user property and otherwise reads the preference under its
   * local key, with -1 passed when the preference is absent. Currency goes property, then
   * preference, then the default locale's currency, then USD when the locale has no currency.
   */
  public void reload() {
    UserDatabase database = UserDatabase.get();
    SharedPreferences accountPreferences = getAccountPreferences();
    UserProperty currencyProperty = database.getUserProperty(CURRENCY_USER_PROPERTY);
    if (currencyProperty != null && !currencyProperty.isEmpty()) {
      currency = currencyProperty.getValue();
    } else {
      String localeCurrency = FALLBACK_CURRENCY;
      try {
        localeCurrency = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
      } catch (IllegalArgumentException e) {
        // Keep the fallback currency.
      }
      currency = accountPreferences.getString(OPTIONS_CURRENCY, localeCurrency);
    }
    UserProperty measurementUnitProperty = database.getUserProperty(MEASUREMENT_UNIT_USER_PROPERTY);
    if (measurementUnitProperty != null && !measurementUnitProperty.isEmpty()) {
      measurementUnit = MeasurementUnitOption.getByServerName(measurementUnitProperty.getValue());
    } else {
      measurementUnit = MeasurementUnitOption.getById(accountPreferences.getInt(OPTIONS_MEASURE_UNIT, -1));
    }
    UserProperty temperatureScaleProperty = database.getUserProperty(TEMPERATURE_SCALE_USER_PROPERTY);
    if (temperatureScaleProperty != null && !temperatureScaleProperty.isEmpty()) {
      temperatureScale = TemperatureScaleOptions.getByServerName(temperatureScaleProperty.getValue());
    } else {
      temperatureScale = TemperatureScaleOptions.getById(accountPreferences.getInt(OPTIONS_TEMPERATURE, -1));
    }
    UserProperty profilePrivacyProperty = database.getUserProperty(PROFILE_PRIVACY_USER_PROPERTY);
    if (profilePrivacyProperty != null && !profilePrivacyProperty.isEmpty()) {
      profilePrivacy = ProfilePrivacyOption.getByServerName(profilePrivacyProperty.getValue());
    } else {
      profilePrivacy = ProfilePrivacyOption.getById(accountPreferences.getInt(OPTIONS_TRAVEL_LOG_POLICY, -1));
    }
    userInvitationCode = accountPreferences.getString(OPTIONS_INVITATION_CODE, null);
    UserProperty isProProperty = database.getUserProperty(USER_IS_VALVOVIO_PRO_USER_PROPERTY);
    // A missing property means not pro; the same holds for newPro below.
    pro = isProProperty != null && isProProperty.toBoolean();
    UserProperty isNewProProperty = database.getUserProperty(USER_IS_NEW_VALVOVIO_PRO_USER_PROPERTY);
    newPro = isNewProProperty != null && isNewProProperty.toBoolean();
    List<UserProperty> partialPros = database.getUserProperties("iap:");
    pros = extractLocationIdsFromPartialPros(partialPros);
    // Rebuilt on every reload, so entries added with setServerPushedSuggestionsJson but not yet
    // saved by saveAllData are dropped.
    serverPushedSuggestionsJson = Maps.newHashMap();
    String suggestions = accountPreferences.getString(OPTIONS_SERVER_PUSHED_SUGGESTIONS_SET, null);
    if (!Strings.isNullOrEmpty(suggestions)) {
      for (String locationId : suggestions.split(",")) {
        // Ids whose per-id preference is missing or empty are skipped, so the map holds only
        // non-empty JSON.
        String json = accountPreferences.getString(OPTIONS_SERVER_PUSHED_SUGGESTIONS_PREFIX + locationId, null);
        if (!Strings.isNullOrEmpty(json)) {
          serverPushedSuggestionsJson.put(locationId, json);
        }
      }
    }
    UserProperty pushNotificationsEnabledProperty = database.getUserProperty(PUSH_NOTIFICATIONS_ENABLED_USER_PROPERTY);
    // Push notifications default to enabled when no property is stored.
    pushNotificationsEnabled = pushNotificationsEnabledProperty == null || pushNotificationsEnabledProperty.toBoolean();
    UserProperty bookingsProperty = database.getUserProperty(BOOKINGS_USER_PROPERTY);
    // Null, rather than empty, when no bookings property exists; the getBookings overloads pass
    // that null through.
    bookings = bookingsProperty == null ? null : bookingsProperty.toBookings();
    UserProperty likedPoiIdsProperty = database.getUserProperty(LIKED_POI_IDS_USER_PROPERTY);
    likedPoiIds = likedPoiIdsProperty == null ? null : likedPoiIdsProperty.toStringListFromJson();
  }

  /**
   * Removes the entry from memory only. After the next saveAllData the id is left out of the
   * stored id list, so reload no longer reads its per-id preference.
   */
  public String removeServerPushedSuggestionsJson(LocationSnippet location) {
    return serverPushedSuggestionsJson.remove(location.getId());
  }

  /**
   * Persists only the invitation code and the suggestion JSON, because the other options are
   * written to UserDatabase by their setters. commit writes synchronously.
   */
  public void saveAllData() {
    SharedPreferences accountPreferences = getAccountPreferences();
    if (accountPreferences != null) {
      SharedPreferences.Editor editor = accountPreferences.edit();
      editor.putString(OPTIONS_INVITATION_CODE, userInvitationCode);
      // For example, ids "12" and "34" are stored as "12,34", which reload splits back into the
      // same two ids.
      String suggestions = Joiner.on(',').join(serverPushedSuggestionsJson.keySet());
      editor.putString(OPTIONS_SERVER_PUSHED_SUGGESTIONS_SET, suggestions);
      for (Map.Entry<String, String> entry : serverPushedSuggestionsJson.entrySet()) {
        editor.putString(OPTIONS_SERVER_PUSHED_SUGGESTIONS_PREFIX + entry.getKey(), entry.getValue());
      }

      editor.commit();
    }
  }

  public void setCurrency(String currency) {
    this.currency = currency;
    UserDatabase.get().setUserProperty(CURRENCY_USER_PROPERTY, currency);
  }

  public void setMeasurementUnit(MeasurementUnitOption option) {
    measurementUnit = option;
    // The server name is stored in the database; reload maps it back with getByServerName.
    UserDatabase.get().setUserProperty(MEASUREMENT_UNIT_USER_PROPERTY, measurementUnit.getServerName());
  }

  /**
   * Changes memory only; the next reload restores the stored flag.
   */
  public void setNewProTemporary(boolean isNewPro) {
    this.newPro = isNewPro;
  }

  public void setPro(boolean isPro) {
    setPro(isPro, false);
  }

  /**
   * newPro is set only when pro is true and hasFodors is false. setPro(true, false) gives
   * newPro=true, so hasFodors() returns false; setPro(false, anything) clears both flags. Both
   * flags are stored as 1 or 0.
   */
  public void setPro(boolean isPro, boolean hasFodors) {
    pro = isPro;
    newPro = isPro && !hasFodors;
    Log.d("Valvovio", "Setting pro: " + pro + " newPro: " + newPro);
    UserDatabase.get().setUserProperty(USER_IS_VALVOVIO_PRO_USER_PROPERTY, isPro ? 1 : 0);
    UserDatabase.get().setUserProperty(USER_IS_NEW_VALVOVIO_PRO_USER_PROPERTY, newPro ? 1 : 0);
  }

  /**
   * Changes memory only; the next reload restores the stored flag.
   */
  public void setProTemporary(boolean isPro) {
    pro = isPro;
  }

  public void setProfilePrivacy(ProfilePrivacyOption profilePrivacy) {
    this.profilePrivacy = profilePrivacy;
    UserDatabase.get().setUserProperty(PROFILE_PRIVACY_USER_PROPERTY, profilePrivacy.getServerName());
  }

  public void setPushNotificationsEnabled(boolean enabled) {
    pushNotificationsEnabled = enabled;
    UserDatabase.get().setUserProperty(PUSH_NOTIFICATIONS_ENABLED_USER_PROPERTY, pushNotificationsEnabled);
  }

  public void setServerPushedSuggestionsJson(String locId, String json) {
    serverPushedSuggestionsJson.put(locId, json);
  }

  public void setTemperatureScale(TemperatureScaleOptions temperatureScale) {
    this.temperatureScale = temperatureScale;
    UserDatabase.get().setUserProperty(TEMPERATURE_SCALE_USER_PROPERTY, this.temperatureScale.getServerName());
  }

  /**
   * Kept in memory only; the next downloadProfilePhotoInBackground call uses it.
   */
  public void setUserImageUrl(String url) {
    userImageUrl = url;
  }

  public void setUserInvitationCode(String userInvitationCode) {
    // Held in memory until saveAllData writes it to preferences.
    this.userInvitationCode = userInvitationCode;
  }

  /**
   * A non-empty picture URL replaces the stored one. Whenever the photo file is missing, a
   * download is attempted, which does nothing if no URL is known. The name and email setters
   * return whether the value changed, and the session is saved once if either did.
   */
  @Override public void updateFromJsonSyncData(Map thingMap) throws RuntimeException, ParseException {
    boolean userChanged = false;
    String imageUrl = parseString(thingMap.get("picture_url"));
    if (!Strings.isNullOrEmpty(imageUrl)) {
      setUserImageUrl(imageUrl);
    }
    if (!profilePhotoDownloaded()) {
      downloadProfilePhotoInBackground();
    }

    Authenticator authenticator = Authenticator.get();
    String name = parseString(thingMap.get("name"));
    if (!Strings.isNullOrEmpty(name)) {
      userChanged |= authenticator.setName(name);
    }
    String email = parseString(thingMap.get("email"));
    if (!Strings.isNullOrEmpty(email)) {
      userChanged |= authenticator.setUserEmail(email);
    }
    if (userChanged) {
      authenticator.saveSession();
    }
  }

  /**
   * Non-string JSON values are turned into text with String.valueOf; for example, the number 42
   * becomes "42".
   */
  private String parseString(Object fromJSON) {
    return fromJSON == null ? null : String.valueOf(fromJSON);
  }

  /**
   * Runs the download off the main thread; its callbacks reset the outer task field so that a
   * later call can start a new download.
   */
  protected class DownloadProfilePhotoTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Writes straight into the photo file and deletes it when the download fails, so a partial
     * file is not treated as present by profilePhotoDownloaded.
     */
    @Override protected Boolean doInBackground(String... params) {
      String url = params[0];
      Log.i("Valvovio", "Downloading profile photo: " + url);
      try {
        FileOutputStream outputStream = App.get().openFileOutput(PROFILE_PICTURE_NAME, Context.MODE_PRIVATE);
        try {
          ImageDownloadService.downloadImageToStream(url, outputStream);
        } finally {
          // Closing in finally releases the file even when the download throws; an IOException
          // from close is caught by the same handler, which deletes the file.
          outputStream.close();
        }
      } catch (IOException e) {
        App.get().deleteFile(PROFILE_PICTURE_NAME);
        return false;
      }

      return true;
    }

    @Override protected void onCancelled(Boolean result) {
      downloadProfilePhotoTask = null;
    }

    @Override protected void onPostExecute(Boolean result) {
      // Reset before the result check so that a failed download can be retried later.
      downloadProfilePhotoTask = null;
      if (result) {
        // Posted only on success, so listeners react only once the photo file is complete and
        // loadProfilePhoto can read it.
        TheBus.get().post(new ProfileUpdatedEvent(Authenticator.get()));
      }
    }
  }
}
