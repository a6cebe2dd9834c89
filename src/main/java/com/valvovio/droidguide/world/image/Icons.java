/*
 * Maps activity tags and suggestion-heading names to drawable resource ids by reflective field
 * lookup on R.drawable, falling back to a default id when no field matches. It also lazily caches
 * the icon dimension in pixels after the first read from resources.
 */
package com.valvovio.droidguide.world.image;

import android.util.Log;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;

import java.lang.reflect.Field;
import java.util.Locale;

import javax.annotation.Nonnull;

public class Icons {
  public static final String GENERIC_ACTIVITY_ICON_NAME = "generic";
  public static final int DEFAULT_ACTIVITY_ICON = R.drawable.ic_act_generic;
  public static final int DEFAULT_SUGGESTIONS_HEADER_ICON = R.drawable.suggestions_header_user;

  public static int iconForActivity(@Nonnull String tag) {
    return iconForActivity(tag, R.drawable.ic_act_generic);
  }

  public static int iconForActivity(@Nonnull String tag, int defaultValue) {
    // Lowercasing with Locale.US keeps the field name independent of the device locale; for
    // example tag "Hiking" looks up field ic_act_hiking.
    tag = tag.toLowerCase(Locale.US);
    int res = defaultValue;
    try {
      Field f = R.drawable.class.getField("ic_act_" + tag);
      res = (Integer) f.get(null);
    } catch (Exception e) {
      Log.w("Valvovio", "No icon for activity: " + tag);
    }

    return res;
  }

  public static int iconForSuggestionsHeading(String name) {
    name = name.toLowerCase(Locale.US);
    int res = DEFAULT_SUGGESTIONS_HEADER_ICON;
    try {
      Field f = R.drawable.class.getField("suggestions_header_" + name);
      res = (Integer) f.get(null);
    } catch (Exception e) {
      Log.w("Valvovio", "No suggestions header icon: " + name);
    }

    return res;
  }

  public static Integer iconSizePx = null;


  public static int iconSize() {
    // Read from resources on the first call and reused afterwards; the float dimension is
    // truncated to int.
    if (iconSizePx == null) {
      iconSizePx = (int) App.get().getResources().getDimension(R.dimen.icon_width_height);
    }
    return iconSizePx;
  }

}
