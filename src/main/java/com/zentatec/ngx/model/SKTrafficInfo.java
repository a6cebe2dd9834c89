package com.zentatec.ngx.model;

/**
 * Class describing the traffic info details.
 * 
 */
public class SKTrafficInfo {

	/**
	 * Array element index is used to filter the road network.
	 */
	private int segmentIndex;

	/**
	 * Level 10 tileNumber - ArrayIndex is used to filter the road network.
	 */
	private int tileNumber;

	/**
	 * direction of traffic that this info refers to
	 */
	private boolean direction;

	/**
	 * Speed class is the speed enumerator given in the color dictionary.
	 * (Example: -1-no traffic,0-disconnected, 1-10 km/h,2-15 km/h.... 16- 120
	 * km/h).
	 */
	private int trafficClass;

	/**
	 * Empty constructor.
	 */
	public SKTrafficInfo() {

	}

	/**
	 * Constructs a traffic info element .
	 * 
	 * @param tileNumber
	 *            Traffic info tile number.
	 * @param segmentIndex
	 *            Segment index within the current tile.
	 * @param direction
	 *            true=source2dest,false=dest2source.
	 * @param trafficClass
	 *            Traffic speed class inside the current tile.
	 */
	public SKTrafficInfo(int tileNumber, int segmentIndex, boolean direction,
			int trafficClass) {

		// The constructor's parameter order is tile number first, then segment index; swapping
		// them still compiles because both are int.
		this.tileNumber = tileNumber;
		this.segmentIndex = segmentIndex;
		// true means source-to-destination and false means destination-to-source, as the
		// constructor's documentation states.
		this.direction = direction;
		// -1 means no traffic and 0 means disconnected; positive classes stand for speed ranges.
		this.trafficClass = trafficClass;
	}

	/**
	 * Returns the index of the segment within current tile.
	 * 
	 * @return the index of the segment within current tile.
	 */
	public int getSegmentIndex() {

		return segmentIndex;
	}

	/**
	 * Returns the tile number.
	 * 
	 * @return the tile number.
	 */
	public int getTileNumber() {

		return tileNumber;
	}

	/**
	 * Returns traffic speed class inside current tile.
	 * 
	 * @return traffic speed class inside current tile.
	 */
	public int getTrafficClass() {

		return trafficClass;
	}

	/**
	 * Returns whether the traffic info refers to the same direction of the
	 * segment.
	 * 
	 * @return true if the traffic info refers to the same direction of the
	 *         segment.
	 */
	public boolean isDirection() {

		// The no-argument constructor leaves this false, which means destination-to-source.
		return direction;
	}

	/**
	 * Sets whether the traffic info should refer to the same direction of the
	 * segment.
	 * 
	 * @param direction
	 *            Set to true if the traffic info should refer to the same
	 *            direction of the segment.
	 */
	public void setDirection(boolean direction) {

		this.direction = direction;
	}

	/**
	 * Sets the index of the segment within current tile.
	 * 
	 * @param segmentIndex
	 *            the index of the segment within current tile.
	 */
	public void setSegmentIndex(int segmentIndex) {

		this.segmentIndex = segmentIndex;
	}

	/**
	 * Sets the tile number.
	 * 
	 * @param tileNumber
	 *            the tile number.
	 */
	public void setTileNumber(int tileNumber) {

		this.tileNumber = tileNumber;
	}

	/**
	 * Sets the traffic speed class inside current tile.
	 * 
	 * @param trafficClass
	 *            the traffic speed class inside current tile.
	 */
	public void setTrafficClass(int trafficClass) {

		this.trafficClass = trafficClass;
	}

}
