/*
 * An empty event posted on the bus when the text-to-speech engine initialises successfully.
 */
package com.valvovio.droidguide.world.speak;

public class SpeakInitDoneEvent {
}
