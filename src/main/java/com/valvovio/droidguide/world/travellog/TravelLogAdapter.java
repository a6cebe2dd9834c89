/*
 * Renders TravelLogActivity's day groups as heading rows and their checkins as child rows. It
 * reads the activity's shared group list on every call, so a refill shows up after
 * notifyDataSetChanged. Heading rows show the group's date string. Child rows show the title, an
 * optional image, the HH:mm time and the message.
 */
package com.valvovio.droidguide.world.travellog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvovio.barone.EllipsizingTextView;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.location.Checkin;
import com.valvovio.droidguide.world.travellog.TravelLogActivity.CheckinsGroup;

import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

public class TravelLogAdapter extends BaseExpandableListAdapter {
  /**
   * 24-hour clock in the default time zone, e.g. 18:05. The date itself comes from the group
   * heading.
   */
  protected static final FastDateFormat hourDateFormat = FastDateFormat.getInstance("HH:mm");

  /**
   * Same list object as the activity's checkinsSortedByDay, never copied.
   */
  private List<CheckinsGroup> groups;

  private ImageDownloadService imageDownloadService;

  private LayoutInflater mInflater;

  public TravelLogAdapter(Context context, List<CheckinsGroup> groups) {
    this.groups = groups;
    imageDownloadService = ImageDownloadService.get(context);
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return groups.get(groupPosition).getCheckins().get(childPosition);
  }

  /**
   * The id equals the child's position within its group.
   */
  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  /**
   * A single child view type, so any recycled convertView is a travel_log_item.
   */
  @Override
  public int getChildType(int groupPosition, int childPosition) {
    return 0;
  }

  /**
   * Return a checkin view filled with the checkin's data, reusing the given
   * view if there is one.
   */
  @Override
  public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
      ViewGroup parent) {
    View view;
    if (convertView == null) {
      view = mInflater.inflate(R.layout.travel_log_item, null);
    } else {
      view = convertView;
    }
    Checkin checkin = (Checkin) getChild(groupPosition, childPosition);
    ((TextView) view.findViewById(R.id.original_location_name)).setText(checkin.getTitle());
    ImageView imageView = (ImageView) view.findViewById(R.id.icon);
    // An image is requested when either a local URI or a picture URL exists. Otherwise the
    // recycled view's old image is cleared and the icon hidden.
    if (checkin.getLocalImageUri() != null || checkin.getPictureUrl() != null) {
      imageDownloadService.addImage(checkin, imageView);
    } else {
      imageView.setImageDrawable(null);
      imageView.setVisibility(View.GONE);
    }
    String checkinTimeString = hourDateFormat.format(checkin.getDateCreated());
    ((TextView) view.findViewById(R.id.time)).setText(checkinTimeString);
    ((EllipsizingTextView) view.findViewById(R.id.description)).setText(checkin.getMessage());
    return view;
  }

  @Override
  public int getChildTypeCount() {
    return 1;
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
    return groupPosition;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    TextView headingText;
    // A recycled view is cast straight to TextView, so group_date_item's root must be a TextView.
    if (convertView == null) {
      headingText = (TextView) mInflater.inflate(R.layout.group_date_item, null);
    } else {
      headingText = (TextView) convertView;
    }
    CheckinsGroup group = (CheckinsGroup) getGroup(groupPosition);
    headingText.setText(group.getDateString());
    return headingText;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }
}
