/*
 * Lays out four children in a FlowLayout 100 px wide with 5 px padding and checks where they land
 * and how tall the layout measures. One child is GONE, one is taller than the others, and one has
 * a left margin.
 */
package com.valvovio.barone;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.MarginLayoutParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * MarginLayoutParams lets the layout read each child's margins.
   */
  private View child(int width, int height) {
    View view = new View(context);
    view.setLayoutParams(new MarginLayoutParams(width, height));
    return view;
  }

  @Test
  public void childrenWrapIntoRowsThatFitTheWidth() {
    FlowLayout flow = new FlowLayout(context);
    flow.setPadding(5, 5, 5, 5);
    View first = child(40, 10);
    View gone = child(40, 10);
    gone.setVisibility(View.GONE);
    View tall = child(40, 20);
    View wrapped = child(40, 10);
    ((MarginLayoutParams) wrapped.getLayoutParams()).leftMargin = 3;
    flow.addView(first);
    flow.addView(gone);
    flow.addView(tall);
    flow.addView(wrapped);

    // With an exact width and an unspecified height, the measured height is just what the rows
    // need.
    flow.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    flow.layout(0, 0, 100, flow.getMeasuredHeight());

    // 90 px inside the padding: two children fit, the gone one takes no room, the third wraps
    // below the taller one, keeping its margin.
    assertEquals(5, first.getLeft());
    assertEquals(5, first.getTop());
    // 45 is 5 px of padding plus the 40 px first child, with nothing added for the GONE child.
    assertEquals(45, tall.getLeft());
    assertEquals(5, tall.getTop());
    // A third 40 px child would need 120 px of the 90, so it starts a new row at 5 padding + 3
    // margin = 8.
    assertEquals(8, wrapped.getLeft());
    assertEquals(25, wrapped.getTop());
    // Top padding, the first row at the tall child's 20 px, the second row at 10 px, and the
    // bottom padding.
    assertEquals(5 + 20 + 10 + 5, flow.getMeasuredHeight());
  }
}
