/*
 * Represents every destination of one location type as a single activity item. Its id is the enum
 * constant's name, its name is the type's plural name, and its icon comes from the type.
 */
package com.valvovio.droidguide.world.location;

import com.valvovio.droidguide.world.ActivityItem;

/**
 * An ActivityItem standing for all destinations of one location type.
 */
public class DestinationsGroup implements ActivityItem {
    private final LocationSnippet.LocType locType;
    private final String byline;

    public DestinationsGroup(LocationSnippet.LocType locType, String byline) {
        this.locType = locType;
        this.byline = byline;
    }

    @Override
    public String getByline() {
        return byline;
    }

    @Override
    public String getIcon() {
        return locType.getIcon();
    }

    @Override
    public String getId() {
        return locType.name();
    }

    @Override
    public String getName() {
        return locType.getNamePlural();
    }
}
