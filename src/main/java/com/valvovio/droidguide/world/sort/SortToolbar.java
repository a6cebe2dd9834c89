package com.valvovio.droidguide.world.sort;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvovio.droidguide.world.R;

/**
 * A row of buttons, one per {@link SortType}, each with the sort's view id and caption. The
 * selected sort's button stands out. Choosing a button, by a click or by
 * {@link #setSelectedButton(SortType...)}, tells the listener which sort to apply. Screens hide
 * the sorts that make no sense for them.
 */
public class SortToolbar extends LinearLayout {
  /**
   * Told each time a sort is chosen.
   */
  public interface OnSortSelectedListener {
    void onSortSelected(SortType sortType);
  }

  private OnSortSelectedListener onSortSelectedListener;
  private SortType selected;

  public SortToolbar(Context context) {
    this(context, null);
  }

  public SortToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    setBackgroundColor(getResources().getColor(R.color.sort_toolbar_background));
    // One button per sort, in enum order. Each button's id is the sort's viewId, which getButton
    // relies on, so viewIds must be unique within the toolbar.
    for (SortType sortType : SortType.values()) {
      addView(createButton(sortType));
    }
  }

  public void setOnSortSelectedListener(OnSortSelectedListener listener) {
    onSortSelectedListener = listener;
  }

  /**
   * Selects the first of the given sorts whose button is not hidden (the first given when all
   * are hidden) and tells the listener, also when it was selected already, so the caller's list
   * gets sorted.
   */
  public void setSelectedButton(SortType... preferred) {
    if (preferred.length == 0) {
      return;
    }
    // Fallback used when every given sort is hidden.
    SortType chosen = preferred[0];
    for (SortType sortType : preferred) {
      // Only GONE counts as hidden, which is what hideButton sets.
      if (getButton(sortType).getVisibility() != GONE) {
        chosen = sortType;
        break;
      }
    }
    // Selects the current sort again too, so the listener is always told.
    select(chosen);
  }

  /**
   * Hides the sort's button, for a list that cannot be sorted that way.
   */
  public void hideButton(SortType sortType) {
    getButton(sortType).setVisibility(GONE);
  }

  private View getButton(SortType sortType) {
    return findViewById(sortType.viewId);
  }

  private void select(SortType sortType) {
    selected = sortType;
    for (SortType each : SortType.values()) {
      // Exactly one button is selected, and the selected state drives the colours set in
      // createButton.
      getButton(each).setSelected(each == sortType);
    }
    if (onSortSelectedListener != null) {
      onSortSelectedListener.onSortSelected(sortType);
    }
  }

  private TextView createButton(SortType sortType) {
    Context context = getContext();
    Resources resources = context.getResources();
    TextView button = new TextView(context);
    button.setId(sortType.viewId);
    button.setText(sortType.captionId);
    button.setGravity(Gravity.CENTER);
    button.setSingleLine();
    button.setEllipsize(TextUtils.TruncateAt.END);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    // getDimension already gives pixels, so the size is set in px to avoid scaling it twice.
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        resources.getDimension(R.dimen.sort_button_text_size));
    int padding = resources.getDimensionPixelSize(R.dimen.sort_button_padding);
    button.setPadding(padding, padding, padding, padding);

    int selectedText = resources.getColor(R.color.sort_button_selected_text);
    int normalText = resources.getColor(R.color.sort_button_text);
    // The first matching state wins. The selected state must therefore come before the empty one,
    // which matches everything.
    button.setTextColor(new ColorStateList(
        new int[][] {new int[] {android.R.attr.state_selected}, new int[0]},
        new int[] {selectedText, normalText}));
    StateListDrawable background = new StateListDrawable();
    background.addState(new int[] {android.R.attr.state_selected},
        new ColorDrawable(resources.getColor(R.color.sort_button_selected_background)));
    background.addState(new int[0], new ColorDrawable(0));
    button.setBackgroundDrawable(background);

    button.setClickable(true);
    button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        SortType clicked = SortType.getByViewId(v.getId());
        // A click on the current sort does nothing, unlike setSelectedButton.
        if (clicked != null && clicked != selected) {
          select(clicked);
        }
      }
    });
    // Width 0 with weight 1, so shown buttons share the row equally and a GONE button leaves its
    // share to the others.
    button.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
    return button;
  }
}
