/*
 * Stand-in for the Mapbox Android SDK 5.1.3's NativeConnectivityListener, whose original loads the
 * SDK's native renderer (libmapbox-gl), which isn't built for this machine. The native file source
 * it would tell of network changes isn't there, so it tells no one. The rest of the SDK is the
 * served one.
 */
package com.mapbox.mapboxsdk.net;

class NativeConnectivityListener implements ConnectivityListener {
  NativeConnectivityListener() {
  }

  @Override
  public void onNetworkStateChanged(boolean connected) {
  }
}
