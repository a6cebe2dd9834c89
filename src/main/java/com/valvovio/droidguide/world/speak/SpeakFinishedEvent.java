/*
 * An empty event posted on the bus when the final sentence finishes playing.
 */
package com.valvovio.droidguide.world.speak;

public class SpeakFinishedEvent {
}
