/*
 * A dialog for adding a travel-log entry or editing an existing one, made of a message, an
 * optional point of interest, an optional photo and an optional post_to_facebook toggle. onCreate
 * gets the user database, image loader, authenticator and location store, and onCreateDialog
 * builds the view through createView. createView fills the view from the stored record when
 * checkinId is set, or from the given location and poi ids otherwise. The checkin area leads to
 * selectPoi, then NearbyPoiSelectFragment, then onSelectionDone, while the photo area leads to a
 * gallery pick or a capture helper, and both image paths end in addPicture. Save either inserts
 * through createCheckin and starts the publish and sync services, or rewrites the loaded record,
 * and then notifies the UpdateListener.
 */
package com.valvovio.droidguide.world.travellog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.valvovio.droidguide.sensors.LocationRequester;
import com.valvovio.droidguide.R;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.NearbyPoiSelectFragment;
import com.valvovio.droidguide.world.NearbyPoiSelectFragment.PoiSelectListener;
import com.valvovio.droidguide.world.PlaceActivity;
import com.valvovio.droidguide.world.PlaceStore;
import com.valvovio.droidguide.world.Units;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.authentication.Authenticator.LoginListener;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.image.ImageLoader.BitmapLoadOperation;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.image.ImageUtils.AddPictureActivity;
import com.valvovio.droidguide.world.image.ImageUtils.PhotoCaptureHelper;
import com.valvovio.droidguide.world.location.Checkin;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.NameWithLocation;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.sync.PublishService;
import com.valvovio.droidguide.world.sync.SynchronizeService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Besides the dialog, the class acts as the callback target for poi selection (onSelectionDone),
 * login (onFacebookLoginDone) and image capture (addPicture, getApplicationContext).
 */
public class EditCheckinFragment extends DialogFragment implements PoiSelectListener,
    LoginListener, AddPictureActivity {
  /**
   * CHECKIN shows every control. TIP hides the checkin button and the photo controls. PHOTO hides
   * the checkin button, the message and the post description. Any value other than CHECKIN is
   * saved with the last addCheckin flag set to true and triggers an authentication prompt after
   * save.
   */
  public static enum CheckinType {
    CHECKIN, TIP, PHOTO
  }

  /**
   * Called after every save, in add mode and edit mode, as long as it is non-null.
   */
  public interface UpdateListener {
    public void onUpdate();
  }

  /**
   * The chosen point of interest. It stays null in edit mode even when the stored record has one,
   * because that record only carries the poi id and name, so hasCheckin checks both this field and
   * checkin.
   */
  Poi poi = null;
  CheckinType checkinType = CheckinType.CHECKIN;

  private EditText messageView;
  CheckedTextView postToFacebookView;
  View checkinAbsent;
  ViewGroup checkinsView;
  View photoAbsent;
  View photoBox;
  View imagesView;
  ImageView imageView;
  protected Authenticator authenticator;

  /**
   * The attached image, or null when there is none. When set, it adds the open and clear items to
   * the photo menu, and on save it becomes the stored image Uri.
   */
  File imageFile;
  /**
   * Created by takePhoto and cleared by addPicture. onActivityResult ignores capture results
   * (request 100) while it is null.
   */
  private PhotoCaptureHelper photoCaptureHelper;

  private ImageLoader imageLoader;
  private LocationSnippet location;
  private LocationStore locationStore;
  protected UserDatabase userDatabase;
  private String guideId;
  private String locationId;
  /**
   * A null or empty value selects add mode, and any other value selects edit mode, both in
   * createView and in the save handler.
   */
  String checkinId;
  private String poiId;
  /**
   * The stored record loaded in edit mode. updateCheckin reads its id, so saving in edit mode
   * depends on it being found.
   */
  Checkin checkin;
  UpdateListener updateListener;

  /**
   * When a poi is already attached, a tap opens the context menu (change or clear). Otherwise the
   * tap goes straight to selection.
   */
  private OnClickListener checkinListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (hasCheckin()) {
        getActivity().openContextMenu(checkinsView);
      } else {
        getCheckin();
      }
    }
  };

  private OnClickListener photoListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      getActivity().openContextMenu(photoBox);
    }
  };

  /**
   * The ids stay null here, so a fragment built this way opens in add mode with no preset location
   * or poi.
   */
  public EditCheckinFragment() {
    super();
  }

  public EditCheckinFragment(String guideId, String locationId, String checkinId,
      UpdateListener updateListener) {
    super();
    this.guideId = guideId;
    this.checkinId = checkinId;
    this.updateListener = updateListener;
    this.locationId = locationId;
  }

  public EditCheckinFragment(String guideId, String locationId, String checkinId,
      UpdateListener updateListener, String poiId) {
    this(guideId, locationId, checkinId, updateListener);
    this.poiId = poiId;
  }

  public EditCheckinFragment(String guideId, String locationId, String checkinId,
      UpdateListener updateListener, String poiId, CheckinType checkinType) {
    this(guideId, locationId, checkinId, updateListener, poiId);
    this.checkinType = checkinType;
  }

  /**
   * Gives NearbyPoiSelectFragment the current location, the last device fix and a PlaceStore built
   * over the same location store and user database. The chosen result comes back through
   * onSelectionDone on this fragment.
   */
  final void continueSelectPoi() {
    FragmentManager fm = getFragmentManager();
    Location lastLocation = LocationRequester.get(getActivity()).getLocation();
    PlaceStore placeStore = new PlaceStore(locationStore, userDatabase);
    NearbyPoiSelectFragment poiSelectFragment = NearbyPoiSelectFragment.newInstance(getLocation(),
        lastLocation, getLocationStore(), placeStore, R.string.title_select_poi_for_checkin, this);
    poiSelectFragment.show(fm, "poi_select_for_checkin");
  }

  /** Inserts a new entry in the database to record this checkIn. */
  private boolean createCheckin() {
    String message = getMessage();
    if (message == null) {
      message = "";
    }
    Uri imageUri = imageFile == null ? null : Uri.fromFile(imageFile);
    Analytics.getInstance(getActivity()).trackEvent("Checkin", "save", guideId);
    if (poi == null) {
      poi = locationStore.getSlimPoi(poiId);
    }
    String id =
        userDatabase.addCheckin(poi, getLocation(), message, guideId, imageUri,
            postToFacebookView.isChecked(), checkinType != CheckinType.CHECKIN);
    Checkin checkin = userDatabase.getCheckin(id);
    return checkin != null;
  }

  /**
   * The listeners installed here read views such as photoAbsent and imagesView only when clicked,
   * so assigning those fields further down is fine. Prefilling must come after all views are
   * found, because addCheckIn and addPicture use them.
   */
  private View createView() {
    View view = getActivity().getLayoutInflater().inflate(R.layout.checkin_dialog, null);

    messageView = (EditText) view.findViewById(R.id.message);

    postToFacebookView = (CheckedTextView) view.findViewById(R.id.post_to_facebook);
    // Unchecking is always allowed. Checking happens only when checkAuthenticated returns true;
    // otherwise the box stays unchecked until the user taps again.
    postToFacebookView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (postToFacebookView.isChecked()) {
          postToFacebookView.setChecked(false);
        } else if (authenticator.checkAuthenticated(getActivity(), R.string.facebook_checkin_explanation, EditCheckinFragment.this)) {
          postToFacebookView.setChecked(true);
        }
      }
    });

    checkinAbsent = view.findViewById(R.id.no_checkin_selected);
    checkinsView = (ViewGroup) view.findViewById(R.id.checkin_selected);
    checkinsView.setClickable(true);
    checkinsView.setOnClickListener(checkinListener);
    checkinsView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.title_checkin);
        // Worked out each time the menu opens, so the change/add label and the clear item reflect
        // the state at that moment.
        boolean hasCheckIn = hasCheckin();
        menu.add(hasCheckIn ? R.string.change : R.string.add_checkin).setOnMenuItemClickListener(
            new MenuItem.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(MenuItem item) {
                getCheckin();
                return true;
              }
            });
        if (hasCheckIn) {
          menu.add(R.string.clear_checkin).setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              // Clears the poi id and name in the loaded record as well as poi, so that hasCheckin
              // becomes false in edit mode too.
              checkinsView.removeAllViews();
              checkinAbsent.setVisibility(View.VISIBLE);
              poi = null;
              if (checkin != null) {
                checkin.setPoiId(null);
                checkin.setPoiName(null);
              }
              return true;
            }
          });
        }
      }
    });

    photoBox = view.findViewById(R.id.photo_box);
    photoBox.setClickable(true);
    photoBox.setOnClickListener(photoListener);
    photoBox.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.title_add_image);
        menu.add(R.string.take_photo).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          public boolean onMenuItemClick(MenuItem item) {
            takePhoto();
            return true;
          }
        });
        menu.add(R.string.select_photo).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          public boolean onMenuItemClick(MenuItem item) {
            selectPhoto();
            return true;
          }
        });
        // Open and clear are offered only while an image is attached.
        if (imageFile != null) {
          menu.add(R.string.open_photo).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              Uri contentUri = Uri.fromFile(imageFile);
              ImageUtils.viewImage(getActivity(), contentUri);
              return true;
            }
          });
          menu.add(R.string.clear_checkin).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              // Setting imageFile back to null means the next save stores a null image Uri.
              imagesView.setVisibility(View.GONE);
              imageView.setImageDrawable(null);
              photoAbsent.setVisibility(View.VISIBLE);
              imageFile = null;
              return true;
            }
          });
        }
      }
    });

    photoAbsent = photoBox.findViewById(R.id.no_photo_selected);
    imagesView = photoBox.findViewById(R.id.photo_selected);
    imageView = (ImageView) imagesView.findViewById(R.id.image);

    // The image area stays hidden until addPicture shows it.
    imagesView.setVisibility(View.GONE);

    ImageButton photoButton = (ImageButton) view.findViewById(R.id.photo_button);
    photoButton.setOnClickListener(photoListener);

    ImageButton checkinButton = (ImageButton) view.findViewById(R.id.checkin_button);
    checkinButton.setOnClickListener(checkinListener);

    TextView messageTitle = (TextView) view.findViewById(R.id.message_title);
    // Strings.isNullOrEmpty is used for the empty checks on ids and paths here.
    if (Strings.isNullOrEmpty(checkinId)) {
      messageTitle.setText(R.string.add_to_travel_log_title);
      if (!Strings.isNullOrEmpty(locationId)) {
        // In add mode with a poiId, the poi icons are shown right away, so saving without touching
        // the checkin area still attaches that poi.
        setLocation(getLocationStore().getSlimLocation(locationId));
        if (!Strings.isNullOrEmpty(poiId)) {
          poi = locationStore.getSlimPoi(poiId);
          addCheckIn();
        }
      }
    } else {
      messageTitle.setText(R.string.edit_travel_log_title);
      checkin = userDatabase.getCheckin(checkinId);
      if (checkin != null) {
        if (!Strings.isNullOrEmpty(checkin.getPoiId())) {
          addCheckIn();  // This does not set poi; the checkin only knows the poi's ID and name.
        }
        // The full image Uri path takes priority, and the thumbnail path is used only when no Uri
        // is stored.
        Uri imageUri = checkin.getImageUri();
        if (imageUri != null) {
          addPicture(new File(imageUri.getPath()));
        } else if (!Strings.isNullOrEmpty(checkin.getThumbnailPath())) {
          addPicture(new File(checkin.getThumbnailPath()));
        }
        messageView.setText(checkin.getMessage());
      }
      // Do not allow posting to Facebook again when editing an existing checkin.
      postToFacebookView.setVisibility(View.GONE);
    }
    // Hides the controls that do not apply to TIP and PHOTO entries.
    if(checkinType != CheckinType.CHECKIN){
      checkinButton.setVisibility(View.GONE);
      if(checkinType == CheckinType.PHOTO){
        messageView.setVisibility(View.GONE);
        view.findViewById(R.id.post_to_facebook_description).setVisibility(View.GONE);
      } else if(checkinType == CheckinType.TIP){
        view.findViewById(R.id.photo_description).setVisibility(View.GONE);
        photoButton.setVisibility(View.GONE);
      }
    }
    return view;
  }

  /**
   * Does nothing when onCreate could not resolve a location store.
   */
  final void getCheckin() {
    if (getLocationStore() != null) {
      selectPoi();
    }
  }

  /**
   * Surrounding whitespace is dropped, so "  hi " is saved as "hi" and an all-blank message is
   * saved as "".
   */
  private String getMessage() {
    return messageView.getText().toString().trim();
  }

  final boolean hasCheckin() {
    return poi != null || (checkin != null && checkin.hasPoi());
  }

  public static EditCheckinFragment newInstance(String guideId, String locationId, String checkinId,
      UpdateListener updateListener) {
    return new EditCheckinFragment(guideId, locationId, checkinId, updateListener);
  }

  public static EditCheckinFragment newInstance(String guideId, String locationId, String checkinId,
      UpdateListener updateListener, String poiId) {
    return new EditCheckinFragment(guideId, locationId, checkinId, updateListener, poiId);
  }

  public static EditCheckinFragment newInstance(String guideId, String locationId, String checkinId,
      UpdateListener updateListener, String poiId, CheckinType checkinType) {
    return new EditCheckinFragment(guideId, locationId, checkinId, updateListener, poiId, checkinType);
  }

  /**
   * On failure only the failure toast is shown, and neither the publish service nor the sync
   * service is started.
   */
  final void postCheckin() {
    if (createCheckin()) {
      PublishService.go(getActivity());
      Toast.makeText(getActivity(), R.string.saved_to_travel_log, Toast.LENGTH_LONG).show();
      SynchronizeService.go(getActivity());
    } else {
      Toast.makeText(getActivity(), R.string.failed_to_save, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Uses the external media store when storage is mounted and the internal one otherwise. Request
   * code 101 is matched in onActivityResult.
   */
  final void selectPhoto() {
    Intent i;
    String state = Environment.getExternalStorageState();
    if (state.equals(Environment.MEDIA_MOUNTED)) {
      i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    } else {
      i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
    }
    startActivityForResult(i, 101);
  }

  /**
   * If the current location can hold pois, it goes straight to poi selection. Otherwise the user
   * picks a city first.
   */
  private void selectPoi() {
    if (getLocation() != null && getLocation().shouldHavePois()) {
      continueSelectPoi();
    } else {
      final List<LocationSnippet> allCities = getLocationStore().getAllCityLocations();
      Location lastLocation = LocationRequester.get(getActivity()).getLocation();
      // Without a device fix, cities keep the order the store returned. With one, each city's
      // distance is set first and the list is sorted by DISTANCE_COMPARATOR.
      if (lastLocation != null) {
        for (LocationSnippet city : allCities) {
          city.setDistanceTo(lastLocation);
        }
        Collections.sort(allCities, NameWithLocation.DISTANCE_COMPARATOR);
      }
      // Names are built after sorting, so tapped item which=0 is the same entry as
      // allCities.get(0).
      List<String> cityNames = new ArrayList<String>();
      for (LocationSnippet city : allCities) {
        cityNames.add(city.getName());
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.choose_location_to_add_poi);
      builder.setItems(cityNames.toArray(new String[cityNames.size()]), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          LocationSnippet location = allCities.get(which);
          if (location.shouldHavePois()) {
            setLocation(location);
            continueSelectPoi();
          } else {
            Toast.makeText(getApplicationContext(), R.string.country_cannot_be_mapped, Toast.LENGTH_SHORT).show();
          }
        }
      });
      builder.show();
    }
  }

  /**
   * A fresh helper is made for every attempt. Its result comes back through onActivityResult with
   * request 100, together with this fragment as the AddPictureActivity.
   */
  final void takePhoto() {
    Analytics.getInstance(getActivity()).trackEvent("Checkin", "photo", guideId);
    photoCaptureHelper = new PhotoCaptureHelper("Valvovio");
    photoCaptureHelper.takePhoto(this);
  }

  /**
   * Edit mode always saves the posting flag as false, and the record id comes from the loaded
   * checkin.
   */
  final void updateCheckin() {
    String message = getMessage();
    if (message == null) {
      message = "";
    }
    Uri imageUri = imageFile == null ? null : Uri.fromFile(imageFile);
    Analytics.getInstance(getActivity()).trackEvent("Checkin", "save", guideId);
    userDatabase.updateCheckin(poi, getLocation(), message, imageUri, false, checkin.getId());
  }

  /** Shows the checkin icons in place of the empty checkin placeholder. */
  public void addCheckIn() {
    checkinsView.removeAllViews();
    RelativeLayout layout = new RelativeLayout(getActivity());
    FrameLayout.LayoutParams flayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    ImageView checkinIconView = ImageUtils.createImageView(getActivity(), R.drawable.check_in_poi);
    int padding = Units.dip(getActivity(), 5);
    checkinIconView.setPadding(padding, padding, padding, padding);
    RelativeLayout.LayoutParams rlayoutParams = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    rlayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    layout.addView(checkinIconView, rlayoutParams);

    ImageView preview = ImageUtils.createImageView(getActivity(), R.drawable.ic_markers_poi_generic);
    rlayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    rlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    int width = (int) (getActivity().getResources().getDimension(R.dimen.abs__action_bar_icon_vertical_padding));
    rlayoutParams.setMargins(width, 0, 0, 0);
    layout.addView(preview, rlayoutParams);

    checkinsView.addView(layout, flayoutParams);
    checkinAbsent.setVisibility(View.GONE);
  }

  @Override
  public void addPicture(File imageFile) {
    this.imageFile = imageFile;
    photoCaptureHelper = null;
    imagesView.setVisibility(View.VISIBLE);
    imageLoader.loadFullImage(
        imageView,
        ScaleType.CENTER_CROP,
        this.imageFile.getAbsolutePath().hashCode(), new BitmapLoadOperation() {
          @Override
          public Bitmap getBitmap() {
            return ImageUtils.loadImageAndLogErrors(EditCheckinFragment.this.imageFile, getActivity());
          }
        });
    photoAbsent.setVisibility(View.GONE);
  }

  @Override
  public Context getApplicationContext() {
    return getActivity().getApplicationContext();
  }

  public LocationSnippet getLocation() {
    return location;
  }

  public LocationStore getLocationStore() {
    return locationStore;
  }

  /**
   * Reads the DATA column of the first row. A null cursor, a missing column or an empty result
   * throws, and onActivityResult catches that and shows the failure toast.
   */
  public String getPathFromURI(Uri contentUri, Activity context) {
    String[] proj = { MediaStore.Images.Media.DATA };
    Cursor cursor = context.managedQuery(contentUri, proj, null, null, null);
    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    cursor.moveToFirst();
    return cursor.getString(column_index);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    if (101 == requestCode && resultCode == Activity.RESULT_OK) {
      try {
        Uri selectedImage = intent.getData();
        String filePath = getPathFromURI(selectedImage, getActivity());
        if (!Strings.isNullOrEmpty(filePath)) {
          File imageFile = new File(filePath);
          addPicture(imageFile);
        } else {
          Toast.makeText(getActivity(), R.string.image_selection_failed, Toast.LENGTH_LONG).show();
        }
      } catch (Exception e) {
        Toast.makeText(getActivity(), R.string.image_selection_failed, Toast.LENGTH_LONG).show();
      }
    } else if (100 == requestCode
        && resultCode == Activity.RESULT_OK && photoCaptureHelper != null) {
      photoCaptureHelper.addPicture(requestCode, resultCode, intent, this);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
    userDatabase = UserDatabase.get(getActivity());
    imageLoader = new ImageLoader(getActivity());
    authenticator = ((GuideTrackedFragmentActivity) getActivity()).getAuthenticator();
    // The guide's own store is used only when guideId is non-empty and that store is installed.
    // Otherwise the last used store is taken.
    if (!Strings.isNullOrEmpty(guideId) && LocationStoreInstaller.isInstalled(getActivity(), guideId)) {
      setLocationStore(LocationStore.getStore(getActivity(), guideId));
    } else {
      setLocationStore(LocationStore.getLastUsedStore(getActivity()));
    }
    setHasOptionsMenu(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity()).setView(createView())
        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A null or empty checkinId means add, as in createView.
            if (Strings.isNullOrEmpty(checkinId)) {
              // Adding runs postCheckin, which starts both services, and then refreshes tips when
              // the host is a PlaceActivity. Editing starts only PublishService.
              postCheckin();
              FragmentActivity activity = getActivity();
              if (activity != null && activity instanceof PlaceActivity) {
                ((PlaceActivity) activity).updateTips();
              }
            } else {
              updateCheckin();
              PublishService.go(getActivity());
              Toast.makeText(getActivity(), R.string.saved_to_travel_log, Toast.LENGTH_LONG).show();
            }
            if (updateListener != null) {
              updateListener.onUpdate();
            }
            // TIP and PHOTO entries run an authentication check after saving, using the tip
            // explanation text.
            if (checkinType != CheckinType.CHECKIN) {
              authenticator.checkAuthenticated(getActivity(), R.string.facebook_tip_explanation, EditCheckinFragment.this);
            }
          }
        }).setNegativeButton(R.string.cancel, null).setIcon(0).setInverseBackgroundForced(true)
        .create();
  }

  @Override
  public void onDestroyView() {
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setOnDismissListener(null);
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }

  @Override
  public void onFacebookLoginDone() {
  }

  @Override
  public void onSelectionDone(@Nullable Location location, @Nullable Poi poi) {
    Analytics.getInstance(getActivity()).trackEvent("UserPoi", "save", guideId);
    this.poi = poi;
    addCheckIn();
  }
  
  /**
   * Changing this decides whether selectPoi goes straight to poi selection, and it is passed to
   * addCheckin on save.
   */
  protected void setLocation(LocationSnippet location) {
    this.location = location;
  }

  protected void setLocationStore(LocationStore locationStore) {
    this.locationStore = locationStore;
  }
}
