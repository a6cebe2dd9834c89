/*
 * Builds the location of the app's main expansion file inside its OBB directory, reading the
 * installed version code from the package manager on each call.
 */
package com.valvovio.droidguide.world.expansion;

import android.content.Context;
import android.content.pm.PackageManager;

import com.valvovio.droidguide.world.App;

import java.io.File;

/**
 * The app's main expansion file: "main.<versionCode>.<package>.obb" in the app's OBB directory.
 */
public class Expansion {
  public static File getExpansionFile() {
    Context context = App.get();
    int versionCode;
    try {
      versionCode = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // Lookup failure is rethrown unchecked, so callers need not handle it.
      throw new IllegalStateException(e);
    }
    // For example, version code 12 gives "main.12.<package>.obb".
    return new File(context.getObbDir(),
        "main." + versionCode + "." + context.getPackageName() + ".obb");
  }
}
