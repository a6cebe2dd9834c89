package com.valvovio.barone;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fills the width it is given and takes the height that keeps its image's
 * aspect ratio, so a photo shows whole at full width. Without an image, or with an image of no
 * intrinsic size, it measures like a plain ImageView.
 */
public class ScalingImageView extends ImageView {

  public ScalingImageView(Context context) {
    super(context);
  }

  public ScalingImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScalingImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Drawable drawable = getDrawable();
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    // An UNSPECIFIED width gives no size to fill, and a drawable without an intrinsic size reports
    // -1, which gives no ratio.
    if (drawable == null || widthMode == MeasureSpec.UNSPECIFIED
        || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int imageWidth = width - getPaddingLeft() - getPaddingRight();
    // For a width of 1080 with no padding and a 400 x 300 image, the height is 1080 * 300 / 400 =
    // 810.
    int imageHeight = Math.round(
        (float) imageWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
    int height = imageHeight + getPaddingTop() + getPaddingBottom();
    // A fixed height or a height limit from the parent still applies; the width stays full.
    setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
  }
}
