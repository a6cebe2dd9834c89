/*
 * Defines the sort modes a screen can offer, each tied to a view id and a caption string resource.
 * getByViewId turns a selected view back into a mode, and callers then ask the mode for a
 * comparator: getPlaceComparator orders Features, and getSearchableComparator orders Searchables.
 * The base methods return null, and only some constants override them, so callers must expect
 * null. For example, TYPE and REGION override neither. The hotel branches of SCORE and PRICE read
 * room availabilities from HotelBookingService once, when the comparator is built, and not on each
 * comparison. mattersLocation is true only for DISTANCE.
 */
package com.valvovio.droidguide.world.sort;

import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableMap;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.booking.Availability;
import com.valvovio.droidguide.world.booking.HotelBookingService;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.HtmlPage;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Searchable;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public enum SortType {
  /**
   * Orders by name, ignoring case, in ascending order.
   */
  ALPHA(R.id.alpha_sort, R.string.alpha_sort) {
    @Override
    public Comparator<? super Searchable> getSearchableComparator() {
      return new Comparator<Searchable>() {
        @Override
        public int compare(Searchable a, Searchable b) {
          return a.getName().compareToIgnoreCase(b.getName());
        }
      };
    }
  },
  /**
   * Orders from the highest score to the lowest, using a Feature's per-activity score when an
   * activity is given.
   */
  SCORE(R.id.score_sort, R.string.score_sort) {
    @Override
    public Comparator<Feature> getPlaceComparator(LocationSnippet location,
                                                  final ActivityData activityData) {
      final Comparator<Feature> comparator;
      // For hotels, the availability map is fetched once for this location. If the fetch returns
      // null, availability is left out of the ordering entirely.
      if (activityData != null && activityData.isHotels()) {
        final Map<String, Availability> availabilities =
            HotelBookingService.getInstance().getAvailabilities(location.getId());
        final String activityDataId = activityData.getActivityId();
        final Set<String> withAvailability = availabilities == null ? null : availabilities.keySet();
        comparator = new Comparator<Feature>() {
          @Override
          public int compare(Feature a, Feature b) {
            ComparisonChain comparison = ComparisonChain.start();
            // A Feature whose booking code is among the available keys comes before one whose code
            // is not, whatever their scores.
            if (withAvailability != null) {
              // Availabilities first.
              comparison = comparison
                  .compareTrueFirst(withAvailability.contains(a.getBookingCode()),
                      withAvailability.contains(b.getBookingCode()));
            }
            // The arguments are passed as b then a so higher scores come first: with A at 0.8 and
            // B at 0.5, compare(0.5, 0.8) is negative and A sorts ahead.
            comparison = comparison
                // If sorting by activity, hotels that are better for that activity go first.
                .compare(b.scoreForTag(activityDataId), a.scoreForTag(activityDataId));

            return comparison.result();
          }
        };
      } else if (activityData != null) {
        final String activityDataId = activityData.getActivityId();
        comparator = new Comparator<Feature>() {
          @Override
          public int compare(Feature a, Feature b) {
            // This is a descending score for the chosen activity, without the availability step.
            return Double.compare(b.scoreForTag(activityDataId), a.scoreForTag(activityDataId));
          }
        };
      } else {
        comparator = new Comparator<Feature>() {
          @Override
          public int compare(Feature a, Feature b) {
            // With no activity, the Feature's overall score decides, highest first.
            return Double.compare(b.getScore(), a.getScore());
          }
        };
      }
      return comparator;
    }

    @Override
    public Comparator<? super Searchable> getSearchableComparator() {
      return new Comparator<Searchable>() {
        @Override
        public int compare(Searchable lhs, Searchable rhs) {
          // Searchables are ordered by overall score, highest first.
          return Double.compare(rhs.getScore(), lhs.getScore());
        }
      };
    }
  },
  /**
   * Only this mode reports that it depends on the user's location.
   */
  DISTANCE(R.id.distance_sort, R.string.distance_sort) {
    @Override
    public boolean mattersLocation() {
      return true;
    }

    @Override
    public Comparator<? super Searchable> getSearchableComparator() {
      return new Comparator<Searchable>() {
        @Override
        public int compare(Searchable lhs, Searchable rhs) {
          // Places come before anything else and are ordered by ascending distance among
          // themselves. Two non-Places compare as equal.
          if (lhs instanceof Place) {
            if (rhs instanceof Place) {
              return Double.compare(((Place) lhs).getDistance(), ((Place) rhs).getDistance());
            }
            return -1;
          } else if (rhs instanceof Place) {
            return 1;
          }
          return 0;
        }
      };
    }
  },
  /**
   * This mode and REGION keep the base behaviour, so both comparator getters return null for them.
   */
  TYPE(R.id.type_sort, R.string.type_sort),
  REGION(R.id.location_sort, R.string.location_sort),
  /**
   * Orders from the cheapest to the dearest. For hotels, rooms with known availability come first,
   * with a chain of tie-breakers.
   */
  PRICE(R.id.price_sort, R.string.price_sort) {
    @Override
    public Comparator<Feature> getPlaceComparator(LocationSnippet location,
                                                  ActivityData activityData) {
      final Comparator<Feature> comparator;
      if (activityData != null && activityData.isHotels()) {
        final Map<String, Availability> fetchedAvailabilities = HotelBookingService.getInstance()
            .getAvailabilities(location.getId());
        // ImmutableMap.copyOf takes a snapshot, so every comparison in one sort sees the same
        // availabilities.
        final Map<String, Availability> availabilities =
            fetchedAvailabilities == null ? null : ImmutableMap.copyOf(fetchedAvailabilities);
        comparator = new Comparator<Feature>() {
          @Override
          public int compare(Feature a, Feature b) {
            ComparisonChain comparison = ComparisonChain.start();
            if (availabilities != null) {
              final Availability availabilityA = availabilities.get(a.getBookingCode());
              final Availability availabilityB = availabilities.get(b.getBookingCode());
              // This is a reference comparison. When both are null, or both are the same object,
              // the availability step adds nothing and the chain falls through to the price
              // fields.
              if (availabilityA != availabilityB) {
                // Availabilities first.
                comparison = comparison
                    .compareTrueFirst(availabilityA != null, availabilityB != null);
                // Only when both have availability does the lower minimum price win. For example,
                // 80 beats 120.
                if (availabilityA != null && availabilityB != null) {
                  comparison = comparison
                      // Cheaper ones with availability first.
                      .compare(availabilityA.getMinPrice(), availabilityB.getMinPrice());
                }
              }
            }
            final double aPriceValue = a.getPriceValue();
            final double bPriceValue = b.getPriceValue();
            // A zero price value sorts after any non-zero one, then price values ascend, then the
            // price text (null read as empty), then the name. For example, A at 0 and B at 40 puts
            // B first.
            return comparison
                // Prefer non-zero PriceValue.
                .compareTrueFirst(aPriceValue != 0, bPriceValue != 0)
                // Cheaper ones first.
                .compare(aPriceValue, bPriceValue)
                // Then by the price text.
                .compare(Strings.nullToEmpty(a.getPrice()), Strings.nullToEmpty(b.getPrice()))
                // Finally by name.
                .compare(a.getName(), b.getName())
                .result();
          }
        };
      } else {
        comparator = new Comparator<Feature>() {
          @Override
          public int compare(Feature a, Feature b) {
            // Outside hotels it is a plain ascending price value, so a zero price sorts first
            // here.
            return Double.compare(a.getPriceValue(), b.getPriceValue());
          }
        };
      }
      return comparator;
    }

    @Override
    public Comparator<? super Searchable> getSearchableComparator() {
      return new Comparator<Searchable>() {
        @Override
        public int compare(Searchable lhs, Searchable rhs) {
          // Places precede non-Places and are ordered by ascending price value. Two non-Places are
          // equal.
          if (lhs instanceof Place) {
            if (rhs instanceof Place) {
              Place lhsPlace = (Place) lhs;
              Place rhsPlace = (Place) rhs;
              return Double.compare(lhsPlace.getPriceValue(), rhsPlace.getPriceValue());
            }
            return -1;
          } else if (rhs instanceof Place) {
            return 1;
          }
          return 0;
        }
      };
    }
  },
  TIME(R.id.time_sort, R.string.time) {
    @Override
    public Comparator<? super Searchable> getSearchableComparator() {
      return new Comparator<Searchable>() {
        @Override
        public int compare(Searchable a, Searchable b) {
          // Two HtmlPages are ordered by festival score, highest first. Any other pairing falls
          // back to overall score, highest first.
          if (a instanceof HtmlPage && b instanceof HtmlPage) {
            HtmlPage aPage = (HtmlPage) a;
            HtmlPage bPage = (HtmlPage) b;
            return bPage.getFestivalScore().compareTo(aPage.getFestivalScore());
          }
          return Double.compare(b.getScore(), a.getScore());
        }
      };
    }
  };

  /**
   * This is the view id matched by getByViewId. captionId is the string resource naming the mode.
   */
  final int viewId;
  final int captionId;

  SortType(int viewId, int captionId) {
    this.viewId = viewId;
    this.captionId = captionId;
  }

  /**
   * Scans the constants in declaration order and returns the first one whose view id matches, or
   * null when none does.
   */
  public static SortType getByViewId(int viewId) {
    SortType sort = null;
    for (SortType sortType : SortType.values()) {
      if (sortType.viewId == viewId) {
        sort = sortType;
        break;
      }
    }
    return sort;
  }

  public Comparator<Feature> getPlaceComparator(LocationSnippet location,
                                                ActivityData activityData) {
    // Implement this for each SortType that is intended to be used for sorting Features.
    return null;
  }

  public Comparator<? super Searchable> getSearchableComparator() {
    // Implement this for each SortType that is intended to be used for sorting Searchables.
    return null;
  }

  public boolean mattersLocation() {
    // Implement this and make return true for SortTypes that matter location. By default "false".
    return false;
  }
}
