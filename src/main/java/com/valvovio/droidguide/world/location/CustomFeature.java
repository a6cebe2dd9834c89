/*
 * A feature that stands for no POI, location, tour or section: it supplies its own id, byline and
 * image id, and groups a list of child features that is set after construction.
 */
package com.valvovio.droidguide.world.location;

import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.util.List;

/**
 * A Feature with a fixed id, byline and image, holding a list of child features.
 */
public class CustomFeature extends Feature {
    private final String id;
    private final String byline;
    private final String imageId;

    private List<Feature> features;

    public CustomFeature(String id, String name, String byline, String imageId, LocationStore locStore) {
        // All type ids are null and the coordinates are zero, so isPoi, isLocation, isTour and
        // isSection are all false and hasLocation() reports no position.
        super(null, null, null, null, null, null, null, name, 0d, 0d, locStore);
        this.id = id;
        this.byline = byline;
        this.imageId = imageId;
    }

    @Override
    public String getByline() {
        return byline;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getImageId() {
        return imageId;
    }

    public void setFeatures(List<Feature> features) {
        this.features = features;
    }
}
