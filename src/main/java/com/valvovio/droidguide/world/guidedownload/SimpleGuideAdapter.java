/*
 * List adapter for pairs of guide manifest and location snippet. Each row uses the guide_item
 * layout filled by GuideAdapter.loadListItemView from the snippet, then shows the manifest's HTML
 * size text in the detail view.
 */
package com.valvovio.droidguide.world.guidedownload;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.location.LocationSnippet;

import java.util.List;

/**
 * Shows guides together with their download size.
 */
public class SimpleGuideAdapter extends ArrayAdapter<Pair<GuideManifest, LocationSnippet>> {

  private final LayoutInflater inflater;

  public SimpleGuideAdapter(Context context, List<Pair<GuideManifest, LocationSnippet>> values) {
    super(context, R.layout.guide_item, values);
    inflater = LayoutInflater.from(context);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      // Recycled rows are reused; new ones are inflated without attaching to a parent.
      convertView = inflater.inflate(R.layout.guide_item, null);
    }

    Pair<GuideManifest, LocationSnippet> guides = getItem(position);
    GuideAdapter.loadListItemView(convertView, guides.second, false, false);
    TextView detail = (TextView) convertView.findViewById(R.id.detail);
    // Visibility is set on every bind, so a reused row always shows the size text set below.
    detail.setVisibility(View.VISIBLE);
    detail.setText(guides.first.getSize());

    return convertView;
  }
}
