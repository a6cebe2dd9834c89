/*
 * Fetches location, POI and tour JSON from internal paths and turns each response into a parsed
 * object through a future. Every method builds a path of the form /kind/<encoded id>.json, asks
 * JSONDownloadService for the JSON string and chains a parse step onto that future. The parse step
 * runs on one shared cached thread pool, and a failed download fails the returned future without
 * parsing.
 */
package com.valvovio.droidguide.world.location;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.Property;
import com.valvovio.droidguide.world.tour.Tour;

import java.util.List;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

/**
 * Downloads locations, POIs and tours as futures parsed from internal JSON urls.
 */
public class FeatureDownloadService {
    /**
     * Shared by every call and never shut down here; a cached pool creates threads as needed and
     * reuses idle ones.
     */
    private static final ListeningExecutorService executor =
            MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
    private static FeatureDownloadService instance;

    private FeatureDownloadService() {}

    /**
     * Creation is synchronized and lazy, so concurrent first calls all get one instance.
     */
    public static synchronized FeatureDownloadService get() {
        if (instance == null) {
            instance = new FeatureDownloadService();
        }
        return instance;
    }

    public ListenableFuture<LocationSnippet> locationFuture(final String url) {
        // The argument is used as an id and URL-encoded into a single path segment.
        String codedUrl = String.format("/loc/%s.json", Network.urlEncode(url));
        return Futures.transform(JSONDownloadService.get().getJSONInternalUrl(codedUrl),
                new Function<String, LocationSnippet>() {
                    @Nullable
                    @Override
                    public LocationSnippet apply(@Nullable String jsonString) {
                        return LocationSnippet.valueOf(jsonString);
                    }
                }, executor);
    }

    public ListenableFuture<Poi> poiFuture(final String url) {
        String codedUrl = String.format("/poi/%s.json", Network.urlEncode(url));
        return Futures.transform(JSONDownloadService.get().getJSONInternalUrl(codedUrl),
                new Function<String, Poi>() {
                    @Nullable
                    @Override
                    public Poi apply(@Nullable String jsonString) {
                        return Poi.valueOf(jsonString);
                    }
                }, executor);
    }

    /**
     * Requests the same path as poiFuture but parses only the property list, so calling both asks
     * JSONDownloadService for the same path twice.
     */
    public ListenableFuture<List<Property>> poiPropertiesFuture(final String url) {
        String codedUrl = String.format("/poi/%s.json", Network.urlEncode(url));
        return Futures.transform(JSONDownloadService.get().getJSONInternalUrl(codedUrl),
                new Function<String, List<Property>>() {
                    @Nullable
                    @Override
                    public List<Property> apply(@Nullable String jsonString) {
                        return Poi.poiPropertiesOf(jsonString);
                    }
                }, executor);
    }

    public ListenableFuture<Tour> tourFuture(final String url) {
        String codedUrl = String.format("/tour/%s.json", Network.urlEncode(url));
        return Futures.transform(JSONDownloadService.get().getJSONInternalUrl(codedUrl),
                new Function<String, Tour>() {
                    @Nullable
                    @Override
                    public Tour apply(@Nullable String jsonString) {
                        return Tour.valueOf(jsonString);
                    }
                }, executor);
    }
}
