package com.zentatec.ngx.model;

/**
 * This is the ways to represent the answer given by the routing server
 * 
 * */
public class SKRouteJsonAnswer {
	
	/**
	 * the json answer
	 */
	public String mJsonAnswer;

	/**
	 * the request id
	 */
	public int mUniqueId;
	
	
	/**
	 * Construct a route json answer with given mJsonAnswer and unique id
	 * @param jsonAnswer the json answer
	 * @param uniqueId the request id
	 */
	public SKRouteJsonAnswer(String jsonAnswer, int uniqueId) {
		// The call to super() is implicit here and adds nothing; both public fields can also be
		// changed after construction.
		super();
		this.mJsonAnswer = jsonAnswer;
		this.mUniqueId = uniqueId;
	}

	@Override
	public String toString() {
		// The output puts the request id first, for example "7 - {...}"; a null answer prints as
		// "7 - null".
		return mUniqueId + " - " + mJsonAnswer;
	}

}
