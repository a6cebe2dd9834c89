package com.valvovio.droidguide.world.locationstore;

/**
 * SD card not available or not writable.
 */
public class SdCardNotAvailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SdCardNotAvailableException(String msg) {
        super(msg);
    }

    /**
     * Wraps the cause, typically an IOException raised while creating the home directory.
     */
    public SdCardNotAvailableException(Exception e) {
        super(e);
    }
}
