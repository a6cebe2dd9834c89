/*
 * Binds Searchable items into rows of the place_list_item layout, each showing a thumbnail, a
 * name, an optional byline, a snippet and a row of colored badges. The constructor copies the
 * given list into a new list typed as Searchable, so ArrayAdapter can hold any subtype and later
 * reorder its own copy. getView inflates a row only when no recycled row is passed in, and sets
 * the row's fixed visibility at that point. It then fills the content of every row, and
 * setupTagsContainer rebuilds the badges from the item's concrete type. The withByline flag is
 * fixed at construction and decides both the row setup and whether byline text is set.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.world.citywalks.CityWalk;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.layer.Layer;
import com.valvovio.droidguide.world.location.HtmlPage;
import com.valvovio.droidguide.world.location.Searchable;
import com.valvovio.droidguide.world.search.TagManager;

import java.util.Calendar;
import java.util.List;

public class SearchableAdapter extends ArrayAdapter<Searchable> {
  protected final LayoutInflater inflater;
  protected final ImageDownloadService imageDownloadService;

  protected final TagManager tagManager;

  protected final boolean withByline;

  public SearchableAdapter(Context context, TagManager tagManager,
      List<? extends Searchable> searchables, boolean withByline) {
    super(context, R.layout.place_list_item, repackageItems(searchables));
    inflater = LayoutInflater.from(context);
    imageDownloadService = ImageDownloadService.get();
    this.tagManager = tagManager;
    this.withByline = withByline;
  }

  /**
   * A List<? extends Searchable> cannot be passed where List<Searchable> is expected, so the items
   * are copied into a new list. Sorting or changing the adapter's list therefore never touches the
   * caller's list.
   */
  private static List<Searchable> repackageItems(List<? extends Searchable> items) {
    List<Searchable> list = Lists.newArrayList();
    list.addAll(items);
    return list;
  }

  /**
   * Earlier badges are cleared first because a recycled row still holds the badges of its previous
   * item. Each branch below adds at most one badge, so a row shows zero or one badge.
   */
  private void setupTagsContainer(BadgesLayout container, Searchable item) {
    container.removeAllViews();
    if (item instanceof HtmlPage) {
      HtmlPage htmlPage = (HtmlPage) item;
      if (htmlPage.isFestival()) {
        Calendar nextFestivalDate = htmlPage.getNextFestivalDate();
        if (nextFestivalDate != null) {
          String dateString = PlaceListView.DATE_FORMAT.format(nextFestivalDate);
          // The badge is blue when the next festival date is before the current time plus 14 days,
          // otherwise gray. For example, a festival 10 days out is blue and one 20 days out is
          // gray, and a date already past is also blue.
          Calendar inTwoWeeks = Calendar.getInstance();
          inTwoWeeks.add(Calendar.DATE, 14);
          if (nextFestivalDate.before(inTwoWeeks)) {
            container.addBadge(dateString, BadgesLayout.TagType.BLUE);
          } else {
            container.addBadge(dateString, BadgesLayout.TagType.GRAY);
          }
        }
      } else if (htmlPage.isArt()) {
        String museumName = htmlPage.getMuseumName();
        // The museum badge is added only when Strings.isNullOrEmpty is false for the name.
        if (!Strings.isNullOrEmpty(museumName)) {
          container.addBadge(museumName, BadgesLayout.TagType.GRAY);
        }
      }
    } else if (item instanceof CityWalk) {
      CityWalk cityWalk = (CityWalk) item;
      // Only walks created by the current user get a badge: gray for public, blue for private.
      if (cityWalk.isCreatedByCurrentUser()) {
        if (cityWalk.isPublic()) {
          container.addBadge(getContext().getString(R.string.public_label), BadgesLayout.TagType.GRAY);
        } else {
          container
              .addBadge(getContext().getString(R.string.private_label), BadgesLayout.TagType.BLUE);
        }
      }
    } else if (item instanceof Layer) {
      Layer layer = (Layer) item;
      // Promotion takes precedence, so a layer that is both promoted and premium shows only the
      // blue promoted badge.
      if (layer.shouldPromote()) {
        container.addBadge(getContext().getString(R.string.promoted), BadgesLayout.TagType.BLUE);
      } else if (layer.isPremium()) {
        container.addBadge(getContext().getString(R.string.premium), BadgesLayout.TagType.GREEN);
      }
    }
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    // This setup runs only for freshly inflated rows. Because withByline never changes for an
    // adapter, recycled rows already carry the same hidden views.
    if (view == null) {
      view = inflater.inflate(R.layout.place_list_item, null);
      final View distanceView = view.findViewById(R.id.distance);
      distanceView.setVisibility(View.GONE);
      if (!withByline) {
        view.findViewById(R.id.byline).setVisibility(View.GONE);
        TextView intro = (TextView) view.findViewById(R.id.intro);
        int maxLinesForIntro =
            App.get().getResources().getInteger(R.integer.max_num_lines_for_list_item_intro);
        // Without a byline the intro may use one line more than the configured maximum, so a
        // configured value of 2 allows 3 lines.
        intro.setMaxLines(maxLinesForIntro + 1);
      }
    }

    Searchable item = getItem(position);

    ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail);
    // The image id goes through Strings.nullToEmpty before loading. The thumbnail URL is passed
    // along with it.
    String imageId = Strings.nullToEmpty(item.getImageId());
    imageDownloadService.loadThumbnailImage(imageId, tagManager.getLocationStore(),
        item.getThumbnailUrl(), imageView, ImageView.ScaleType.CENTER_CROP);

    final TextView textView = (TextView) (view.findViewById(R.id.name));
    textView.setText(item.getName());

    // When withByline is false the byline view stays GONE from inflation and its text is never
    // set.
    if (withByline) {
      ((TextView) view.findViewById(R.id.byline)).setText(item.getByline());
    }

    setupTagsContainer((BadgesLayout) view.findViewById(R.id.tagsLayoutContainer), item);
    TextView textViewIntro = (TextView) view.findViewById(R.id.intro);
    textViewIntro.setVisibility(View.VISIBLE);
    textViewIntro.setText(item.getSnippet());

    return view;
  }
}
