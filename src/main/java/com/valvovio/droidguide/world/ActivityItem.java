package com.valvovio.droidguide.world;

/**
 * An entry of a location's activity lists: an activity, a section page or a group of
 * destinations, shown by its name and icon.
 */
public interface ActivityItem {
  String getId();

  /**
   * The text the list shows for the entry, next to its icon.
   */
  String getName();

  /**
   * Retrieves the byline of the item, or null.
   */
  String getByline();

  /**
   * The icon name, looked up as a drawable by {@link com.valvovio.droidguide.world.image.Icons}.
   */
  String getIcon();
}
