/*
 * Declares an empty public class with no members of its own.
 */
package com.valvovio.droidguide.world.suggestions;

public class SuggestionsProviderOld {
}
