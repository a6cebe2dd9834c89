/*
 * A mutable pairing of an activity's data with the location it belongs to. CandidateWrapper takes
 * the id and coordinates from the location and the score from the activity data.
 */
package com.valvovio.droidguide.world.suggestions;

import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.LocationSnippet;

public class LocAndActivities
{
	ActivityData activityData;
	LocationSnippet location;

	public LocAndActivities(ActivityData activityData, LocationSnippet location)
	{
		this.activityData = activityData;
		this.location = location;
	}

	public ActivityData getActivityData()
	{
		return activityData;
	}

	public LocationSnippet getLocation()
	{
		return location;
	}

	public void setActivityData(ActivityData activityData)
	{
		this.activityData = activityData;
	}

	public void setLocation(LocationSnippet location)
	{
		this.location = location;
	}

}
