/*
 * Feeds an expandable list with two groups, downloaded guides then available guides, which
 * `setGroups` rebuilds from already-filtered lists. Each guide row shows a name, a snippet, an
 * update alert and a thumbnail through the static `loadListItemView`. The name gets the parent's
 * name appended when its id was recorded as a repeated name across both lists. An empty group
 * still reports one child, a placeholder row whose message comes from the group and the current
 * filter text. `setGroups` must run before any guide row is drawn, because the duplicate-name set
 * is only assigned there.
 */
package com.valvovio.droidguide.world.guidedownload;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.location.LocationSnippet;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class GuideAdapter extends BaseExpandableListAdapter {
  private static final int NOTHING_HERE_ITEM_TYPE = 0;
  private static final int GUIDE_ITEM_TYPE = 1;

  private final List<GuideGroup> groups = Lists.newArrayList();
  private final LayoutInflater layoutInflater;
  /**
   * Ids of guides whose name already appeared earlier in the downloaded-then-available order;
   * assigned only in setGroups.
   */
  private Set<String> idsWithDuplicateNames;
  // There is a runtime dependency on this being non-null in loadListItemView
  // So always initialize it
  private Set<LocationSnippet> updateableGuides = Sets.newHashSet();
  /**
   * Filter text from the latest setGroups call, handed to the group when building the placeholder
   * message.
   */
  private String filterText = null;

  public GuideAdapter(Activity context) {
    layoutInflater = context.getLayoutInflater();
  }

  /**
   * Appends the parent name after a comma only when asked and the parent name is non-empty, e.g.
   * "Paris" with parent "France" gives "Paris, France".
   */
  private static String getDisplayName(LocationSnippet guide, boolean includeParentName) {
    String result = guide.getName();
    if (includeParentName) {
      String parentName = guide.getParentName();
      if (!Strings.isNullOrEmpty(parentName)) {
        result += ", " + parentName;
      }
    }
    return result;
  }

  /**
   * Reuses the recycled row when given one, so every field the row shows must be set again by
   * loadListItemView.
   */
  private View getGuideView(int groupPosition, int childPosition, View convertView,
                            ViewGroup parent) {
    GuideGroup guideGroup = groups.get(groupPosition);
    LocationSnippet guide = guideGroup.getGuides().get(childPosition);
    if (convertView == null) {
      convertView = layoutInflater.inflate(R.layout.guide_item, parent, false);
    }

    loadListItemView(convertView, guide);
    return convertView;
  }

  /**
   * Scans the lists in the order given and records the id of every guide whose name was already
   * seen, so the first holder of a name is not included. With "Springfield" in both lists, only
   * the available one's id is returned.
   */
  private Set<String> getIdsWithDuplicateNames(List<LocationSnippet>... guidesArray) {
    Set<String> result = Sets.newHashSet();
    Set<String> names = Sets.newHashSet();
    for (List<LocationSnippet> guides : guidesArray) {
      for (LocationSnippet guide : guides) {
        String name = guide.getName();
        if (names.contains(name)) {
          result.add(guide.getId());
        } else {
          names.add(name);
        }
      }
    }
    return result;
  }

  /**
   * The recycled view is only reused for this row type, since getChildType and getChildTypeCount
   * keep the two layouts apart.
   */
  private View getNothingHereView(int groupPosition, String filterText, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = layoutInflater.inflate(R.layout.nothing_here_item, parent, false);
    }
    TextView textView = (TextView) convertView.findViewById(R.id.message);
    textView.setText(groups.get(groupPosition).getNothingHereText(filterText));
    return convertView;
  }

  /**
   * Sets every child view of the row each time, including hiding the update alert with GONE, so a
   * recycled row keeps nothing from the guide it showed before.
   */
  public static void loadListItemView(
      View view, LocationSnippet guide, boolean addParentToName, boolean showUpdateAlert) {
    ((TextView) view.findViewById(R.id.name)).setText(getDisplayName(guide, addParentToName));
    ((TextView) view.findViewById(R.id.subtext)).setText(guide.getSnippet());
    view.findViewById(R.id.updateableAlert).setVisibility(showUpdateAlert ? View.VISIBLE : View.GONE);
    ImageView image = (ImageView) view.findViewById(R.id.image);
    String url = guide.getThumbnailUrl();
    ImageDownloadService.get().loadImage(url, image, ImageView.ScaleType.CENTER_CROP);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    // Placeholder rows have no backing guide, so null is returned for them rather than indexing
    // into an empty list.
    return getChildType(groupPosition, childPosition) == NOTHING_HERE_ITEM_TYPE ? null : groups.get(
        groupPosition).getGuides().get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    int itemType = getChildType(groupPosition, childPosition);
    if (itemType == NOTHING_HERE_ITEM_TYPE) {
      // Placeholder ids put the group position in the upper 32 bits, e.g. group 1 gives
      // 4294967296, so each group's placeholder gets its own id.
      return (long) groupPosition << 32;
    }
    GuideGroup guideGroup = groups.get(groupPosition);
    LocationSnippet guide = guideGroup.getGuides().get(childPosition);
    // Guide rows take their id from the hash of the guide id, which keeps an id tied to a guide
    // when setGroups reorders the lists, as hasStableIds promises.
    return guide.getId().hashCode();
  }

  @Override
  public int getChildType(int groupPosition, int childPosition) {
    GuideGroup guideGroup = groups.get(groupPosition);
    if (guideGroup.getGuides().isEmpty()) {
      // An empty group exposes only position 0, matching the count of 1 from getChildrenCount; any
      // other position is rejected.
      if (childPosition != 0) {
        throw new IllegalStateException(
            "Requesting illegal child of empty group: " + groupPosition + " " + childPosition);
      }
      return NOTHING_HERE_ITEM_TYPE;
    }
    return GUIDE_ITEM_TYPE;
  }

  @Override
  public int getChildTypeCount() {
    // Two layouts, placeholder and guide, matching the two item type constants.
    return 2;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                           View convertView, ViewGroup parent) {
    int itemType = getChildType(groupPosition, childPosition);
    if (itemType == NOTHING_HERE_ITEM_TYPE) {
      return getNothingHereView(groupPosition, filterText, convertView, parent);
    }
    return getGuideView(groupPosition, childPosition, convertView, parent);
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // Never returns 0, so an empty group still expands to its single placeholder row.
    return Math.max(1, groups.get(groupPosition).getGuides().size());
  }

  @Override
  public Object getGroup(int groupPosition) {
    return groups.get(groupPosition);
  }

  /**
   * Returns null when no group has the type, for example before setGroups has run.
   */
  @Nullable
  public GuideGroup getGroupByType(int type) {
    for (GuideGroup group : groups) {
      if (type == group.getType()) {
        return group;
      }
    }
    return null;
  }

  @Override
  public int getGroupCount() {
    return groups.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    GuideGroup guideGroup = groups.get(groupPosition);
    // The group type serves as the group id, so the downloaded and available groups keep their ids
    // whatever their position.
    return guideGroup.getType();
  }

  /**
   * Returns -1 when no group has the type.
   */
  public int getGroupPosition(int type) {
    for (int i = 0; i < groups.size(); i++) {
      if (type == groups.get(i).getType()) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                           ViewGroup parent) {
    if (convertView == null) {
      convertView = layoutInflater.inflate(R.layout.place_list_group_item, parent, false);
    }
    ((TextView) convertView.findViewById(R.id.name)).setText(
        groups.get(groupPosition).getText(isExpanded));
    return convertView;
  }

  public boolean hasDuplicateName(LocationSnippet guide) {
    return idsWithDuplicateNames.contains(guide.getId());
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  /**
   * Appends the parent name only to guides recorded as repeated names and shows the alert only for
   * guides in the updateable set.
   */
  protected void loadListItemView(View view, LocationSnippet guide) {
    loadListItemView(view, guide, hasDuplicateName(guide), updateableGuides.contains(guide));
  }

  public void setGroups(List<LocationSnippet> filteredDownloadedGuides,
                        List<LocationSnippet> filteredAvailableGuides,
                        Set<LocationSnippet> newUpdateableGuides, String filterText) {
    groups.clear();
    groups.add(new GuideGroup(GuideGroup.DOWNLOADED_TYPE, filteredDownloadedGuides));
    groups.add(new GuideGroup(GuideGroup.AVAILABLE_TYPE, filteredAvailableGuides));
    // The downloaded list is scanned first, so a name found in both lists marks the available
    // entry.
    idsWithDuplicateNames = getIdsWithDuplicateNames(
        filteredDownloadedGuides, filteredAvailableGuides);
    // Keeps the caller's set as is; the field must not be left null because loadListItemView calls
    // contains on it.
    updateableGuides = newUpdateableGuides;
    this.filterText = filterText;
  }
}
