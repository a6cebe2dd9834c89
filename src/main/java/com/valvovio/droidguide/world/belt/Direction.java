/*
 * Splits relative angles into four quadrants, each carrying the tone frequency BeltService plays
 * for it, and normalizes angles to about ±180 degrees.
 */
package com.valvovio.droidguide.world.belt;

public enum Direction {
	FORWARD(40), LEFT(60), BACK(80), RIGHT(100);

	/**
	 * Quadrants: (45, 135] is RIGHT, (-45, 45] is FORWARD, (-135, -45] is LEFT, and the rest is
	 * BACK; for example, 100 gives RIGHT.
	 */
	public static Direction getClosestTo(float angle) {
		angle = normalizeAngle(angle);
		Direction direction;
		if (angle > 135) {
			direction = BACK;
		} else if (angle > 45) {
			direction = RIGHT;
		} else if (angle > -45) {
			direction = FORWARD;
		} else if (angle > -135) {
			direction = LEFT;
		} else {
			direction = BACK;
		}
		return direction;
	}

	/**
	 * @return in interval [-180, 180]
	 */
	public static float normalizeAngle(float a) {
		// Adding 1440 first keeps inputs down to -1440 non-negative before the modulo; for
		// example, -90 becomes 1350 % 360 = 270, which returns -90.
		a = (a + 360 * 4) % 360;
		return a > 180 ? a - 360 : a;
	}

	final int frequencyHz;

	private Direction(int frequencyHz) {
		this.frequencyHz = frequencyHz;
	}

	public int getFrequencyHz() {
		return frequencyHz;
	}
}
