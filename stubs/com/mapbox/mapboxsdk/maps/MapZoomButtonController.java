/*
 * Stand-in for the Mapbox Android SDK 5.1.3's MapZoomButtonController, the same but for one
 * guard: the platform's ZoomButtonsController (deprecated since API 26) has no zoom controls when
 * the SDK runs on the test host (Robolectric), where the original fails on them in its constructor.
 * With controls it does what the original does; without, there are no zoom buttons to show.
 */
package com.mapbox.mapboxsdk.maps;

import android.view.View;
import android.widget.ZoomButtonsController;

import com.mapbox.mapboxsdk.constants.MapboxConstants;

class MapZoomButtonController extends ZoomButtonsController {
  private UiSettings uiSettings;

  MapZoomButtonController(View ownerView, UiSettings uiSettings,
                          ZoomButtonsController.OnZoomListener listener) {
    super(ownerView);
    this.uiSettings = uiSettings;
    if (getZoomControls() != null) {
      setZoomSpeed(MapboxConstants.ANIMATION_DURATION);
    }
    setOnZoomListener(listener);
  }

  @Override
  public void setVisible(boolean visible) {
    if (uiSettings.isZoomControlsEnabled() && getZoomControls() != null) {
      super.setVisible(visible);
    }
  }
}
