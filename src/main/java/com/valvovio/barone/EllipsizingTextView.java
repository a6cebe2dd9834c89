package com.valvovio.barone;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that cuts multi-line text at its maxLines and ends the last line with an ellipsis,
 * breaking at a word where it can. Spans of the text (as from Html.fromHtml) are kept. The full
 * text is kept and cut again whenever the text, width, padding or maxLines change.
 */
public class EllipsizingTextView extends TextView {
  private static final String ELLIPSIS = "\u2026";

  // No field initializers: TextView's constructor sets the text and maxLines from the layout
  // through the overridden methods below before they would run. The settings are kept here
  // because TextView's getters for them need API 16.
  private CharSequence fullText;
  private int maxLines;
  private float spacingMult;
  private float spacingAdd;
  private boolean spacingSet;
  private boolean fontPaddingExcluded;
  private boolean stale;
  private boolean settingEllipsizedText;

  public EllipsizingTextView(Context context) {
    super(context);
  }

  public EllipsizingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
    // Our own setText of the cut text also comes through here; without this guard fullText would
    // become the shortened text and the rest would be lost for later cuts.
    if (!settingEllipsizedText) {
      fullText = text;
      stale = true;
    }
  }

  @Override
  public void setMaxLines(int maxLines) {
    super.setMaxLines(maxLines);
    this.maxLines = maxLines;
    stale = true;
  }

  @Override
  public void setLineSpacing(float add, float mult) {
    super.setLineSpacing(add, mult);
    spacingAdd = add;
    spacingMult = mult;
    spacingSet = true;
    stale = true;
  }

  @Override
  public void setIncludeFontPadding(boolean includepad) {
    super.setIncludeFontPadding(includepad);
    fontPaddingExcluded = !includepad;
    stale = true;
  }

  @Override
  public void setPadding(int left, int top, int right, int bottom) {
    super.setPadding(left, top, right, bottom);
    stale = true;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (w != oldw) {
      stale = true;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (stale) {
      ellipsize();
    }
    super.onDraw(canvas);
  }

  /**
   * Shows the full text, or, when it takes more than maxLines at the current width, the longest
   * start of it that fits in maxLines with the ellipsis.
   */
  private void ellipsize() {
    int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
    if (width <= 0 || fullText == null) {
      // Not laid out yet; cut once the width is known.
      return;
    }
    // Cleared only after the width check, so a view that is not laid out yet still cuts on its
    // first draw with a width.
    stale = false;
    CharSequence shown = fullText;
    // maxLines of 0 (never set) or Integer.MAX_VALUE (no limit) shows the whole text.
    if (maxLines > 0 && maxLines < Integer.MAX_VALUE) {
      Layout layout = createWorkingLayout(fullText, width);
      if (layout.getLineCount() > maxLines) {
        // Start from the text on the first maxLines lines; with maxLines 3 this ends where line
        // index 2 ends.
        CharSequence kept = trimEnd(fullText.subSequence(0, layout.getLineEnd(maxLines - 1)));
        // The ellipsis can push the last line over, so words come off the end until text plus
        // ellipsis fits; if nothing fits, the ellipsis shows alone.
        while (kept.length() > 0
            && createWorkingLayout(withEllipsis(kept), width).getLineCount() > maxLines) {
          kept = trimEnd(kept.subSequence(0, previousBreak(kept)));
        }
        shown = withEllipsis(kept);
      }
    }
    // Plain text is compared, so a span-only difference does not set the text again and cause
    // another layout and draw.
    if (!shown.toString().equals(getText().toString())) {
      settingEllipsizedText = true;
      try {
        setText(shown);
      } finally {
        settingEllipsizedText = false;
      }
    }
  }

  @SuppressWarnings("deprecation")
  private Layout createWorkingLayout(CharSequence text, int width) {
    // Uses the view's paint, spacing and font padding so line counts agree with what TextView
    // draws; 1.0 and 0.0 mean no extra spacing.
    return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
        spacingSet ? spacingMult : 1.0f, spacingSet ? spacingAdd : 0.0f, !fontPaddingExcluded);
  }

  private static CharSequence withEllipsis(CharSequence text) {
    return new SpannableStringBuilder(text).append(ELLIPSIS);
  }

  /**
   * The end of the last whole word before the text's end, or one character less when the text
   * has no break.
   */
  private static int previousBreak(CharSequence text) {
    // The result is always below the text's length, so each pass of the loop in ellipsize shortens
    // the text and the loop ends; text of length 1 gives 0.
    for (int i = text.length() - 1; i > 0; i--) {
      if (Character.isWhitespace(text.charAt(i))) {
        return i;
      }
    }
    return text.length() - 1;
  }

  /**
   * Trailing whitespace goes so the ellipsis follows the last word directly.
   */
  private static CharSequence trimEnd(CharSequence text) {
    int end = text.length();
    while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
      end--;
    }
    return text.subSequence(0, end);
  }
}
