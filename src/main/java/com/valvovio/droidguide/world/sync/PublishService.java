/*
 * Runs as a started Android service that sends locally unpublished user POIs to a remote endpoint
 * one at a time. go starts it, onStartCommand launches a single Publisher AsyncTask guarded by the
 * task field, and the task loops while the user has agreed to the terms stored in preferences and
 * the network is up. For each POI it uploads the image if no image guid is stored yet, posts the
 * POI as form-encoded JSON and marks it published in UserDatabase. The loop stops at the first
 * failure, and the service stops itself when the task finishes.
 */
package com.valvovio.droidguide.world.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.gson.GsonBuilder;
import android.os.AsyncTask;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.image.PhotoUploadService;
import com.valvovio.droidguide.world.location.UserPoi;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/** Sends locally unpublished user POIs to Valvovio. */
public class PublishService extends Service {
    /**
     * Set once and never cleared, so later start commands to the same service instance do not
     * launch a second publisher.
     */
    private Publisher task;
    private final static FastDateFormat iso8601DateFormat =
            FastDateFormat.getInstance("yyyyMMdd'T'HHmmssZ", TimeZone.getTimeZone("UTC"), Locale.US);
    private static final String VALVOVIO_SAVE_POI_URL = "https://poi-sync.example/save_user_poi";
    private static final int MAX_POI_IMAGE_WH = 960;

    public static void go(Context context) {
        if (context != null) {
            context.startService(new Intent(context, PublishService.class));
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only ever started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        synchronized (this) {
            if (task == null) {
                task = new Publisher(this);
                task.execute();
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed; a later go call starts publishing again.
        return START_NOT_STICKY;
    }

    class Publisher extends AsyncTask<Void, Void, Throwable> {
        private UserDatabase userDatabase;
        private Authenticator authenticator;
        final PublishService service;

        Publisher(PublishService service) {
            this.service = service;
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            // These fields are filled on the background thread at the start of the run, and
            // getPoiJson and publishPoiToValvovio rely on them being set first.
            authenticator = Authenticator.get();
            userDatabase = UserDatabase.get(service.getApplicationContext());
            try {
                readAndPublish();
            } catch (Throwable t) {
                // The throwable is returned rather than thrown so that onPostExecute can log it on
                // the main thread and still stop the service.
                return t;
            }
            return null;
        }

        private String getPoiJson(UserPoi poi, String uploadedImageUrl) {
            // A LinkedHashMap keeps the keys in insertion order in the JSON output; submitted_by
            // is added only for an authenticated user.
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            values.put("id", poi.getId());
            values.put("description", poi.getDescriptionHTML());
            values.put("poi_id", poi.getPoiId());
            values.put("loc_id", poi.getLocid());
            values.put("lat", poi.getLatitude());
            values.put("lng", poi.getLongitude());
            values.put("name", poi.getName());
            values.put("picture_url", uploadedImageUrl);
            values.put("activity_id", poi.getActivityId());

            if (authenticator.isAuthenticated()) {
                values.put("submitted_by", authenticator.getUserName());
            }
            return new GsonBuilder().create().toJson(values);
        }

        /**
         * SneakyThrows lets the checked IOException from execute or from the status check
         * propagate without a throws clause; readAndPublish catches it as an Exception.
         */
        @SneakyThrows
        private boolean publishPoiToValvovio(UserPoi poi, @Nullable String url) {
            HttpPost post = Network.createPostRequest(VALVOVIO_SAVE_POI_URL, service.getApplicationContext());
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String poiJson = getPoiJson(poi, url);
            params.add(new BasicNameValuePair("poi", poiJson));
            try {
                post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            HttpClient httpClient = new DefaultHttpClient();
            Log.i("Valvovio", "Sending user poi to " + post.getURI() + ": " + poiJson);
            HttpResponse resp = httpClient.execute(post);
            StatusLine statusLine = resp.getStatusLine();
            // Any status other than exactly 200, including other 2xx codes, counts as a failure,
            // and the POI stays unpublished.
            if (statusLine.getStatusCode() != 200) {
                throw new IOException(
                        "Error publishing POI " + poi.getId() + ": " + statusLine.getReasonPhrase());
            }
            // The result reports whether the database update succeeded; false makes the publish
            // loop stop.
            return userDatabase.markPoiPublished(poi.getId());
        }

        protected boolean publishPoi(UserPoi poi) {
            String imagePath = poi.getImagePath();
            String guid = poi.getImageGuid();
            // The image is uploaded only when a path exists and no guid was saved before, so a
            // guid saved on an earlier attempt prevents a second upload.
            if (Strings.isNullOrEmpty(guid) && !Strings.isNullOrEmpty(imagePath)) {
                try {
                    guid = ImageUtils.uploadPhoto(imagePath, MAX_POI_IMAGE_WH, service.getApplicationContext());
                    if (!userDatabase.updatePoiImageGuid(poi.getId(), guid)) {
                        // We were not able to modify image guid so we cannot send this request to valvovio server.
                        return false;
                    }
                } catch (IOException ignore) {
                    // We failed to upload the image, give up this photo.
                }
            }
            // If the upload failed or the POI has no image, guid is still null or empty and is
            // passed on unchanged.
            String url = PhotoUploadService.getRemoteFileUrl(guid);
            // A POI already marked as synced skips the POST and counts as a success.
            return poi.isValvovioSynced() || publishPoiToValvovio(poi, url);
        }

        private void readAndPublish() {
            // Both conditions are checked again before each POI, so withdrawn agreement or lost
            // connectivity ends the run between items.
            while (userAcceptedTOS() && Network.hasInternetConnectivity(service.getApplicationContext())) {
                UserPoi poi = userDatabase.getNextPublishablePoi();
                if (poi == null) {
                    break;
                }
                try {
                    // publishPoi returns false when saving the image guid or marking the POI
                    // published fails; either way, as with an exception, the run ends instead of
                    // moving on.
                    if (!publishPoi(poi)) {
                        Log.e("Valvovio", "Cannot publish user poi and I have no idea why: " + poi.getId());
                        break;
                    }
                } catch (Exception e) {
                    Log.e("Valvovio", "Cannot publish user poi: " + poi.getId(), e);
                    break;
                }
            }
        }

        private boolean userAcceptedTOS() {
            // Mode 0 is MODE_PRIVATE. A missing flag reads as false, so nothing is published until
            // the key is set to true.
            SharedPreferences prefs = service.getSharedPreferences("user", 0);
            return prefs.getBoolean("userAgreedToTOS", false);
        }

        @Override
        protected void onPostExecute(Throwable throwable) {
            if (throwable != null) {
                Log.e("Valvovio", "Failed to publish", throwable);
            }
            // Runs on the main thread after doInBackground, so the service stops after each run
            // whether it succeeded or failed.
            service.stopSelf();
        }

    }
}
