/*
 * Replacement for a missing Java part of the bundled vendor map SDK (com.zentatec.ngx), written
 * from its callers in the SDK's own files. It is not the vendor's code.
 */
package com.zentatec.ngx.model;

/**
 * A point of the current track with its type and name, as made by the native renderer for
 * SKTrackManager.getCurrentTrackTypesAndNames.
 */
public class SKPointTypeName {

    private final int type;

    private final String name;

    public SKPointTypeName(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "[type = " + type + ", name = " + name + "]";
    }
}
