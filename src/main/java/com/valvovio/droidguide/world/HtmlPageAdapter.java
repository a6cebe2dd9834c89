/*
 * Fills list rows for HtmlPage items, reusing recycled row views. Each row gets a thumbnail loaded
 * by ImageLoader under the page's image id, read on demand from the LocationStore, plus the page's
 * name and byline. It also gets a badge built from its next festival date or its museum name.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.image.ImageLoader.BitmapLoadOperation;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.location.HtmlPage;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.util.Calendar;
import java.util.List;

public class HtmlPageAdapter extends ArrayAdapter<HtmlPage> {
  protected final ImageLoader imageLoader;
  protected final Context context;
  protected final LayoutInflater inflater;
  protected final LocationStore locationStore;

  public HtmlPageAdapter(LayoutInflater inflater, ImageLoader imageLoader, Context context,
                         LocationStore locationStore, List<HtmlPage> objects) {
    super(context, R.layout.html_page_entry, objects);
    this.inflater = inflater;
    this.imageLoader = imageLoader;
    this.context = context;
    this.locationStore = locationStore;
  }

  /**
   * The container is cleared first because recycled rows still hold the badges of an earlier page.
   * Pages that are neither festivals nor art get no badge, and a festival without a next date gets
   * none either.
   */
  private void setupTagsContainer(BadgesLayout tagsContainer, HtmlPage htmlPage) {
    tagsContainer.removeAllViews();

    if (htmlPage.isFestival()) {
      Calendar calendar = htmlPage.getNextFestivalDate();
      if (calendar != null) {
        String dateString = PlaceListView.DATE_FORMAT.format(calendar);

        Calendar inTwoWeeks = Calendar.getInstance();
        inTwoWeeks.add(Calendar.DAY_OF_MONTH, 14);

        // With today as day 0, a festival on day 10 is before day 14 and gets the "Other tags"
        // style, while one on day 20 gets "Subtype". Past dates also count as before.
        if (calendar.before(inTwoWeeks)) {
          tagsContainer.addBadge(dateString, "Other tags");
        } else {
          tagsContainer.addBadge(dateString, "Subtype");
        }
      }
      return;
    }

    if (htmlPage.isArt()) {
      String name = htmlPage.getMuseumName();
      if (!Strings.isNullOrEmpty(name)) {
        tagsContainer.addBadge(name, "Subtype");
      }
      return;
    }
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.html_page_entry, null);
      View tagsScrollView = convertView.findViewById(R.id.TagsHscrollView);
      // The tag scroller is hidden only when a row view is first inflated.
      tagsScrollView.setVisibility(View.GONE);
    }
    HtmlPage htmlPage = getItem(position);

    ImageView imageView = (ImageView) convertView.findViewById(R.id.Image);
    // nullToEmpty keeps the load key non-null, and the final local lets the load operation below
    // capture it.
    final String imageId = Strings.nullToEmpty(htmlPage.getImageId());
    // The image id is the key for this load.
    imageLoader.loadThumbnailImage(imageView, imageView.getScaleType(), imageId,
        new BitmapLoadOperation() {
          @Override public Bitmap getBitmap() {
            return ImageUtils.loadThumbnailImageAndLogErrors(locationStore, imageId);
          }
        });
    
    TextView nameView = (TextView) convertView.findViewById(R.id.NameText);
    nameView.setText(htmlPage.getName());

    TextView bylineView = (TextView) convertView.findViewById(R.id.BylineText);
    bylineView.setText(htmlPage.getByline());

    BadgesLayout tagsContainer = (BadgesLayout) convertView.findViewById(R.id.TagsContainer);
    setupTagsContainer(tagsContainer, htmlPage);

    return convertView;
  }
}
