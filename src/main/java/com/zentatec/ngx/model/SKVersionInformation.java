package com.zentatec.ngx.model;

/**
 * This class stores the information related to available versions of the digital map.
 * 
 */
public class SKVersionInformation implements Comparable<Object> {

	/**
	 * Represents the server identifier of this map version set.
	 */
	public int	versionNumber;
	/**
	 * The minimum revision number for the maps in this version.
	 */
	public int	minRevisionNumber;
	/**
	 * The URL to the associated routing server.
	 */
	public String routingServerURL;
	/**
	 * The URL to the associated name searching server.
	 */
	public String nameBrowserServerURL;
	/**
	 * The name searching service to be used.
	 */
	public String nameBrowserService;
	
	public SKVersionInformation(int vNumber, int rNumber, String rServerURL, String nBrowserServerURL,
			String nBrowserService)
	{
		this.versionNumber = vNumber;
		this.minRevisionNumber = rNumber;
		this.routingServerURL = rServerURL;
		this.nameBrowserServerURL = nBrowserServerURL;
		this.nameBrowserService = nBrowserService;
	}
	
	
	@Override
	public int compareTo(Object other) {
	
		// Ordering uses versionNumber only; the revision and URLs are ignored, so two objects with
		// the same version compare as 0. A non-SKVersionInformation argument throws
		// ClassCastException, and null throws NullPointerException.
		return this.versionNumber == ((SKVersionInformation)other).versionNumber ? 0 : 
			(this.versionNumber > ((SKVersionInformation)other).versionNumber ? 1 : -1);
	}
	
	
	@Override
	public String toString()
	{
		// The label printed is NGVersionInformation, not the class name, so searches of the output
		// need that text.
		return "NGVersionInformation [" + "versionNumber" + "=" + versionNumber + ", " +
				"minRevisionNumber" + "=" + minRevisionNumber + ", " +
				"routingServerURL" + "=" + routingServerURL + ", " +
				"nameBrowserServerURL" + "=" + nameBrowserServerURL + ", " +
				"nameBrowserService" + "=" + nameBrowserService + "]";
	}
}
