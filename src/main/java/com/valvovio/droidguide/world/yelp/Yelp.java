/*
 * Fetches one business by id from the Yelp v2 business endpoint and keeps recent results in
 * memory. Callers take the shared instance from get() and call requestBusinessAsync. A cache hit
 * is handed straight to the callback on the calling thread, while a miss starts a
 * LoadYelpDataTask. That task signs an OAuth 1.0a GET with getYelpUrlData and parses the body into
 * a Business off the main thread. Back on the main thread it caches the result under its returned
 * id and passes it, or null, to the callback.
 */
package com.valvovio.droidguide.world.yelp;

import android.support.v4.util.LruCache;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import android.os.AsyncTask;
import com.valvovio.droidguide.util.Network;

import javax.annotation.Nullable;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * Loads business details from the Yelp v2 business API and caches them.
 */
public class Yelp {
  private static final String SECRET = "BOknlqyyRIfRQ1rmxHKhuSKIuJBKa8JPGIfxbbFh38KQtBDuLlKMEpiGPy98T45J9MrhCi4XpQlzPtBn38B03uvhTXr2yJx5wX15jacFpTYHGvnaM3DOJZzKDupnWCuGLCPU0en4MTxjX3s1nkj3UNRnEZxbZovaMBpjma6StnM4NG0V_RTcwfeJSUZ4CUfshsRRmNEIPERUB99lxGoBNunOl9ERJDFIIXX3Ga2j_p3TdAHdoLkCtV5tEqG61AwCH10dimLufZjpER2hJ5Q_h16fcOeOspIsH96KkWsh876lKtexUnT7IPHiqzUJSb5ArTx1j0RjS6jdl61TkEpkd1fwkEmHyKDTKHTiDInKNKrP79vNrx6hKMN_QsiPsYvI15jwnL4Svil3UVAGmgPxLFYvxI8bFnS32u49fg0JcJe_yJPaHn7HfdHWx10M7oQoL1O74RztWBGtNcVL0IGm_2ywy4prPuO2W3D4nkPQGFug_yqEFtMXczSvEfo3oGQN9RQvckWeRfcqFwdg5PYEcXOtRLyCg9CGoy2a06c2wa48cjCIHtslDl2KhRdiz_Z9reIQAqM8WFwj5rGn19aMXwrsnkpDSVE4ro1JSxLFoeP9_8R8M8qrmATUVi345eJQ";

  private static final String yelpUrl = "https://api.yelp.com/v2/business/%s";

  // OAuth credentials are slices of SECRET.
  private final String CONSUMER_KEY = SECRET.substring(113, 135);
  private final String CONSUMER_SECRET = SECRET.substring(386, 413);
  private final String TOKEN = SECRET.substring(173, 205);
  private final String TOKEN_SECRET = SECRET.substring(570, 597);

  private static Yelp singleton;

  /**
   * Static, so every instance shares it. LruCache counts each entry as size one by default, so it
   * holds at most 50 businesses and evicts the least recently used.
   */
  private static final LruCache<String, Business> cache = new LruCache<String, Business>(50);

  public static synchronized Yelp get() {
    if (singleton == null) {
      singleton = new Yelp();
    }
    return singleton;
  }

  @Nullable
  private String getYelpUrlData(String url) {
    String yelpData = null;
    if (!Strings.isNullOrEmpty(url)) {
      OAuthService service = new ServiceBuilder().provider(YelpV2API.class).apiKey(CONSUMER_KEY)
          .apiSecret(CONSUMER_SECRET).build();
      Token accessToken = new Token(TOKEN, TOKEN_SECRET);
      org.scribe.model.OAuthRequest request = new org.scribe.model.OAuthRequest(Verb.GET, url);
      service.signRequest(accessToken, request);
      try {
        yelpData = request.send().getBody();
      } catch (org.scribe.exceptions.OAuthConnectionException e) {
        Log.e("Valvovio", "Yelp connection error", e);
      } catch (IllegalArgumentException e) {
        Log.e("Valvovio", "Yelp connection error", e);
      } catch (IllegalStateException e) {
        Log.e("Valvovio", "Yelp connection error", e);
      } catch (OutOfMemoryError e) {
        Log.e("Valvovio", "OOME getting Yelp's response");
      }
    }
    return yelpData;
  }

  /**
   * Uses cache.get, so a hit also counts as a use and moves the entry away from eviction.
   */
  public boolean contains(String id) {
    return cache.get(id) != null;
  }

  /**
   * Does nothing for a null or empty id, so the callback is never called in that case.
   */
  public void requestBusinessAsync(String id, YelpCallbackListener callback) {
    if (!Strings.isNullOrEmpty(id)) {
      Business business = cache.get(id);
      if (business == null) {
        String url = Network.serverUrl(String.format(yelpUrl, Network.urlEncode(id)));
        LoadYelpDataTask task = new LoadYelpDataTask(url, callback);
        task.execute();
      } else {
        if (callback != null) {
          callback.setBusiness(business);

        }
      }
    }
  }

  protected class LoadYelpDataTask extends AsyncTask<Void, Void, Business> {
    private final String url;
    private final YelpCallbackListener listener;

    public LoadYelpDataTask(String url, YelpCallbackListener listener) {
      this.url = url;
      this.listener = listener;
    }

    @Override
    protected Business doInBackground(Void... arg0) {
      Business business = null;
      String data = getYelpUrlData(url);
      if (!Strings.isNullOrEmpty(data)) {
        Gson gson = new Gson();
        try {
          business = gson.fromJson(data, Business.class);
        } catch (Exception e) {
          Log.e("Valvovio", "Yelp data error", e);
        }
      }
      return business;
    }

    @Override
    protected void onPostExecute(Business result) {
      // Runs on the main thread. The entry is keyed by the id in the response, and null is still
      // passed on so the listener learns of a failure. With no listener, nothing is cached.
      if (listener != null) {
        if (result != null && !Strings.isNullOrEmpty(result.getId())) {
          cache.put(result.getId(), result);
        }
        listener.setBusiness(result);
      }
    }

  }
}
