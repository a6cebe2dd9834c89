package com.zentatec.ngx.manager;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.listener.SKSearchListener;
import com.zentatec.ngx.model.SKAddress;
import com.zentatec.ngx.util.SKLogging;

/**
 * This class provides search functionality. The search manager will support the following types of search:
 * <ul>
 * <li>Address search: searches for an address given by country, city, street and house number</li>
 * <li> Auto-complete search: allows almost incomplete address search</li>
 * <li> Multi-step search: searches for categories, parent categories or particular POI names</li>
 * <li> Near by search: near by search on a specified point</li>
 * <li> One-line search: searches addresses, streets or POIs from a single search string</li>
 * </ul>
 *
 * @see SKSearchListener
 */
public final class SKSearchManager {

    /**
     * This tag is used for every log line written by this class.
     */
    private static final String TAG = "SkSearchManager";

    /**
     * Search for POIs.
     */
    public static final int SEARCH_TYPE_POIS = 1;

    /**
     * Search for streets.
     */
    public static final int SEARCH_TYPE_STREETS = 2;

    /**
     * Search for POIs and streets.
     */
    public static final int SEARCH_TYPE_POIS_STREETS = 3;

    /**
     * Return the countries list.
     */
    public static final int LIST_LEVEL_COUNTRY = 0;
    /**
     * Return the state list.
     */
    public static final int LIST_LEVEL_STATE = 1;
    /**
     * Return the cities list.
     */
    public static final int LIST_LEVEL_CITY = 2;
    /**
     * Return the streets list.
     */
    public static final int LIST_LEVEL_STREET = 3;
    /**
     * Return the house numbers list.
     */
    public static final int LIST_LEVEL_HOUSENUMBER = 4;
    /**
     * The search results proximity matching sort type.
     */
    public static final int SEARCH_PROXIMITY_SORT = 0;
    /**
     * The search results text matching sort type.
     */
    public static final int SEARCH_MATCH_SORT = 1;
    /**
     * the object used to interact with the search rendering engine
     */
    private MapRenderer mapRenderer;

    /**
     * Creates a new instance of the search manager class
     *
     * @param searchListener the listener for callbacks from search requests
     */
    public SKSearchManager(SKSearchListener searchListener) {
        // The renderer is the shared SKMaps instance, so a new search listener replaces one set by
        // any earlier search manager.
        mapRenderer = SKMaps.getInstance().getMapRenderer();
        mapRenderer.setSearchListener(searchListener);
    }

    /**
     * Cancels current search operation
     */
    public void cancelSearch() {
        mapRenderer.cancelsearch();
    }

    /**
     * Performs address search and returns no of results
     *
     * @param address Parameters to search for. Only countryId field is necessary, all
     *                other fields are optional.
     * @param fullsearchOnly    This flag should be set to false, to allow partial address search(especially regarding house number)
     * @return the number of found results
     */
    public int startAddressSearch(SKAddress address, boolean fullsearchOnly) {
        // The address must not be null; its getters are called without a check.
        SKLogging.writeLog(TAG, "AddressesSearch  " + address.getCountryName() + " " + address.getState() + " " + address.getCity() + " "
                + address.getStreet() + " " + address.getNumber(), 0);
        // The state argument is always passed as an empty string, so any state set on the address
        // is ignored. Null city, street and number become empty strings.
        int resultsId = mapRenderer.addresssearch(address.getCountryCode(), "", (address.getCity() == null ? "" : address.getCity()), (address
                .getStreet() == null ? "" : address.getStreet()), (address.getNumber() == null ? "" : address.getNumber()), fullsearchOnly);
        SKLogging.writeLog(TAG, "RESULTS FOUND " + resultsId, 0);

        // The value from the renderer is returned and logged as the number of results found.
        return resultsId;
    }

    /**
     * Auto-complete search. The search can start with a single entity and will return a list of matching items.
     *
     * @param address   Parameters to search for. Only countryname field is necessary, all
     *                  other fields are optional.
     * @param listLevel the type of returned items
     * @param maxMatches   the number of expected items in the result list
     */
    public void startAutocompleteSearch(SKAddress address, int listLevel, int maxMatches) {
        // The result limit is stored on the shared renderer, so it stays in effect for later
        // searches until another search sets it.
        mapRenderer.setsearchmaxresultnumber(maxMatches);
        // Unlike address search, null fields are passed on as they are, not turned into empty
        // strings.
        mapRenderer.getautocompletelist(address.getCountryCode(), address.getState(), address.getCity(), address.getStreet(),
                address.getNumber(), listLevel);
    }

    /**
     * Allows searching different items of the same category, by applying a filter on a previous result item.
     *
     * @param categoryId              the category identifier to be searched
     * @param mapObjectUniqueId       the unique identifier of the map object
     * @param filter                        the filter string
     * @param searchType                    the search type
     * @param maxResultRequestNo      the maximum number of results
     */
    public void startMultiStepSearch(String categoryId, long mapObjectUniqueId, String filter, short searchType, int maxResultRequestNo) {
        SKLogging.writeLog(TAG, "MULTISTEP SEARCH ", 0);
        mapRenderer.setsearchmaxresultnumber(maxResultRequestNo);
        // A null filter is sent as an empty string.
        if (filter == null) {
            filter = "";
        }
        mapRenderer.multistepsearch(categoryId, mapObjectUniqueId, filter, searchType);
    }

    /**
     * Searches for items in a specified radius from a point.
     *
     * @param searchTerm     the string to search for
     * @param radius          the radius(meters) to define the maximum search distance from the current location
     * @param searchType            the search type
     * @param searchSort            defines sort mode for nearby search
     * @param maxMatches          the number of expected items in the result list
     * @return the number of items in the result list
     */
    public int startNearbySearch(String searchTerm, double searchLongitude, double searchLatitude, int radius, int searchType, int searchSort,
                                 int maxMatches, boolean fullSearchOnly, int[] categoryIdArray) {
        SKLogging.writeLog(TAG, " NEARBY SEARCH ", 0);
        mapRenderer.setsearchmaxresultnumber(maxMatches);
        // The renderer takes its arguments in a different order than this method: coordinates
        // first, then radius, term, type, full-search flag, sort and categories.
        return mapRenderer.nearbysearch(searchLongitude, searchLatitude, radius, searchTerm, searchType, fullSearchOnly, searchSort,
                categoryIdArray);
    }

    /**
     * Parametrized search, that allow searching for any type of item from a single formatted string.<br>
     * An example of a valid search will be "Restaurants Berlin".
     *
     * @param searchTerm the list of keywords to search for
     * @param sortType       defines the search sort type
     * @param maxMatches the number of expected results
     */
    public int startOnelineSearch(String searchTerm, String sortType, boolean fullSearchOnly, int maxMatches) {
        mapRenderer.setsearchmaxresultnumber(maxMatches);
        // A null sort type is sent as an empty string; it is replaced before the log line, so the
        // log shows the empty value.
        if (sortType == null) {
            sortType = "";
        }
        SKLogging.writeLog(TAG, "ONE LINE SEARCH " + searchTerm + "  " + sortType + " ", 0);
        int numberOfResults = mapRenderer.onelinesearch(searchTerm, sortType, fullSearchOnly);
        SKLogging.writeLog(TAG, "ONE LINE SEARCH RESULT " + numberOfResults, 0);
        return numberOfResults;
    }

}
