/*
 * Screen where the user picks a walk length and gets a generated walk shown on the map. The seek
 * bar holds an offset from the minimum length, and its listener keeps distanceMeters and the label
 * in step. Pressing the button hides itself, shows progress and locks the bar. It then runs
 * cityWalkSearch on a background executor with the chosen length and any start location from the
 * intent. The callback restores the controls and opens the map for a non-null result while the
 * activity is not paused.
 */
package com.valvovio.droidguide.world.citywalks;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.map.MapActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public class CreateCityWalkActivity extends GuideTrackedFragmentActivity {
  private static final int MIN_CITYWALK_LENGTH_METERS = 1000;
  private static final int MAX_CITYWALK_LENGTH_METERS = 10000;
  private static final int DEFAULT_CITYWALK_LENGTH_METERS = 5000;

  private TextView distanceView;
  private SeekBar lengthView;
  private View viewButton;
  private View progressView;

  /**
   * Static and single-threaded, so searches from every instance of this screen run one after
   * another.
   */
  private static final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

  private int distanceMeters;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setLocation();
    setContentView(R.layout.create_city_walk);

    distanceView = (TextView) findViewById(R.id.distance);

    lengthView = (SeekBar) findViewById(R.id.length);
    // The bar runs from 0 to 9000 and is offset by 1000 on use, giving 1000 to 10000 meters.
    lengthView.setMax(MAX_CITYWALK_LENGTH_METERS - MIN_CITYWALK_LENGTH_METERS);
    lengthView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateDistance(progress + MIN_CITYWALK_LENGTH_METERS);
      }
    });
    // Set after the listener is attached so the change from 0 to 4000 fires it, which sets
    // distanceMeters to 5000 and fills the label.
    lengthView.setProgress(DEFAULT_CITYWALK_LENGTH_METERS - MIN_CITYWALK_LENGTH_METERS);

    viewButton = findViewById(R.id.viewOnMap);
    viewButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        createCityWalk();
      }
    });

    progressView = findViewById(R.id.progress_bar);
    progressView.setVisibility(View.GONE);

    MenuUtil.prepareListNavigationMode(this, getLocation(), getString(R.string.walk));
  }

  private void createCityWalk() {
    viewButton.setVisibility(View.INVISIBLE);
    progressView.setVisibility(View.VISIBLE);
    lengthView.setEnabled(false);

    ListenableFuture<CityWalk> future = executor.submit(new Callable<CityWalk>() {
      @Override public CityWalk call() throws Exception {
        Intent intent = getIntent();
        Location start = intent.getParcelableExtra("start");
        // distanceMeters is read on the background thread when the task runs, not when the button
        // is pressed; the bar is disabled before that, so the value stays fixed.
        return CityWalkService.cityWalkSearch(tagManager, distanceMeters, start);
      }
    });

    Futures.addCallback(future, new FutureCallback<CityWalk>() {
      @Override public void onSuccess(CityWalk result) {
        startWalk(result);
      }

      @Override public void onFailure(Throwable t) {
        Log.e("Valvovio", "Failed to create personalized walk", t);
        // A failed search is logged and handled like an empty result, which only restores the
        // controls.
        startWalk(null);
      }
    }, new HandlerThreadExecutor()
    );
  }

  private void startWalk(final CityWalk cityWalk) {
    viewButton.setVisibility(View.VISIBLE);
    progressView.setVisibility(View.INVISIBLE);
    lengthView.setEnabled(true);
    // The controls are always restored, and the map only opens for a non-null walk while the
    // activity is not paused.
    if (cityWalk != null && !isPaused()) {
      Intent mapIntent = MapActivity.getMapIntentForCityWalk(CreateCityWalkActivity.this, cityWalk);
      startActivity(mapIntent);
    }
  }

  private void updateDistance(int length) {
    distanceMeters = length;
    String distance = AccountOptionsData.getInstance().getMeasurementUnit().formatForDisplay(length, 1);
    distanceView.setText(getString(R.string.length, distance));
  }
}
