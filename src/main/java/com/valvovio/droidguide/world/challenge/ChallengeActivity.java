/*
 * Shows one challenge chosen by the int extra "challenge": its title, a header image read from the
 * challenge's cached file, and its HTML description in a web view. It registers with
 * ChallengeService in onCreate to hear when a challenge's image arrives and unregisters in
 * onPause. As the loader's BitmapLoadOperation, it supplies the decoded bitmap.
 */
package com.valvovio.droidguide.world.challenge;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.InternalWebView;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.WebViewActivity;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.image.ImageLoader.BitmapLoadOperation;
import com.valvovio.droidguide.world.image.ImageUtils;

public class ChallengeActivity extends GuideTrackedFragmentActivity implements ChallengeService.Listener,
    BitmapLoadOperation {
  private Challenge challenge;
  private ChallengeService challengeService;
  private ImageView image;

  private void loadImage() {
    // Loads only when an image URL exists and its cached file is already on disk; otherwise
    // imageLoaded retries once the service reports the image.
    if (challenge.hasImage() && challenge.getCachedImageFile(this).isFile()) {
      new ImageLoader().setupForTopImageDisplay()
          .loadFullImage(image, ImageView.ScaleType.CENTER_CROP,
              String.valueOf(challenge.getCachedImageFile(this).hashCode()), this);
    }
  }
  
  /**
   * Empty: list updates from the service do not change this screen.
   */
  @Override
  public void challengesUpdate() {
  }

  /**
   * Supplies the bitmap for the load started in loadImage by decoding the cached file at
   * ImageUtils.getMinDisplaySize().
   */
  @Override
  public Bitmap getBitmap() {
    return ImageUtils.loadImageAndLogErrors(challenge.getCachedImageFile(this),
        ImageUtils.getMinDisplaySize());
  }

  @Override
  public void imageLoaded(Challenge challenge) {
    // Matching goes through Challenge.equals (category, title, location), so a notice for any
    // other challenge is ignored.
    if (challenge.equals(this.challenge)) {
      loadImage();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setLocation();
    setContentView(R.layout.challenge);
    image = (ImageView) findViewById(R.id.image);

    int challengeIndex;
    challengeService = ChallengeService.get(this);
    challengeService.setListener(this);
    challengeIndex = getIntent().getIntExtra("challenge", -1);
    challenge = challengeService.getChallenge(challengeIndex);

    // When the service has no challenge for the index (the extra defaults to -1), the screen logs
    // a warning and closes before filling any view.
    if (challenge == null) {
      Log.w("Valvovio", "Challenge missing: " + challengeIndex);
      finish();
      return;
    }

    MenuUtil.prepareListNavigationMode(this, getSupportActionBar(), getLocation(),
        challenge.getTitle(), locationStore);

    ((TextView)findViewById(R.id.challengeTitle)).setText(challenge.getTitle());
    loadImage();
    InternalWebView webView;
    webView = (InternalWebView)findViewById(R.id.description);
    // The asset base URL lets relative references in the description resolve against the app's
    // assets.
    webView.loadDataWithBaseURL("file:///android_asset/challenge.html", 
        WebViewActivity.prepareContent(challenge.getDescriptionHTML()), "text/html", "UTF-8", "");
  }

  @Override
  protected void onPause() {
    super.onPause();
    challengeService.clearListener();
  }
}
