package com.valvovio.droidguide.world.location;

/**
 * Methods that are supported by a location child.
 */
public interface LocationChild extends Searchable {

	/**
	 * May return null when the parent is one of the ignored guide IDs.
	 */
	String getParentId();
}
