/*
 * On a background thread, downloads the challenges JSON into the service's cache file. Then, on
 * the main thread, it re-parses that file through ChallengeService and notifies the service
 * listener.
 */
package com.valvovio.droidguide.world.challenge;

import android.util.Log;

import com.google.common.io.Files;
import android.os.AsyncTask;
import com.valvovio.droidguide.util.HttpGetInputSupplier;

import java.io.IOException;

class ChallengeRefreshCacheTask extends AsyncTask<Void, Void, Void> {

  final ChallengeService service;

  ChallengeRefreshCacheTask(ChallengeService service) {
    this.service = service;
  }

  @Override
  protected Void doInBackground(Void... params) {
    try {
      new HttpGetInputSupplier("https://www.travelguide.example/list_challenges.json").copyTo(
          Files.asByteSink(service.getChallengesCacheFile()));
    } catch (IOException e) {
      Log.w("TravelGuide",
          "Error fetching challenges json: https://www.travelguide.example/list_challenges.json", e);
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    // This runs whether or not the download succeeded, because failures are only logged.
    service.maybePrepareChallenges();
    service.listener.challengesUpdate();
  }
}
