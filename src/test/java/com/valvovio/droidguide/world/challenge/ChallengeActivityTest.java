/*
 * Robolectric tests for the challenge screen and for challenge dates. A helper writes a one-item
 * JSON list into the challenge service's cache file, has the service load it, and returns the
 * challenge at index 0. The screen receives its challenge as an integer index into that loaded
 * list, together with a guide id. For that reason the cache is prepared before the activity is
 * built.
 */
package com.valvovio.droidguide.world.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ChallengeActivityTest {
  /** Caches a list of one lighthouse challenge from the given start date and loads it. */
  private static Challenge cacheChallengeStarting(String startDate) throws Exception {
    LocationStoreInstaller.installBundledGuide();
    // Dates are month/day/year. The end date lies far ahead, so only the start date decides
    // whether the challenge is running today.
    String json = "[{\"Published\":\"true\",\"Title\":\"Climb the lighthouse\",\"Category\":\"sights\","
        + "\"Image\":\"\",\"Description\":\"<p>All 120 steps</p>\",\"Location\":\"Port_Amsel\","
        + "\"Type\":\"location\",\"Start_Date\":\"" + startDate + "\",\"End_Date\":\"12/31/2099\"}]";
    // The file is written before maybePrepareChallenges runs so that the service's load picks up
    // this list, in which the single entry sits at index 0.
    Files.asCharSink(ChallengeService.get(App.get()).getChallengesCacheFile(), Charsets.UTF_8)
        .write(json);
    ChallengeService.get(App.get()).maybePrepareChallenges();
    return ChallengeService.get(App.get()).getChallenge(0);
  }

  @Test
  public void theCachedListOpensAChallengeByIndex() throws Exception {
    // A start in 2000 and an end in 2099 put today inside the range, so the days left come out
    // positive.
    assertTrue(cacheChallengeStarting("01/01/2000").getDaysLeft() > 0);

    // The screen is given list index 0, not the challenge itself, so it has to look the challenge
    // up in the list loaded by the helper.
    Intent intent = new Intent(App.get(), ChallengeActivity.class).putExtra("challenge", 0)
        .putExtra("guide", "world");
    ChallengeActivity activity =
        Robolectric.buildActivity(ChallengeActivity.class, intent).setup().get();
    assertEquals("Climb the lighthouse",
        ((TextView) activity.findViewById(R.id.challengeTitle)).getText().toString());
  }

  @Test
  public void aChallengeThatHasNotStartedIsNotValid() throws Exception {
    // A start in 2098 lies ahead of today, so the challenge is not valid even though its end date
    // is later still.
    assertFalse(cacheChallengeStarting("01/01/2098").isValid());
  }

  @Test
  public void theScreenWithoutAChallengeIndexCloses() throws Exception {
    LocationStoreInstaller.installBundledGuide();
    // No challenge extra is given. The test expects the screen to finish itself during setup
    // instead of showing anything.
    Intent intent = new Intent(App.get(), ChallengeActivity.class).putExtra("guide", "world");
    ChallengeActivity activity =
        Robolectric.buildActivity(ChallengeActivity.class, intent).setup().get();
    assertTrue(activity.isFinishing());
  }
}
