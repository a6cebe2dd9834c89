/*
 * Unchecked exception that carries a message about an absent location.
 */
package com.valvovio.droidguide.world.location;

@SuppressWarnings("serial")
public class LocationMissingException extends RuntimeException {

	public LocationMissingException(String msg) {
		super(msg);
	}

}
