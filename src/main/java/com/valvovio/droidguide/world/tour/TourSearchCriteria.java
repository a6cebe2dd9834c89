/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.valvovio.droidguide.world.tour;

public class TourSearchCriteria {
}
