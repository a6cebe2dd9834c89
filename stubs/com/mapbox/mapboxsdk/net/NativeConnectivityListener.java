/*
 * Stand-in for the Mapbox Android SDK 5.1.3's NativeConnectivityListener, whose original loads the
 * SDK's native renderer (libmapbox-gl), which isn't built for this machine. It keeps the last
 * network state it was told instead of passing it to the native file source. The rest of the SDK
 * is the served one.
 */
package com.mapbox.mapboxsdk.net;

class NativeConnectivityListener implements ConnectivityListener {
  private volatile boolean connected = true;
  private boolean invalidated;

  NativeConnectivityListener(long nativePtr) {
  }

  NativeConnectivityListener() {
  }

  @Override
  public void onNetworkStateChanged(boolean connected) {
    this.connected = connected;
  }

  boolean isConnected() {
    return connected;
  }
}
