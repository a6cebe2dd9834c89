/*
 * Turns guide links, bundled asset pages and external URLs into Intents and starts them from the
 * calling Activity. The string form of dispatch tries its interpreters in a fixed order: external
 * schemes (web, market, tel, mailto), then bundled asset pages, then the fixed "android_" root
 * screens, then section-based guide paths. The first non-null Intent wins, and a URL that nothing
 * matches is only logged. Searchable items are first unwrapped to their place and then routed
 * either by their URL or by their own Element behaviour. dispatchLocal and dispatchAsMap take an
 * already parsed GuideUrl, and the remaining helpers build share, web-view and market intents.
 */
package com.valvovio.droidguide.world;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.account.AccountActivity;
import com.valvovio.droidguide.world.booking.Booking;
import com.valvovio.droidguide.world.citywalks.CityWalkEntry;
import com.valvovio.droidguide.world.layer.Element;
import com.valvovio.droidguide.world.layer.LayerActivity;
import com.valvovio.droidguide.world.layer.LayerListActivity;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.HtmlPage;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.location.Searchable;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.map.MapActivity;
import com.valvovio.droidguide.world.phrasebook.PhrasebookActivity;
import com.valvovio.droidguide.world.tour.Tour;
import com.valvovio.droidguide.world.tour.TourActivity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UrlDispatcher {
    private static final String INTERNAL_STATIC_CONTENT_URL_PREFIX = "file:///android_asset/";
    private static final String INTERNAL_URL_PREFIX = "file://";
    private static final String ABOUT_CONTENT_URL = INTERNAL_STATIC_CONTENT_URL_PREFIX + "about/index.html";

    /**
     * Bookings are routed by their details URL. Every other item is reduced to a place and then
     * dispatched by URL, opened or shown as an Element, or rejected.
     */
    public static void dispatch(Activity context, Searchable searchable) {
        // A null item fails here with a NullPointerException before any branch runs.
        Preconditions.checkNotNull(searchable);
        if (searchable instanceof Booking) {
            UrlDispatcher.dispatch(context, ((Booking) searchable).getDetailsUrl());
        } else {
            Log.v("Valvovio", "dispatching: " + searchable);
            if (searchable instanceof CityWalkEntry) {
                // These are separate ifs, not else-if, so a city walk entry whose place is itself
                // a Feature is unwrapped a second time below.
                searchable = ((CityWalkEntry) searchable).getPlace();
            }
            if (searchable instanceof Feature) {
                searchable = ((Feature) searchable).getPlace(null);
            }
            // Unwrapping can leave nothing to show, and in that case the call ends with only a log
            // line.
            if (searchable == null) {
                Log.v("Valvovio", "No content for carrier");
            } else if (searchable instanceof Poi
                    || searchable instanceof LocationSnippet
                    || searchable instanceof Tour
                    || searchable instanceof HtmlPage
                    || searchable instanceof ActivityData) {
                dispatch(context, searchable.getUrl());
            } else if (searchable instanceof Element) {
                Element element = (Element) searchable;
                // An Element with its own URL opens itself; one without a URL is shown in a dialog
                // instead of starting a new screen.
                if (element.hasUrl()) {
                    element.open(context);
                } else {
                    element.showAsDialog(context, null);
                }
            } else {
                // Any Searchable subtype not listed above fails loudly instead of being ignored.
                throw new RuntimeException("Cannot dispatch " + searchable.getClass());
            }
        }
    }

    public static void dispatch(Activity context, String urlBody) {
        Intent intent = null;
        intent = interpretGlobal(urlBody);
        if (intent == null) {
            intent = interpretLocalStatic(urlBody, context);
        }
        if (intent == null) {
            String body = urlBody.startsWith(INTERNAL_URL_PREFIX) ? urlBody.substring(INTERNAL_URL_PREFIX.length()) : urlBody;
            GuideUrl guideUrl = new GuideUrl(body);
            // Root names such as "android_map" are tried before the section-based interpreter,
            // which would otherwise see them as unknown sections.
            intent = interpretLocalRoot(context, guideUrl);
            if (intent == null) {
                // If the URL has a section but no guide can be found for the activity, this throws
                // a NullPointerException rather than returning null.
                intent = interpretLocalDeep(guideUrl, context);
            }
        }
        if (intent == null) {
            // A URL that no interpreter recognises is not an error: nothing is started and only a
            // warning is logged.
            Log.w("Valvovio", "Failed to interpret URL: " + urlBody);
        } else {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w("Valvovio", "Could not handle intent. Probably there is no market on this phone.", e);
            }
        }
    }

    /**
     * Bit 1 picks the map type. "loc" gives a location id, "poi" and "tour" give a poi id, and
     * "activity" gives an activity id with 3 bits or a location plus OSM poi id with 4 bits. Any
     * other section leaves every id null, so no map opens.
     */
    public static void dispatchAsMap(GuideTrackedFragmentActivity context, GuideUrl dest) {
        String section = dest.getBit(1);
        if (section == null) {
            Log.e("Valvovio", "GuideUrl with no bits: " + dest.url);
        } else {
            String locationId = null;
            String activityId = null;
            String poiId = null;
            String poiOsmId = null;
            String guideId = LocationStore.getGuideFromActivity(context);
            if ("loc".equals(section)) {
                // Location map
                locationId = dest.getBit(2);
            } else if ("poi".equals(section) || "tour".equals(section)) {
                // Poi map
                poiId = dest.getBit(2);
            } else if ("activity".equals(section)) {
                // The bit count decides the meaning of bit 2: with 3 bits it is an activity id,
                // and with 4 bits it is a location id followed by an OSM poi id.
                if (dest.countBits() == 3) {
                    // Activity map
                    activityId = dest.getBit(2);
                } else if (dest.countBits() == 4) {
                    // Activity/poi map
                    locationId = dest.getBit(2);
                    poiOsmId = dest.getBit(3);
                } else {
                    // An "activity" URL with any other bit count is treated as malformed and
                    // throws.
                    throw new RuntimeException();
                }
            }
            // Empty strings count as absent. The OSM id alone is not checked, because it is only
            // set together with a location id.
            if (!Strings.isNullOrEmpty(locationId) || !Strings.isNullOrEmpty(poiId) || !Strings.isNullOrEmpty(activityId)) {
                Intent mapIntent = MapActivity.getMapIntent(context, "poi", poiId, activityId, poiOsmId, null, locationId, guideId);
                context.startActivity(mapIntent);
            }
        }
    }

    /**
     * When clearTopIfHierarchy is set and the target is GuideListActivity or
     * LocationActivity, CLEAR_TOP is added. The existing screen is then reused and the activities
     * above it are removed instead of stacking a copy.
     */
    public static void dispatchLocal(Activity context, GuideUrl urlObject, boolean clearTopIfHierarchy) {
        // Uses the same root-then-section order as dispatch but skips the external and asset
        // interpreters, so this handles only guide paths.
        Intent intent = interpretLocalRoot(context, urlObject);
        if (intent == null) {
            intent = interpretLocalDeep(urlObject, context);
        }
        if (intent == null) {
            Log.w("Valvovio", "Failed to interpret local URL: " + urlObject);
        } else {
            String destination = intent.getComponent().getClassName();
            // For a hierarchy target with the flag set, CLEAR_TOP is added to the flags the
            // interpreter already set (for example SINGLE_TOP for "android_top"), not put in place
            // of them.
            if (clearTopIfHierarchy && isHierarchyClass(destination)) {
                // Going up to a hierarchy screen: clear the activities above it.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            context.startActivity(intent);
        }
    }

    @Nonnull
    private static String getActivityLocation(Activity activity) {
        String location = null;
        if (activity instanceof MenuUtil.LocationProvider) {
            MenuUtil.LocationProvider locationProvider = (MenuUtil.LocationProvider) activity;
            LocationSnippet locationSnippet = locationProvider.getLocation();
            if (locationSnippet != null) {
                location = locationSnippet.getId();
            }
        }
        if (location == null) {
            location = LocationStore.getGuideFromActivity(activity);
        }
        return location;
    }

    /**
     * Opens the URL in WebViewActivity through the "url" extra only; unlike
     * WebViewActivity.getWebViewIntent, it adds no "guide" extra.
     */
    private static Intent getInternalWebViewIntent(String url, Activity context) {
        final Intent intent = new Intent();
        intent.setClass(context, WebViewActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    /**
     * Gets the marketUrl.
     */
    public static String getMarketUrl(String packageName) {
        return UrlDispatcher.sanitizeUrl("market://details?id=" + packageName);
    }

    @Nullable
    private static Intent interpretGlobal(String urlBody) {
        Intent intent = null;
        // The prefix checks are case-sensitive, so "HTTP:" falls through. Protocol-relative "//"
        // links are viewed like http ones. CLEAR_WHEN_TASK_RESET drops the external viewer from
        // this task when the task is reset from the launcher.
        if (urlBody.startsWith("//") || urlBody.startsWith("http:") || urlBody.startsWith("https:") || urlBody.startsWith("market:")) {
            String action = Intent.ACTION_VIEW;
            String sanitizedUrl = sanitizeUrl(urlBody);
            intent = new Intent();
            intent.setAction(action);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.setData(Uri.parse(sanitizedUrl));
        } else if (urlBody.startsWith("tel:")) {
            // Without telephony a "tel:" URL yields null, and dispatch goes on to try the local
            // interpreters with the same string.
            if (Network.isTelephonyEnabled()) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.setData(Uri.parse(urlBody));
            }
        } else if (urlBody.startsWith("mailto:")) {
            String address = Uri.parse(urlBody).getEncodedSchemeSpecificPart();
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            intent.setType("message/rfc822");
            // The send intent is wrapped in a chooser, so the returned Intent is the chooser and
            // not the ACTION_SEND intent.
            intent = Intent.createChooser(intent, "Send email:");
        }
        return intent;
    }

    @Nullable
    private static Intent interpretLocalDeep(GuideUrl urlObject, Activity context) {
        Intent intent = null;
        String locationId = null;
        String section = urlObject.getBit(1);
        if (section != null) {
            String guideId = LocationStore.getGuideFromActivity(context);
            if (guideId == null) {
                throw new NullPointerException("No context");
            }
            if ("map".equals(section)) {
                // It's a map
                String mapLocationId = urlObject.getBit(2);
                // Bit 2 is the map location and bit 3 the poi. No guide is passed here, and
                // locationId stays null, so the location wrapping below does not apply.
                intent = MapActivity.getMapIntent(context, "poi", urlObject.getBit(3), null, null, null, mapLocationId, null);
            } else {
                intent = new Intent();
                if ("loc".equals(section) || "intro".equals(section)) {
                    // This replaces the blank intent created above with the one built by
                    // LocationActivity; the guide extra is added afterwards only if that intent
                    // lacks one.
                    intent = LocationActivity.createLocationIntent(urlObject.getBit(2), context);
                } else if ("poi".equals(section)) {
                    intent.setClass(context, PlaceActivity.class);
                    String poi = null;
                    // With 3 bits, bit 2 is the poi. With 4 bits, bit 2 is the location and bit 3
                    // the poi. Any other count yields null.
                    if (urlObject.countBits() == 3) {
                        // It's a normal POI
                        poi = urlObject.getBit(2);
                    } else if (urlObject.countBits() == 4) {
                        // It's a POI in a location context
                        locationId = urlObject.getBit(2);
                        poi = urlObject.getBit(3);
                    } else {
                        return null;
                    }
                    intent.putExtra("poi", poi);
                } else if ("tour".equals(section) || "gyg_tour".equals(section)) {
                    intent.setClass(context, TourActivity.class);
                    intent.putExtra("tour", urlObject.getBit(2));
                    // Tours and pages take their location from the current activity's intent, not
                    // from the URL.
                    locationId = GuideTrackedFragmentActivity.getLocationFromIntent(context);
                } else if ("activity".equals(section)) {
                    if (urlObject.countBits() == 3) {
                        // It's an activity
                        String activityId = urlObject.getBit(2);
                        intent.setClass(context, ActivityActivity.class);
                        intent.putExtra("activity", activityId);
                    } else if (urlObject.countBits() == 4) {
                        // It's a layer activity
                        locationId = urlObject.getBit(2);
                        String layerActivityId = urlObject.getBit(3);
                        // The 4-bit form passes its id under "activity_id", while the 3-bit form
                        // above uses "activity". The one special id "layer_miniguides" opens the
                        // layer list instead.
                        if ("layer_miniguides".equals(layerActivityId)) {
                            // Show the layer list
                            intent.setClass(context, LayerListActivity.class);
                        } else {
                            // For all other layers, show the activity
                            intent.setClass(context, ActivityActivity.class);
                            intent.putExtra("activity_id", layerActivityId);
                        }
                    } else {
                        return null;
                    }
                } else if ("phrasebook".equals(section)) {
                    intent.setClass(context, PhrasebookActivity.class);
                    // The language id is the rest of the path after bit 1. The title comes from
                    // bit 2 with underscores turned into spaces; for example "Thai_Basics" gives
                    // "Thai Basics Phrasebook".
                    intent.putExtra("languageId", urlObject.getRest(1));
                    String phrasebookName = urlObject.getBit(2).replace('_', ' ') + " Phrasebook";
                    intent.putExtra("phrasebookName", phrasebookName);
                } else if ("around".equals(section)) {
                    intent.setClass(context, PlaceActivity.class);
                    // "around" reads its location from bit 3, while "about" and "background" read
                    // it from bit 2; all three open PlaceActivity with a location but no "poi"
                    // extra.
                    locationId = urlObject.getBit(3);
                } else if ("about".equals(section)) {
                    intent.setClass(context, PlaceActivity.class);
                    locationId = urlObject.getBit(2);
                } else if ("background".equals(section)) {
                    intent.setClass(context, PlaceActivity.class);
                    locationId = urlObject.getBit(2);
                } else if ("section".equals(section)) {
                    intent.setClass(context, SectionActivity.class);
                    intent.putExtra("pageid", urlObject.getRest(2));
                    locationId = GuideTrackedFragmentActivity.getLocationFromIntent(context);
                } else if ("layer".equals(section)) {
                    // Returned directly, so layer intents get neither the guide extra nor the
                    // location wrapping.
                    return LayerActivity.getLayerIntent(context, urlObject.getBit(2));
                } else {
                    return null;
                }
                // An existing guide extra, for example one set by createLocationIntent, is kept
                // rather than overwritten.
                if (!intent.hasExtra("guide")) {
                    intent.putExtra("guide", guideId);
                }
            }
            if (locationId != null) {
                intent.putExtra("location", locationId);
                // The installer gets the finished intent and may return a different one in its
                // place, so the reassignment is needed.
                intent = LocationStoreInstaller.getGuideGuaranteedIntent(locationId, intent, context);
            }
        }
        return intent;
    }

    @Nullable
    private static Intent interpretLocalRoot(Activity context, GuideUrl urlObject) {
        Intent intent = null;
        String root = urlObject.getBit(1);
        if (root == null) {
            return null;
        } else if ("android_world_map".equals(root)) {
            // World map
            intent = MapActivity.getMapIntent(context, "loc", null, null, null, null, null, "world");
        } else if ("android_map".equals(root)) {
            // Map
            Analytics.getInstance().trackEvent("ShowMap", "location", LocationStore.getLastUsedNonWorldGuideId());
            intent = MapActivity.getMapIntent(context, null, null, null, null, null, getActivityLocation(context), null);
            // Asks the map to show its last state when it can, on top of the location of the
            // current activity.
            intent.putExtra("try_show_last", true);
        } else {
            intent = new Intent();
            String guideId = LocationStore.getGuideFromActivity(context);
            if (root.equals("android_about")) {
                intent.setClass(context, WebViewActivity.class);
                intent.putExtra("url", ABOUT_CONTENT_URL);
                if (LocationStoreInstaller.isWorldGuide()) {
                    // On the world guide this script URL is passed along, and WebViewActivity
                    // loads it after each page finishes.
                    intent.putExtra("jsurl", "javascript:hideWorldGuide()");
                }
            } else if (root.equals("android_top")) {
                intent.setClass(context, GuideListActivity.class);
                // The top screen always gets the "world" guide. SINGLE_TOP reuses an instance that
                // is already on top instead of stacking another one.
                guideId = "world";
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else if ("android_account".equals(urlObject.getBit(1))) {
                intent.setClass(context, AccountActivity.class);
                intent.putExtra("location", getActivityLocation(context));
            } else {
                return null;
            }
            // Each root that reaches this line gets a guide extra, and for "android_top" it is the
            // overridden "world" value.
            intent.putExtra("guide", guideId);
        }
        return intent;
    }

    @Nullable
    private static Intent interpretLocalStatic(String urlBody, Activity context) {
        if (!urlBody.startsWith(INTERNAL_STATIC_CONTENT_URL_PREFIX)) {
            return null;
        }
        return getInternalWebViewIntent(urlBody, context);
    }

    private static boolean isHierarchyClass(String destination) {
        // Compares fully qualified class names against the name of the intent's target component.
        return destination.equals(GuideListActivity.class.getName()) || destination.equals(LocationActivity.class.getName());
    }

    public static void openUrl(String url, Activity activity) {
        // Every occurrence of this encoded sequence is removed before parsing. Unlike dispatch,
        // any ActivityNotFoundException from startActivity reaches the caller.
        url = url.replace("%E2%80%8B", "");
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    public static void openUrlInternally(String url, Activity activity) {
        // The "http" test also matches "https". Offline, web URLs are dropped without starting
        // anything, while asset and other local URLs still open.
        boolean isWebUrl = url.startsWith("http") || url.startsWith("//");
        if (isWebUrl && !Network.checkInternetConnectivity(activity)) {
            return;
        }
        Intent intent = getInternalWebViewIntent(url, activity);
        activity.startActivity(intent);
    }

    private static String sanitizeUrl(String url) {
        // Returns its input unchanged, so every caller receives the URL exactly as given.
        return url;
    }

    public static void shareText(String title, String text, @Nullable Integer appChooserTitleResId, Activity context) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The string resource footer is appended straight after the text. The chooser title is
        // null when no resource id is given.
        shareIntent.putExtra(Intent.EXTRA_TEXT, text + context.getString(R.string.share_message_footer));
        String chooserTitle = appChooserTitleResId == null ? null : context.getString(appChooserTitleResId);
        context.startActivity(Intent.createChooser(shareIntent, chooserTitle));
    }

}
