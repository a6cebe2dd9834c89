package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valvovio.droidguide.world.authentication.SignUpFirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

  @Test
  public void firstLaunchOpensTheSignUpSplashAndLaterLaunchesTheWorldGuideList() {
    App app = App.get();
    assertTrue(SplashActivity.isFirstLaunch());
    Intent first = SplashActivity.createStartIntent(app, SplashActivity.isFirstLaunch());
    assertEquals(SignUpFirstActivity.class.getName(), first.getComponent().getClassName());

    SplashActivity.setFirstLaunch(false);
    assertFalse(SplashActivity.isFirstLaunch());
    Intent later = SplashActivity.createStartIntent(app, SplashActivity.isFirstLaunch());
    assertEquals(GuideListActivity.class.getName(), later.getComponent().getClassName());
    assertEquals("world", later.getStringExtra("guide"));
  }
}
