package com.valvovio.droidguide.world;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.valvovio.barone.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Shows a place's tags as small coloured badges, wrapped into rows. Each badge is a rounded
 * label whose colour comes from its {@link TagType}; empty texts add no badge.
 */
public class BadgesLayout extends FlowLayout {
  /**
   * The badge colours, each with a text colour that reads on it.
   */
  public enum TagType {
    ORANGE(R.color.badge_orange, R.color.badge_text_light),
    BLUE(R.color.badge_blue, R.color.badge_text_light),
    GREEN(R.color.badge_green, R.color.badge_text_light),
    GRAY(R.color.badge_gray, R.color.badge_text_dark),
    GOLD_CROWN(R.color.badge_gold, R.color.badge_text_dark),
    SILVER_CROWN(R.color.badge_silver, R.color.badge_text_dark);

    final int backgroundColorId;
    final int textColorId;

    TagType(int backgroundColorId, int textColorId) {
      this.backgroundColorId = backgroundColorId;
      this.textColorId = textColorId;
    }

    /**
     * The type for a tag style name: "Other tags" are blue, "Subtype" and any other style gray.
     */
    static TagType forStyleName(String styleName) {
      // A null style name falls through to gray, since the constant is compared with it.
      if ("Other tags".equals(styleName)) {
        return BLUE;
      }
      return GRAY;
    }
  }

  public BadgesLayout(Context context) {
    super(context);
  }

  public BadgesLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BadgesLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Adds one badge with the given text; a null or empty text adds nothing.
   */
  public void addBadge(String text, TagType type) {
    if (Strings.isNullOrEmpty(text)) {
      return;
    }
    addView(createBadge(text, type));
  }

  /**
   * Adds one badge showing all the given texts, comma-separated; null, empty texts and an empty
   * or null list add nothing.
   */
  public void addBadge(@Nullable List<String> texts, TagType type) {
    if (texts == null) {
      return;
    }
    List<String> shown = new ArrayList<String>();
    for (String text : texts) {
      if (!Strings.isNullOrEmpty(text)) {
        shown.add(text);
      }
    }
    if (!shown.isEmpty()) {
      // Blank entries are dropped before joining, so ["a", "", "b"] shows "a, b" rather than "a, ,
      // b".
      addBadge(Joiner.on(", ").join(shown), type);
    }
  }

  /**
   * Adds one badge in the colour of a tag style ("Other tags", "Subtype").
   */
  public void addBadge(String text, String styleName) {
    addBadge(text, TagType.forStyleName(styleName));
  }

  private TextView createBadge(String text, TagType type) {
    Context context = getContext();
    Resources resources = context.getResources();
    TextView badge = new TextView(context);
    badge.setText(text);
    // One line, cut with an ellipsis at the end, so a long tag never makes its badge taller than
    // the others in its row.
    badge.setSingleLine();
    badge.setEllipsize(TextUtils.TruncateAt.END);
    // getDimension already returns pixels, so the size is given in pixels; giving sp would scale
    // it a second time.
    badge.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        resources.getDimension(R.dimen.badge_text_size));
    badge.setTextColor(resources.getColor(type.textColorId));

    // Each badge gets its own drawable, since colours differ per badge.
    GradientDrawable background = new GradientDrawable();
    background.setColor(resources.getColor(type.backgroundColorId));
    background.setCornerRadius(resources.getDimension(R.dimen.badge_corner_radius));
    // setBackgroundDrawable also exists on API levels that lack setBackground.
    badge.setBackgroundDrawable(background);

    int paddingH = resources.getDimensionPixelSize(R.dimen.badge_padding_horizontal);
    int paddingV = resources.getDimensionPixelSize(R.dimen.badge_padding_vertical);
    badge.setPadding(paddingH, paddingV, paddingH, paddingV);

    int spacing = resources.getDimensionPixelSize(R.dimen.badge_spacing);
    // Margins only on the right and bottom, so badges are spaced from the next one and the next
    // row. No gap is added before the first badge or above the first row.
    MarginLayoutParams params = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    params.rightMargin = spacing;
    params.bottomMargin = spacing;
    badge.setLayoutParams(params);
    return badge;
  }
}
