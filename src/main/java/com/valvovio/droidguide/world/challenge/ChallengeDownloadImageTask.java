package com.valvovio.droidguide.world.challenge;

import android.util.Log;

import com.google.common.io.Files;
import android.os.AsyncTask;
import com.valvovio.droidguide.util.HttpGetInputSupplier;

import java.io.IOException;

class ChallengeDownloadImageTask extends AsyncTask<Challenge, Void, Challenge> {

  final ChallengeService service;

  ChallengeDownloadImageTask(ChallengeService service) {
    this.service = service;
  }

  @Override
  protected Challenge doInBackground(Challenge... challenges) {
    // Should be just one challenge in the array.
    Challenge challenge = challenges[0];

    String imageUrl = challenge.getImageUrl();
    try {
      // Streams the image straight into its cache file; on failure the partial file is removed,
      // the error is logged and the challenge is still returned.
      new HttpGetInputSupplier(imageUrl).copyTo(
          Files.asByteSink(challenge.getCachedImageFile(service.context)));
    } catch (IOException e) {
      challenge.getCachedImageFile(service.context).delete();
      Log.w("TravelGuide", "Error fetching challenge image: " + imageUrl, e);
    }

    return challenge;
  }

  @Override
  protected void onPostExecute(Challenge result) {
    // Runs on the main thread, and is called even if the download failed, so listeners must cope
    // with a missing image file.
    service.listener.imageLoaded(result);
  }
}
