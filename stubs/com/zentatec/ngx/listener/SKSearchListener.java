/*
 * Replacement for a missing Java part of the bundled vendor map SDK (com.zentatec.ngx), written
 * from its callers in the SDK's own files. It is not the vendor's code.
 */
package com.zentatec.ngx.listener;

import com.zentatec.ngx.model.SKPlace;

import java.util.List;

/**
 * Receives the places found by a search of SKSearchManager.
 */
public interface SKSearchListener {

    void onReceivedSearchResults(List<SKPlace> results);
}
