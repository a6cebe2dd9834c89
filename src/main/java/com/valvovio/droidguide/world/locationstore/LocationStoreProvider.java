/*
 * Declares one method through which an implementer hands out a LocationStore.
 */
package com.valvovio.droidguide.world.locationstore;

/**
 * Provides a LocationStore.
 */
public interface LocationStoreProvider {
    LocationStore getLocationStore();
}
