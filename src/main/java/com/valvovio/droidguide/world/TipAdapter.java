/*
 * Binds one user review to a list row: author and message go into text views, then the icon view
 * is cleared and refilled. When the author is "me" it shows the signed-in user's profile photo;
 * otherwise it shows an image fetched from the review's icon URL. The Authenticator is created on
 * first need and kept for the adapter's lifetime.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.valvovio.droidguide.util.BaseListAdapter;
import com.valvovio.droidguide.world.account.AccountActivity;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.location.UserReview;

import java.util.List;

public class TipAdapter extends BaseListAdapter<UserReview> {
  /**
   * Created lazily by getAuthenticator, so rows for reviews not written by "me" never create one.
   */
  private Authenticator authenticator;

  public TipAdapter(Context context, List<UserReview> userReviews, int rowLayoutId) {
    super(context, userReviews, rowLayoutId);
  }

  public Authenticator getAuthenticator() {
    if (authenticator == null) {
      authenticator = new Authenticator(getContext());
    }
    return authenticator;
  }

  @Override
  public void instantiateView(View view, UserReview userReview) {
    TextView authorTV = (TextView) view.findViewById(R.id.authorTitle);
    authorTV.setText(userReview.getAuthor());
    TextView messageTV = (TextView) view.findViewById(R.id.messageContent);
    messageTV.setText(userReview.getMessage());

    ImageView user = (ImageView) view.findViewById(R.id.userIcon);
    // Cleared first so that a row with no image to load shows none rather than whatever the view
    // held before.
    user.setImageDrawable(null);

    // The comparison ignores case, so "Me" or "ME" also take the profile photo path; getAuthor()
    // must not be null here.
    if (userReview.getAuthor().equalsIgnoreCase("me")) {
      String userId = getAuthenticator().getUserId();
      // With no user id, no profile photo is requested and the image view stays empty.
      if(!Strings.isNullOrEmpty(userId))
        AccountActivity.loadProfilePhoto(userId, getContext(), user);
    } else if (!Strings.isNullOrEmpty(userReview.getIconUrl())) {
      ImageDownloadService.get(getContext()).loadImage(userReview.getIconUrl(), user, ImageView.ScaleType.FIT_CENTER);
    }
  }
}
