package com.valvovio.droidguide.world.locationstore;

/**
 * Thrown when a guide database is too old.
 */
public class DatabaseIsOldException extends Exception {

}
