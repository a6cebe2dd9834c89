/*
 * Checks how Direction maps an angle to one of four tones and how it normalizes angles.
 */
package com.valvovio.droidguide.world.belt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DirectionTest {
  @Test
  public void theAngleToTheTargetPicksTheToneOfItsQuarter() {
    assertEquals(Direction.FORWARD, Direction.getClosestTo(45));
    // 45 still counts as forward and 46 as right, so the boundary angle belongs to the forward
    // quarter.
    assertEquals(Direction.RIGHT, Direction.getClosestTo(46));
    assertEquals(Direction.BACK, Direction.getClosestTo(-170));
    // 270 is taken as -90, so it falls in the left quarter.
    assertEquals(Direction.LEFT, Direction.getClosestTo(270));
    assertEquals(40, Direction.FORWARD.getFrequencyHz());
    assertEquals(60, Direction.LEFT.getFrequencyHz());
    assertEquals(80, Direction.BACK.getFrequencyHz());
    assertEquals(100, Direction.RIGHT.getFrequencyHz());
    // Adding one full turn to -450 gives -90.
    assertEquals(-90f, Direction.normalizeAngle(-450), 0.001f);
  }
}
