/*
 * Shows a dialog for writing a new checkin, tip or photo at a place, or for editing a stored
 * checkin, and saves the result through the user database. onCreate restores the ids from saved
 * state, gets the database, authenticator and location store, and looks up the POI. onCreateDialog
 * then builds the content with createView, which either loads the stored checkin's message and
 * picture or fills in the location. A picture reaches addPicture from the gallery result, from the
 * camera helper or from the stored checkin. The resulting imageFile is shared by the context menu,
 * createCheckin and updateCheckin. The positive button creates or updates depending on whether
 * checkinId is empty.
 */
package com.valvovio.droidguide.world.tip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.PlaceActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.image.ImageLoader.BitmapLoadOperation;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.image.ImageUtils.AddPictureActivity;
import com.valvovio.droidguide.world.image.ImageUtils.PhotoCaptureHelper;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.sync.SynchronizeService;

import java.io.File;

/**
 * Passed as the AddPictureActivity to PhotoCaptureHelper, both in takePhoto and in the camera
 * branch of onActivityResult.
 */
public class EditCheckinFragment extends DialogFragment implements AddPictureActivity {
  // Request codes for the gallery picker and the camera.
  private static final int REQUEST_CAMERA = 2202;
  private static final int REQUEST_PHOTO_LIBRARY = 2203;

  protected Authenticator authenticator;

  private String guideId;
  /**
   * Null or empty means a new checkin; otherwise it is the id of the checkin that createView loads
   * for editing.
   */
  String checkinId;
  private String locationId;
  private String poiId;
  /**
   * Set in onCreate from locationStore.getSlimPoi(poiId) and passed unchanged to both addCheckin
   * and updateCheckin.
   */
  private Poi poi = null;

  /**
   * The chosen picture, or null when there is none; set only by addPicture, cleared by the delete
   * menu item, and turned into a file URI when saving.
   */
  File imageFile;

  private ImageLoader imageLoader;

  View photoBox;
  View photoAbsent;
  View imagesView;
  ImageView imageView;

  private LocationSnippet location;

  private Checkin checkin;

  CheckedTextView postToFacebookView;

  protected UserDatabase userDatabase;

  private LocationStore locationStore;

  private EditText messageView;

  /**
   * Created anew by takePhoto and reset to null by addPicture, so onActivityResult forwards a
   * camera result only while a capture is pending.
   */
  private PhotoCaptureHelper photoCaptureHelper;

  public enum CheckinType {
    TIP, PHOTO
  }

  /**
   * Stays null unless set by the five-argument constructor or restored from saved state.
   */
  private CheckinType checkinType = null;

  /**
   * Create a dialog that is able to handle tips, photos and just checkins
   * General tips can be subtypes (Checkin, Tip, Photo).
   * 
   * 
   * @param guideId
   * @param locationId
   * @param checkinId
   * @param poiId
   * @param checkinType
   */
  public EditCheckinFragment(String guideId, String locationId, String checkinId, String poiId,
                             CheckinType checkinType) {
    // Fills the three shared ids first, then requires a non-null poiId; a null poiId makes
    // checkNotNull throw NullPointerException.
    this(guideId, locationId, checkinId);
    Preconditions.checkNotNull(poiId);
    this.poiId = poiId;
    this.checkinType = checkinType;
  }

  /**
   * Create a dialog that can handle checkins and photos.
   * 
   * @param guideId
   * @param locationId
   * @param checkinId
   */
  public EditCheckinFragment(String guideId, String locationId, String checkinId) {
    this.guideId = guideId;
    this.checkinId = checkinId;
    this.locationId = locationId;
  }

  /**
   * Used when the framework recreates the fragment; all ids stay null until onCreate reads them
   * back from the saved Bundle.
   */
  public EditCheckinFragment() {
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The keys must match the ones read in onCreate.
    outState.putString("guideId", guideId);
    outState.putString("locationId", locationId);
    outState.putString("checkinId", checkinId);
    outState.putString("poiId", poiId);
    // CheckinType is an enum and therefore Serializable; the value may be null.
    outState.putSerializable("checkinType", checkinType);
  }

  /**
   * Shared by the picture box and the camera button, so both open the same context menu that
   * createView registers on photoBox.
   */
  private View.OnClickListener photoListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      getActivity().openContextMenu(photoBox);
    }
  };

  /**
   * Gathers the trimmed message, the picture as a file URI or null, the current location, the POI
   * and the Facebook checkbox state, then adds them as a new checkin.
   */
  final void createCheckin() {
    String message = getMessage();
    Uri imageUri = (imageFile == null) ? null : Uri.fromFile(imageFile);
    Analytics.getInstance().trackEvent("Checkin", "save", guideId);
    userDatabase.addCheckin(poi, getLocation(), message, guideId, imageUri, postToFacebookView.isChecked(),
        true);
  }

  private View createView() {
    // Inflated without a parent; the view is handed to the AlertDialog builder in onCreateDialog.
    View v = getActivity().getLayoutInflater().inflate(R.layout.create_checkin, null);

    messageView = (EditText) v.findViewById(R.id.message);
    postToFacebookView = (CheckedTextView) v.findViewById(R.id.postToFacebookCheckbox);
    postToFacebookView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The checkbox is toggled by hand: unchecking always succeeds, but it becomes checked only
        // when checkAuthenticated returns true, and otherwise it stays unchecked.
        if (postToFacebookView.isChecked()) {
          postToFacebookView.setChecked(false);
        } else if (authenticator.checkAuthenticated(getActivity(), R.string.notice_authentication)) {
          postToFacebookView.setChecked(true);
        }
      }
    });
    // Hidden for users without a Facebook login; the edit branch below hides it as well.
    if (!authenticator.isAuthenticatedFacebook()) {
      postToFacebookView.setVisibility(View.GONE);
    }

    // Picture handling
    photoBox = v.findViewById(R.id.pictureBox);
    photoBox.setClickable(true);
    photoBox.setOnClickListener(photoListener);
    // The menu is rebuilt each time it opens, so zoom and delete appear only while imageFile is
    // set.
    photoBox.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.XobtainImage);
        menu.add(R.string.takePhoto).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          public boolean onMenuItemClick(MenuItem item) {
            takePhoto();
            return true;
          }
        });
        menu.add(R.string.selectFromGallery).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          public boolean onMenuItemClick(MenuItem item) {
            selectPhoto();
            return true;
          }
        });
        if (imageFile != null) {
          menu.add(R.string.zoom).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
              Uri uri = Uri.fromFile(imageFile);
              ImageUtils.viewImage(getActivity(), uri);
              return true;
            }
          });
          menu.add(R.string.XdeleteImage).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
              // Clearing imageFile leaves the picture out of the next save, and the preview goes
              // back to the empty placeholder.
              imageFile = null;
              imagesView.setVisibility(View.GONE);
              imageView.setImageDrawable(null);
              photoAbsent.setVisibility(View.VISIBLE);
              return true;
            }
          });
        }
      }
    });
    // These lookups run before any addPicture call further down, which needs imagesView and
    // imageView to exist.
    photoAbsent = photoBox.findViewById(R.id.pictureAbsent);
    imagesView = photoBox.findViewById(R.id.pictureImages);
    imageView = (ImageView) imagesView.findViewById(R.id.pictureImage);
    imagesView.setVisibility(View.GONE);

    ImageButton takePhotoButton = (ImageButton) v.findViewById(R.id.takePicture);
    takePhotoButton.setOnClickListener(photoListener);

    TextView titleView = (TextView) v.findViewById(R.id.title);
    // For a new checkin, the title depends on the type (for example PHOTO gives upload_photo and
    // null gives about) and the location comes from locationId; when editing, the stored checkin
    // supplies the picture and the message.
    if (Strings.isNullOrEmpty(checkinId)) {
      titleView.setText(checkinType == CheckinType.PHOTO ? R.string.upload_photo : R.string.about);
      if (!Strings.isNullOrEmpty(locationId)) {
        setLocation(getLocationStore().getSlimLocation(locationId));
      }
    } else {
      titleView.setText(R.string.editCheckin);
      checkin = userDatabase.getCheckin(checkinId);
      if (checkin != null) {
        // The full local image takes precedence over the thumbnail path.
        Uri imageUri = checkin.getLocalImageUri();
        if (imageUri != null) {
          addPicture(new File(imageUri.getPath()));
        } else if (!Strings.isNullOrEmpty(checkin.getThumbnailPath())){
          // Thumbnail, backup if full image not present anymore
          addPicture(new File(checkin.getThumbnailPath()));
        }

        messageView.setText(checkin.getMessage());
      }

      postToFacebookView.setVisibility(View.GONE);
    }

    // If checkinType is unset it means we can tip, take photos and checkin.
    if (checkinType == CheckinType.PHOTO) {
      messageView.setVisibility(View.GONE);
    } else if (checkinType == CheckinType.TIP) {
      v.findViewById(R.id.checkinDivider).setVisibility(View.GONE);
      takePhotoButton.setVisibility(View.GONE);
    }

    return v;
  }

  private String getMessage() {
    // Trimmed, so a message of only spaces is saved as an empty string.
    return messageView.getText().toString().trim();
  }

  /**
   * The ids live in fields rather than an arguments Bundle, which is why onSaveInstanceState
   * writes them out itself.
   */
  public static EditCheckinFragment newInstance(String guideId, String locationId,
                                                String checkinId) {
    return new EditCheckinFragment(guideId, locationId, checkinId);
  }

  public static EditCheckinFragment newInstance(String guideId, String locationId,
                                                String checkinId, String poiId,
                                                CheckinType checkinType) {
    return new EditCheckinFragment(guideId, locationId, checkinId, poiId, checkinType);
  }

  final void selectPhoto() {
    Uri u;
    // Picks from the external image store when it is mounted and from the internal one otherwise;
    // the result comes back to onActivityResult under REQUEST_PHOTO_LIBRARY.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      u = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    } else {
      u = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
    }

    Intent i = new Intent(Intent.ACTION_PICK, u);
    startActivityForResult(i, REQUEST_PHOTO_LIBRARY);
  }

  final void takePhoto() {
    Analytics.getInstance().trackEvent("Checkin", "photo", guideId);
    // A new helper replaces any capture that is still pending.
    photoCaptureHelper = new PhotoCaptureHelper("Valvovio");
    photoCaptureHelper.takePhoto(this);
  }

  final void updateCheckin() {
    String message = getMessage();
    Uri imageUri = (imageFile == null) ? null : Uri.fromFile(imageFile);
    Analytics.getInstance().trackEvent("Checkin", "save", guideId);
    // Relies on createView having loaded checkin; nothing is saved if getCheckin returned null.
    // The Facebook flag is always false on edit, matching the hidden checkbox.
    if (checkin == null) {
      return;
    }
    userDatabase.updateCheckin(poi, getLocation(), message, imageUri, false, checkin.getId());
  }

  @Override
  public void addPicture(File file) {
    // Replaces any earlier picture and shows the preview; the bitmap is decoded on demand through
    // loadImageAndLogErrors and displayed with CENTER_CROP.
    imageFile = file;
    photoCaptureHelper = null;

    imagesView.setVisibility(View.VISIBLE);
    imageLoader.loadFullImage(imageView, ImageView.ScaleType.CENTER_CROP, imageFile.getAbsolutePath(),
        new BitmapLoadOperation() {
          @Override
          public Bitmap getBitmap() {
            return ImageUtils.loadImageAndLogErrors(imageFile);
          }
        });
    photoAbsent.setVisibility(View.GONE);
  }

  public LocationSnippet getLocation() {
    return location;
  }

  public LocationStore getLocationStore() {
    return locationStore;
  }

  /**
   * Resolves a MediaStore content URI to a file path by reading the DATA column of the first row;
   * managedQuery ties the cursor to the given activity.
   */
  public String getPathFromURI(Uri contentUri, Activity a) {
    String[] proj = { MediaStore.Images.Media.DATA };

    Cursor cursor = a.managedQuery(contentUri, proj, null, null, null);
    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    cursor.moveToFirst();
    return cursor.getString(column_index);
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A gallery pick becomes a file path; an empty path or any exception, such as a failed query,
    // shows the copy error toast instead. Results that are not RESULT_OK are ignored for both
    // request codes.
    if (REQUEST_PHOTO_LIBRARY == requestCode && resultCode == Activity.RESULT_OK) {
      try {
        String src = getPathFromURI(data.getData(), getActivity());

        if (! Strings.isNullOrEmpty(src)) {
          addPicture(new File(src));
        } else {
          Toast.makeText(getActivity(), R.string.copyImageError, Toast.LENGTH_LONG).show();
        }
      } catch (Exception e) {
        Toast.makeText(getActivity(), R.string.copyImageError, Toast.LENGTH_LONG).show();
      }
    } else if (REQUEST_CAMERA == requestCode && resultCode == Activity.RESULT_OK) {
      // The camera result goes to the pending helper together with this fragment.
      if (photoCaptureHelper != null) {
        photoCaptureHelper.addPicture(requestCode, resultCode, this);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retains the instance across configuration changes, so constructor-set fields (guideId,
    // checkinId, poiId, checkinType) and the chosen imageFile survive rotation. The no-arg
    // constructor leaves them all null, so after process death they are read back from the saved
    // state.
    if (savedInstanceState != null) {
      guideId = savedInstanceState.getString("guideId");
      locationId = savedInstanceState.getString("locationId");
      checkinId = savedInstanceState.getString("checkinId");
      poiId = savedInstanceState.getString("poiId");
      checkinType = (CheckinType) savedInstanceState.getSerializable("checkinType");
    }
    setRetainInstance(true);

    userDatabase = UserDatabase.get();
    imageLoader = new ImageLoader();
    authenticator = Authenticator.get();
    // The store depends on guideId, so it must be set before poi is looked up here and before
    // createView calls getLocationStore.
    setLocationStore(LocationStore.getStore(guideId));

    poi = locationStore.getSlimPoi(poiId);

    setHasOptionsMenu(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The content comes from createView, so the view fields are rebuilt whenever the dialog is
    // recreated.
    return new AlertDialog.Builder(getActivity())
        .setView(createView())
        .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A null or empty checkinId means a new checkin; otherwise the existing one loaded in
            // createView is updated. Only new checkins trigger a sync and a refresh of the host's
            // tips.
            if (Strings.isNullOrEmpty(checkinId)) {
              // We are creating
              createCheckin();
              // Only new checkins start a sync and ask a PlaceActivity host to refresh its tips.
              SynchronizeService.go();
              FragmentActivity a = getActivity();
              if ((a != null) && (a instanceof PlaceActivity)) {
                ((PlaceActivity) a).updateTips();
              }
            } else {
              updateCheckin();
            }
            // Runs after both creating and updating.
            authenticator.checkAuthenticated(getActivity(), R.string.facebookNoticeAuthentication);
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .setIcon(0)
        .setInverseBackgroundForced(true)
        .create();
  }

  @Override
  public void onDestroyView() {
    // With a retained instance, clearing the dismiss listener and message stops the old dialog's
    // teardown on a configuration change from dismissing the fragment.
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setOnDismissListener(null);
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }

  /**
   * Called from createView only for a new checkin that has a locationId; when editing, the
   * existing value is what updateCheckin passes on.
   */
  protected void setLocation(LocationSnippet location) {
    this.location = location;
  }

  protected void setLocationStore(LocationStore locationStore) {
    this.locationStore = locationStore;
  }
}
