/*
 * Measures and places the children in rows. onMeasure and onLayout apply the same wrap test to the
 * same widths, margins included, so the rows drawn are the rows measured, and onLayout relies on
 * the sizes onMeasure left on each child. Both passes cast every child's layout params to
 * MarginLayoutParams, which the params overrides below guarantee for children added through this
 * layout.
 */
package com.valvovio.barone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewGroup that places its children left to right and starts a new row whenever the next
 * child would not fit in the width left. Each row is as tall as its tallest child. Children's
 * margins and the layout's padding are respected; gone children take no room.
 */
public class FlowLayout extends ViewGroup {

  public FlowLayout(Context context) {
    super(context);
  }

  public FlowLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    // Without a width limit everything goes in one row.
    int maxRowWidth = widthMode == MeasureSpec.UNSPECIFIED
        ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();

    int rowWidth = 0;
    int rowHeight = 0;
    int widestRow = 0;
    int totalHeight = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      // Each child is measured against the whole parent spec with no width used, so it does not
      // shrink to the room left in its row.
      measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
      MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
      int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
      int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
      // The rowWidth > 0 test stops a child wider than the limit from leaving an empty row behind.
      // With a limit of 100 and widths 60, 50 and 120, the rows hold 60, then 50, then 120 alone,
      // and the widest row is 120.
      if (rowWidth > 0 && rowWidth + childWidth > maxRowWidth) {
        widestRow = Math.max(widestRow, rowWidth);
        totalHeight += rowHeight;
        rowWidth = 0;
        rowHeight = 0;
      }
      rowWidth += childWidth;
      rowHeight = Math.max(rowHeight, childHeight);
    }
    // The last row is never closed inside the loop, so it is counted here; with no visible
    // children both stay 0 and only the padding counts.
    widestRow = Math.max(widestRow, rowWidth);
    totalHeight += rowHeight;

    int width = widestRow + getPaddingLeft() + getPaddingRight();
    int height = totalHeight + getPaddingTop() + getPaddingBottom();
    // resolveSize keeps an exact spec's size, caps the result at an at-most limit and otherwise
    // uses the content size.
    setMeasuredDimension(
        resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
        resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int left = getPaddingLeft();
    // The right edge is relative to this view, since children are laid out in its own coordinates.
    int maxRight = r - l - getPaddingRight();
    int x = left;
    int y = getPaddingTop();
    int rowHeight = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
      int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
      int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
      // Same rule as in onMeasure, but tested against the width this view was actually given.
      if (x > left && x + childWidth > maxRight) {
        x = left;
        y += rowHeight;
        rowHeight = 0;
      }
      int childLeft = x + lp.leftMargin;
      int childTop = y + lp.topMargin;
      child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
          childTop + child.getMeasuredHeight());
      x += childWidth;
      rowHeight = Math.max(rowHeight, childHeight);
    }
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    return p instanceof MarginLayoutParams;
  }

  @Override
  protected LayoutParams generateDefaultLayoutParams() {
    return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new MarginLayoutParams(getContext(), attrs);
  }

  @Override
  protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
    if (p instanceof MarginLayoutParams) {
      return new MarginLayoutParams((MarginLayoutParams) p);
    }
    // Params of other types keep their width and height and get zero margins.
    return new MarginLayoutParams(p);
  }
}
