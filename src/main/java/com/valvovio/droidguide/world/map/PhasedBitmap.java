package com.valvovio.droidguide.world.map;

import android.graphics.Bitmap;

import com.google.common.base.Preconditions;

/**
 * Bitmap together with its loading phase.
 */
public class PhasedBitmap {
    private final Bitmap bitmap;
    /** -1 for bitmaps that are drawn, any non-negative int means loading phase */
    private int phase;

    PhasedBitmap(Bitmap bitmap) {
        Preconditions.checkNotNull(bitmap);
        this.bitmap = bitmap;
        // New bitmaps start at loading phase 0; -1 marks them as drawn.
        phase = 0;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getPhase() {
        return phase;
    }

    public boolean isDrawn() {
        return phase == -1;
    }

    public void recycle() {
        bitmap.recycle();
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }
}
