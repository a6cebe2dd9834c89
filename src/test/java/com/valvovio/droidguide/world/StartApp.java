/*
 * Runs as a JUnit test but acts as a launcher. It starts a GuideServer and sets droidguide.server
 * to the server's URL. It then builds SplashActivity, follows the intent the splash starts, and
 * builds that screen. Next it runs the main looper for about three seconds, lays out the window
 * and prints every visible TextView that has text. SplashActivityTest reuses waitForNextActivity.
 */
package com.valvovio.droidguide.world;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standins.server.GuideServer;

/**
 * The README's start command: starts the stand-in server, points the app at it, launches the app
 * from its launcher in Robolectric and prints what the first screen shows. -Dlaunch=later starts
 * as a later launch (first launch done).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    // Integer.getInteger falls back to 0 when the port property is unset or not an integer.
    GuideServer server = GuideServer.start(Integer.getInteger("port", 0),
        new File("target/server-data"));
    // Set before any screen below is built.
    System.setProperty("droidguide.server", server.getUrl());
    System.out.println("Stand-in server: " + server.getUrl());
    if ("later".equals(System.getProperty("launch"))) {
      SplashActivity.setFirstLaunch(false);
    }
    Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    Intent next = waitForNextActivity(splash);
    // The started intent only names a class, so the class is loaded by name to build that screen
    // with the same intent.
    Class<?> screen = Class.forName(next.getComponent().getClassName());
    Activity first = Robolectric.buildActivity(screen.asSubclass(Activity.class), next).setup()
        .get();
    // Let the screen's background loading finish.
    for (int i = 0; i < 120; i++) {
      // 120 rounds of idling plus a 25 ms sleep come to about three seconds of wall time.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
    }
    System.out.println("First screen: " + screen.getSimpleName());
    View root = first.getWindow().getDecorView();
    // Measures and lays out the whole window at a fixed 480 by 800 before its texts are printed.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    printTexts(root, "  ");
    server.stop();
  }

  static Intent waitForNextActivity(Activity activity) throws InterruptedException {
    // Polls up to 400 times with 25 ms sleeps, about ten seconds. It idles the main looper each
    // time so that work posted there, such as a delayed start, can run.
    for (int i = 0; i < 400; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(activity).getNextStartedActivity();
      if (next != null) {
        return next;
      }
      Thread.sleep(25);
    }
    throw new AssertionError("No screen started by " + activity);
  }

  private static void printTexts(View view, String indent) {
    // An invisible or gone view skips its whole subtree, so texts inside hidden containers are
    // never printed.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(indent + view.getClass().getSimpleName() + ": "
          + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        // Children keep the same indent, so the output is a flat list rather than a nested one.
        printTexts(group.getChildAt(i), indent);
      }
    }
  }
}
