package com.valvovio.droidguide.world.tip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.tip.OwnTipListActivity.CheckinsGroup;

import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * The user's own check-ins in OwnTipListActivity: one header per day, the day's check-ins under it
 * (place, time, message and photo). Reads the activity's list of groups directly, so the
 * activity calls notifyDataSetChanged after changing it.
 */
public class CheckinsAdapter extends BaseExpandableListAdapter {
  /**
   * Only the time of day: the group header already carries the date.
   */
  private static final FastDateFormat HOUR_FORMAT = FastDateFormat.getInstance("HH:mm");

  /**
   * Held by reference, not copied, so the adapter sees every change the activity makes to this
   * list.
   */
  private final List<CheckinsGroup> groups;
  private final LayoutInflater inflater;

  public CheckinsAdapter(OwnTipListActivity activity, List<CheckinsGroup> groups) {
    this.groups = groups;
    inflater = activity.getLayoutInflater();
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    // Assumes every element in a group's check-in list is a Checkin, since getChildView casts it
    // without a check.
    return groups.get(groupPosition).getCheckins().get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // Child ids are only unique within one group. Two days can both have a child with id 0, which
    // is acceptable only because hasStableIds returns false.
    return childPosition;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
      ViewGroup parent) {
    View view = convertView != null ? convertView : inflater.inflate(R.layout.own_tip_item, parent, false);
    Checkin checkin = (Checkin) getChild(groupPosition, childPosition);

    // A check-in without a place (a tip about the location) is titled by its location.
    TextView title = (TextView) view.findViewById(R.id.own_tip_title);
    String titleText = checkin.getTitle();
    title.setText(titleText);
    // Visibility is set on every bind because a recycled row may have been hidden by an earlier
    // check-in with no title.
    title.setVisibility(Strings.isNullOrEmpty(titleText) ? View.GONE : View.VISIBLE);

    ((TextView) view.findViewById(R.id.own_tip_time)).setText(HOUR_FORMAT.format(checkin.getDateCreated()));

    TextView message = (TextView) view.findViewById(R.id.own_tip_message);
    message.setText(checkin.getMessage());
    // Null and empty messages both hide the line. The visibility is reset each time, for the same
    // recycling reason as the title.
    message.setVisibility(Strings.isNullOrEmpty(checkin.getMessage()) ? View.GONE : View.VISIBLE);

    // A recycled row may still show another check-in's photo: it is cleared before loading.
    ImageView image = (ImageView) view.findViewById(R.id.own_tip_image);
    image.setImageDrawable(null);
    if (checkin.hasImage()) {
      image.setVisibility(View.VISIBLE);
      ImageDownloadService.get().loadCheckinImage(checkin, image);
    } else {
      image.setVisibility(View.GONE);
    }
    return view;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return groups.get(groupPosition).getCheckins().size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return groups.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return groups.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    // Group ids are positions too, so they shift when a day is added or removed.
    return groupPosition;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    View view = convertView != null ? convertView : inflater.inflate(R.layout.own_tip_group, parent, false);
    CheckinsGroup group = (CheckinsGroup) getGroup(groupPosition);
    ((TextView) view.findViewById(R.id.own_tip_date)).setText(group.getDateString());
    return view;
  }

  /**
   * Ids are positions, which change when a check-in is removed.
   */
  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    // Check-ins must stay selectable, or the list never reports clicks on them.
    return true;
  }
}
