/*
 * A dialog for writing a tip or attaching a photo for a guide's location or place; on submit it
 * stores a new checkin or rewrites an existing one in the user database. onCreate restores the ids
 * from saved state, fills a missing place or location id from the checkin being edited, and
 * resolves the location and place through the guide's location store. onCreateDialog then builds
 * the view with createView, which preloads an edited checkin's picture and text and hides the text
 * field or the photo box according to checkinType. A camera capture (request 2202) and a gallery
 * pick (request 2203) both end in addPicture, which sets the imageFile that submit reads together
 * with the trimmed message.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.PlaceActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.sync.SynchronizeService;

import java.io.File;

/**
 * Tip creation view.
 */
public class AddTipFragment extends DialogFragment implements ImageUtils.AddPictureActivity {

    protected Authenticator authenticator;
    protected UserDatabase userDatabase;
    private EditText messageView;
    private ImageView imageView;
    private ViewGroup buttons;
    /**
     * The picture for the checkin, null until addPicture runs; both submit paths send its file
     * Uri, or null when it is unset.
     */
    private File imageFile;
    private ImageLoader imageLoader;
    /**
     * The checkin being edited, loaded in createView; it stays null for a new tip or when the id
     * matches no stored checkin.
     */
    private Checkin checkin;
    private View photoBox;
    /**
     * Set only while a camera capture is pending: onActivityResult passes a 2202 result to it, and
     * addPicture clears it again.
     */
    private ImageUtils.PhotoCaptureHelper photoCaptureHelper;
    private LocationSnippet location;
    private LocationStore locationStore;
    private String checkinId;
    private String poiId;

    /**
     * Null allows both text and picture; PHOTO hides the text field and TIP hides the photo box.
     */
    private CheckinType checkinType = null;

    /**
     * Resolved in onCreate from poiId; null when there is no place.
     */
    private Poi poi = null;

    private String guideId;
    private String locationId;


    public static enum CheckinType {
        TIP,
        PHOTO
    }

    /**
     * The framework needs a no-argument constructor to re-create the fragment; an instance built
     * this way reads its guide, location and checkin ids back from the saved state in onCreate.
     */
    @SuppressWarnings("unused")
    public AddTipFragment() {
    }

    /**
     * A null or empty checkinId means a new checkin; any other id makes submit update that checkin
     * instead.
     */
    public AddTipFragment(String guideId, String locationId, String checkinId) {
        this.guideId = guideId;
        this.checkinId = checkinId;
        this.locationId = locationId;
    }

    /**
     * poiId must be non-null here, because checkNotNull throws NullPointerException otherwise;
     * checkinType may still be null.
     */
    public AddTipFragment(String guideId, String locationId, String checkinId, String poiId,
      CheckinType checkinType) {
        this(guideId, locationId, checkinId);
        Preconditions.checkNotNull(poiId);
        this.poiId = poiId;
        this.checkinType = checkinType;
    }

    // Creates a new tip and inserts it in the userDatabase.
    private boolean createCheckin() {
        String message = getMessage();
        // The Uri is built from the file, so it is null whenever no picture was added.
        Uri imageUri = imageFile == null ? null : Uri.fromFile(imageFile);
        boolean hasStuffToShare = true;
        // && binds tighter than ||, so a photo checkin needs an image and a tip checkin needs
        // non-blank text. With a null type either an image or non-blank text is required.
        if (checkinType == CheckinType.PHOTO && imageUri == null || checkinType == CheckinType.TIP && Strings
          .isNullOrEmpty(message) || checkinType == null && imageUri == null && Strings.isNullOrEmpty(message))
            hasStuffToShare = false;
        else {
            Analytics.getInstance().trackEvent("Checkin", "save", guideId);
            userDatabase.addCheckin(poi, getLocation(), message, guideId, imageUri, true);
        }
        // False means nothing was stored; for example, type TIP with the message "   " trims to ""
        // and fails the check, so the submit handler shows a toast and returns.
        return hasStuffToShare;
    }

    private View createView() {
        // The layout is inflated without a parent because AlertDialog.setView attaches it.
        View view = getActivity().getLayoutInflater().inflate(R.layout.tip_edit, null);
        messageView = (EditText) view.findViewById(R.id.message);
        photoBox = view.findViewById(R.id.photo_box);
        photoBox.setClickable(true);
        // A tap on the photo box opens a viewer only once a picture exists; before that, the take
        // and pick buttons inside the box handle the taps.
        photoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageFile != null) {
                    Uri imageUri = Uri.fromFile(imageFile);
                    ImageUtils.viewImage(getActivity(), imageUri);
                }
            }
        });
        imageView = (ImageView) photoBox.findViewById(R.id.image_view);
        buttons = (ViewGroup) photoBox.findViewById(R.id.buttons);
        buttons.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        buttons.findViewById(R.id.pick_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhoto();
            }
        });
        // When editing, the form is prefilled from the stored checkin, and the full local image is
        // preferred over the thumbnail; the text is set even when there is no picture.
        if (!Strings.isNullOrEmpty(checkinId)) {
            checkin = userDatabase.getCheckin(checkinId);
            if (checkin != null) {
                Uri imageUri = checkin.getLocalImageUri();
                if (imageUri != null) {
                    // The stored Uri's path is used directly as a file path.
                    addPicture(new File(imageUri.getPath()));
                } else {
                    if (!Strings.isNullOrEmpty(checkin.getThumbnailPath())) {
                        addPicture(new File(checkin.getThumbnailPath()));
                    }
                }
                messageView.setText(checkin.getMessage());
            }
        }
        if (checkinType == CheckinType.PHOTO) {
            messageView.setVisibility(View.GONE);
        } else if (checkinType == CheckinType.TIP) {
            photoBox.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Surrounding whitespace is removed, so a blank field yields "".
     */
    private String getMessage() {
        String message = messageView.getText().toString();
        message = message.trim();
        return message;
    }

    /**
     * Factory for a tip about a location, or for editing the checkin with that id; no place id is
     * given.
     */
    public static AddTipFragment newInstance(String guideId, String locationId, String checkinId) {
        return new AddTipFragment(guideId, locationId, checkinId);
    }

    public static AddTipFragment newInstance(String guideId, String locationId, String checkinId,
      String poiId, CheckinType checkinType) {
        return new AddTipFragment(guideId, locationId, checkinId, poiId, checkinType);
    }

    /**
     * Allows the user to select a picture that is already on the device.
     */
    private void selectPhoto() {
        Uri uri;
        // Picks from the external media store when it is mounted and from the internal one
        // otherwise; the choice returns to onActivityResult under request code 2203.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        }
        startActivityForResult(new Intent(Intent.ACTION_PICK, uri), 2203);
    }


    private void takePhoto() {
        Analytics.getInstance().trackEvent("Checkin", "photo", guideId);
        // A fresh helper is made for each capture; its result arrives under request code 2202.
        photoCaptureHelper = new ImageUtils.PhotoCaptureHelper("Valvovio");
        photoCaptureHelper.takePhoto(this);
    }

    // Updates the existing checkin in the user database.
    private void updateCheckin() {
        // Unlike createCheckin, this path has no content check, so an empty message and a null
        // image are written as they are.
        String message = getMessage();
        Uri imageUri = imageFile == null ? null : Uri.fromFile(imageFile);
        Analytics.getInstance().trackEvent("Checkin", "save", guideId);
        // An id that matched no stored checkin ends here without writing anything.
        if (checkin == null) {
            return;
        }
        // The place and location passed here default, through onCreate, to the edited checkin's
        // own ids.
        userDatabase.updateCheckin(poi, getLocation(), message, imageUri, checkin.getId());
    }

    @Override
    public void addPicture(File imageFile) {
        // Camera, gallery and prefilled images all arrive here; hiding the buttons leaves only the
        // preview, and clearing the helper makes a later 2202 result do nothing until takePhoto
        // creates a new helper.
        this.imageFile = imageFile;
        photoCaptureHelper = null;
        buttons.setVisibility(View.GONE);
        // The callback reads the imageFile field when it runs, not the argument, so a picture
        // added later is the one that gets decoded.
        imageLoader.loadFullImage(imageView, ImageView.ScaleType.CENTER_CROP, this.imageFile.getAbsolutePath(),
          new ImageLoader.BitmapLoadOperation() {
              @Override
              public Bitmap getBitmap() {
                  return ImageUtils.loadImageAndLogErrors(AddTipFragment.this.imageFile);
              }
          });
    }

    public LocationSnippet getLocation() {
        return location;
    }

    public LocationStore getLocationStore() {
        return locationStore;
    }

    /**
     * Resolves a media-store content Uri to a file path by reading the DATA column of the first
     * row; managedQuery ties the cursor's lifetime to the activity.
     */
    public String getPathFromURI(Uri contentUri, Activity activity) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        res = cursor.getString(column_index);
        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An empty path and any exception while resolving the pick both show the same
        // file-not-found toast.
        if (2203 == requestCode && resultCode == Activity.RESULT_OK) {
            try {
                String path = getPathFromURI(data.getData(), getActivity());
                if (!Strings.isNullOrEmpty(path)) {
                    addPicture(new File(path));
                } else {
                    Toast.makeText(getActivity(), R.string.file_not_found_error, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.file_not_found_error, Toast.LENGTH_LONG).show();
            }
        } else if (2202 == requestCode && resultCode == Activity.RESULT_OK) {
            if (photoCaptureHelper != null) {
                photoCaptureHelper.addPicture(requestCode, resultCode, this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones that onCreate reads back after the fragment is re-created.
        outState.putString("guideId", guideId);
        outState.putString("locationId", locationId);
        outState.putString("checkinId", checkinId);
        outState.putString("poiId", poiId);
        outState.putSerializable("checkinType", checkinType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After process death the no-argument constructor leaves the ids null; they are read back
        // from the saved state.
        if (savedInstanceState != null) {
            guideId = savedInstanceState.getString("guideId");
            locationId = savedInstanceState.getString("locationId");
            checkinId = savedInstanceState.getString("checkinId");
            poiId = savedInstanceState.getString("poiId");
            checkinType = (CheckinType) savedInstanceState.getSerializable("checkinType");
        }
        // Retaining the instance keeps the fields, including imageFile and the helper, across
        // configuration changes.
        setRetainInstance(true);
        userDatabase = UserDatabase.get();
        imageLoader = new ImageLoader();
        authenticator = Authenticator.get();
        // Editing: the checkin keeps its own place and location, which updateCheckin writes again.
        Checkin edited = Strings.isNullOrEmpty(checkinId) ? null : userDatabase.getCheckin(checkinId);
        // Runs only when no place id was passed, that is, with the three-argument constructor; the
        // location id is taken from the checkin only when it is also missing.
        if (edited != null && poiId == null) {
            poiId = edited.getPoiId();
            if (locationId == null) {
                locationId = edited.getLocId();
            }
        }
        // Each guide has its own store, so guideId must be set before the location and place
        // lookups.
        setLocationStore(LocationStore.getStore(guideId));
        if (!Strings.isNullOrEmpty(locationId)) {
            setLocation(getLocationStore().getSlimLocation(locationId));
        }
        // Without a place (the three-argument constructor on a new tip) poi stays null, which the
        // database calls take as a tip about the location.
        poi = poiId == null ? null : locationStore.getSlimPoi(poiId);
        setHasOptionsMenu(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A PHOTO checkin gets the photo title; TIP and null get the tip title.
        int tipStringId = checkinType == CheckinType.PHOTO ? R.string.photo : R.string.tip;
        return
          new AlertDialog.Builder(getActivity())
            .setTitle(tipStringId)
            .setView(createView())
            .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // A null or empty id creates a new checkin and requests a sync, as in
                    // createView. An id, even one whose checkin was not found, takes the update path.
                    if (Strings.isNullOrEmpty(checkinId)) {
                        boolean createdCheckin = createCheckin();
                        if (!createdCheckin) {
                            Toast.makeText(getActivity(), R.string.nothing_to_submit, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        SynchronizeService.go();
                        FragmentActivity fragmentActivity = getActivity();
                        if (fragmentActivity != null && fragmentActivity instanceof PlaceActivity) {
                            ((PlaceActivity) fragmentActivity).updateTips();
                        }
                    } else {
                        updateCheckin();
                    }
                    // Reached after both create and update, but not when createCheckin stored
                    // nothing.
                    authenticator.checkAuthenticated(getActivity(), R.string.authenticate_to_share_with_your_name);
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .setIcon(0)
            .setInverseBackgroundForced(true)
            .create();
    }


    @Override
    public void onDestroyView() {
        // Keeps the retained dialog from being dismissed when its view is destroyed.
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Set once in onCreate; getLocation returns this value to both database calls.
     */
    protected void setLocation(LocationSnippet location) {
        this.location = location;
    }

    protected void setLocationStore(LocationStore locationStore) {
        this.locationStore = locationStore;
    }
}
