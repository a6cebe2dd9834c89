/*
 * Fills one list row for any UserReview: a line with the author and the medium-format updated
 * date, the trimmed message, and an icon. For a Checkin, the icon is the signed-in user's profile
 * photo; for any other review, it is downloaded from getIconUrl when that URL is present.
 */
package com.valvovio.droidguide.world.tip;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.valvovio.droidguide.util.BaseListAdapter;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.image.ImageLoader;

import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

public class TipAdapter extends BaseListAdapter<UserReview> {
  /**
   * One loader shared by all rows; it shows a blank image when a download fails.
   */
  private final ImageLoader imageLoader = new ImageLoader().blankImageWhenFail();

  public TipAdapter(List<UserReview> itemsList, int itemLayoutId, Context context) {
    super(itemsList, itemLayoutId, context);
  }

  @Override
  public void instantiateView(View v, final UserReview userReview) {
    TextView authorView = (TextView) v.findViewById(R.id.author);
    // getUpdatedAt, getAuthor and getMessage must all be non-null here, because they are formatted
    // or trimmed directly. An author of "anonymous" gives the line "anonymous on " followed by the
    // date.
    String date = FastDateFormat.getDateInstance(FastDateFormat.MEDIUM).format(userReview.getUpdatedAt());
    authorView.setText(userReview.getAuthor().trim() + " on " + date);

    TextView messageView = (TextView) v.findViewById(R.id.tipMessage);
    messageView.setText(userReview.getMessage().trim());

    ImageView image = (ImageView) v.findViewById(R.id.userIcon);
    // Cleared before any load, so a view passed in again does not keep an earlier row's icon when
    // no new one is loaded.
    image.setImageDrawable(null);
    if (userReview instanceof Checkin) {
      // For an unauthenticated user, a checkin row keeps the cleared, empty icon.
      if (Authenticator.get().isAuthenticated()) {
        AccountOptionsData.loadProfilePhoto(image);
      }
    } else {
      if (!Strings.isNullOrEmpty(userReview.getIconUrl())) {
        ImageDownloadService.get().loadImage(userReview.getIconUrl(), image, ImageView.ScaleType.FIT_CENTER, imageLoader);
      }
    }
  }
}
