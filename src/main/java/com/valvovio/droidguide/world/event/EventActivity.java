/*
 * Shows the detail screen for one event, whose id arrives in the "event" intent extra. onCreate
 * loads the event from EventsService and resolves its venue POI once. It then sets the current
 * location from the event's parent id and builds, from that data, the property rows, Book button,
 * description view, navigation bar, open-POI button and image. The options menu adds map and share
 * actions that read the same event field, so it backs out when onCreate has already finished the
 * activity for an unknown id.
 */
package com.valvovio.droidguide.world.event;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.InternalWebView;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.PlaceActivity;
import com.valvovio.droidguide.world.Property;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.map.MapActivity;

import java.util.List;

import javax.annotation.Nonnull;

public class EventActivity extends GuideTrackedFragmentActivity {
  /**
   * Set in onCreate. It is null when the id was not found, and in that case the activity is
   * finishing.
   */
  Event event;

  @Nonnull
  private List<Property> getDirectionProperties(Poi poi) {
    if (poi == null) {
      return Lists.newArrayList();
    } else {
      List<Property> properties = locationStore.getPropertiesForPlace(poi);
      final List<Property> directions = Lists.newArrayList();
      for (Property p : properties) {
        if (p.isDirection()) {
          if (p.isAddress()) {
            p.setTargetPoi(poi);
          }
          directions.add(p);
        }
      }
      return directions;
    }
  }

  /**
   * Needs both event and the location set by onCreate. The description passed in is the
   * HTML-escaped form.
   */
  final String getShareMessage() {
    return getString(R.string.event_share,
        event.getName(), getLocation().getName(), event.getWebsiteUrl(),
        event.getDateAndTime(), event.getLocationName(), event.getDescriptionHTML());
  }

  private void setupBookButton() {
    Button bookButton = (Button) findViewById(R.id.book);
    // The URL is read once here. The listener records the tracking event before opening the URL.
    if (event.isBookable()) {
      final String url = event.getBookingUrl();
      bookButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          trackEvent("Book", "BookTickets", event.getName(), 0);
          UrlDispatcher.openUrl(url, EventActivity.this);
        }
      });
    } else {
      bookButton.setVisibility(View.GONE);
    }
  }

  private void setupOpenPoiButton(final Poi poi) {
    View button = findViewById(R.id.open_poi);
    // Without a venue POI the button is removed from the layout.
    if (poi != null) {
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          UrlDispatcher.dispatch(EventActivity.this, poi);
        }
      });
    } else {
      button.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.event);

    String eventId = getIntent().getExtras().getString("event");
    // Returns null for an id that is not in the table, which is handled just below.
    event = EventsService.get().getEvent(eventId);
    if (event == null) {
      Toast.makeText(this, R.string.event_invalid_link, Toast.LENGTH_SHORT).show();
      // finish() does not stop this method, so the else branch is what keeps the rest from running
      // on a null event.
      finish();
    } else {
      // Looked up once and shared by the location row, the direction rows and the open-POI button.
      // It may be null when the event has no venue.
      Poi targetPoi = event.getTargetPoi(locationStore);

      // Must come before the getLocation() calls below, in the navigation setup and later in
      // getShareMessage.
      setLocation(event.getParentId());

      TextView title = (TextView) findViewById(R.id.event_name);
      title.setText(event.getName());

      ImageView icon = (ImageView) findViewById(R.id.event_type);
      icon.setImageResource(R.drawable.ic_event_generic);

      LinearLayout fieldContainer = (LinearLayout) findViewById(R.id.container);

      List<Property> properties = Lists.newArrayList();

      properties.add(new Property(getString(R.string.event_label_dateandtime),
          event.getDateAndTime()));

      Property location = new Property(getString(R.string.event_label_location),
          event.getLocationName());
      location.setTargetPoi(targetPoi);
      properties.add(location);

      // Directions to the target POI, if there is one.
      for (Property direction: getDirectionProperties(targetPoi)) {
        properties.add(direction);
      }

      setupBookButton();

      Property webReference = new Property(getString(R.string.event_label_website),
          event.getWebsiteUrl());
      // Giving the website row a target as well as a value makes it link out to the event's
      // external page.
      webReference.setTarget(event.getWebsiteUrl());

      properties.add(webReference);
      // Renders every collected property into the container in the order added: date, location,
      // directions, website.
      PlaceActivity.addFieldsToLayout(fieldContainer, properties, event, this, false);

      ((InternalWebView) findViewById(R.id.event_intro)).loadHtml(event.getDescriptionHTML());

      MenuUtil.prepareListNavigationMode(this, getSupportActionBar(), getLocation(),
          event.getName(), locationStore);

      setupOpenPoiButton(targetPoi);

      ImageDownloadService.get().loadImage(event.getPictureUrl(),
          (ImageView) findViewById(R.id.image), ImageView.ScaleType.CENTER);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // onCreate may have finished the activity for an unknown event. Returning false shows no menu
    // and avoids reading a null event.
    if (isFinishing()) {
      return false;
    }
    MenuUtil.addDefaultMenuItems(this, menu);
    MenuItem mapItem = menu.add(R.string.presentplaces_title_on_map).setIcon(R.drawable.menu_map);
    MenuItemCompat.setShowAsAction(mapItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    mapItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Opens the map focused on this event's id under the "poi" type.
        Intent intent = MapActivity.getMapIntent(EventActivity.this, "poi", event.getId(), null);
        startActivity(intent);
        return true;
      }
    });
    MenuItem shareItem = menu.add(R.string.share);
    shareItem.setIcon(R.drawable.menu_share);
    shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        UrlDispatcher.shareText(event.getName(), getShareMessage(), R.string.share_event,
            EventActivity.this);
        return true;
      }
    });

    return true;
  }
}
