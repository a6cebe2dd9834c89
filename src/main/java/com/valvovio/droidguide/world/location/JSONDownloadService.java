package com.valvovio.droidguide.world.location;

import android.util.Log;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.valvovio.droidguide.util.Network;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/**
 * Hands out one shared instance; all JSON requests run on a single unbounded cached thread pool.
 */
public class JSONDownloadService {

	private static final ListeningExecutorService executor =
			MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());

	private static JSONDownloadService instance;

	public static synchronized JSONDownloadService get() {
		if (instance == null) {
			instance = new JSONDownloadService();
		}
		return instance;
	}

	/**
	 * Keeps the in-flight or finished future per URL, so repeat requests for the same URL share
	 * one download. Signed-in answers are kept only while in flight.
	 */
	private final Cache<String, ListenableFuture<String>> cache = CacheBuilder.newBuilder().concurrencyLevel(2).softValues()
			.build();

	private JSONDownloadService() {
	}


	public ListenableFuture<String> getJSON(final String url) {
		return getJSON(url, false);
	}

	/**
	 * Authenticated POST with parameters; never cached, so each call sends a new request.
	 */
	public ListenableFuture<String> getJSON(final String url, final Map<String, String> params) {
		return executor.submit(
				new Callable<String>() {
					@Override
					public String call() throws Exception {
						Log.i("Valvovio", "Posting to get json: "+url + " params: "+ params);
						return Network
								.getResponseAndClose(Network.makeAuthenticatedRequest(url, params));
					}});
	}

	/**
	 * The cache is keyed by URL only, so a later call with a different addCredentials value gets
	 * whatever future was stored first.
	 */
	public ListenableFuture<String> getJSON(final String url, final boolean addCredentials) {
		Callable<ListenableFuture<String>> downloadCallable =
				new Callable<ListenableFuture<String>>() {
					@Override
					public ListenableFuture<String> call() throws Exception {
						return executor.submit(
								new Callable<String>() {
									@Override
									public String call() throws Exception {
										Log.i("Valvovio", "Downloading json: "+url);
										return addCredentials
												? Network
										.getResponseAndClose(
                                                Network
                                                        .makeAuthenticatedRequest(url, (String) null))
												: Network.download(url);
									}
								});
					}
				};
		ListenableFuture<String> response;
		try {
			// The loader only submits the task, so download failures surface in the returned
			// future, not here; a failed future is dropped from the cache so the next call retries.
			response = cache.get(url, downloadCallable);
			final ListenableFuture<String> cached = response;
			Futures.addCallback(cached, new FutureCallback<String>() {
				@Override
				public void onSuccess(String result) {
					// A signed-in answer is the user's live state, such as new chat messages, so
					// it is fetched again next time.
					if (addCredentials) {
						cache.asMap().remove(url, cached);
					}
				}

				@Override
				public void onFailure(Throwable t) {
					cache.asMap().remove(url, cached);
				}
			}, MoreExecutors.directExecutor());
		} catch (ExecutionException e) {
			Log.e("Valvovio", "Failed to get json for " + url, e);
			// Drops the entry so the next call for this URL retries instead of reusing the
			// failure.
			cache.invalidate(url);
			response = Futures.immediateFailedFuture(e);
		}
		return response;
	}


	public ListenableFuture<String> getJSONInternalUrl(final String relativeUrl) {
		return getJSON("http://data2.guide.example/ios/urchin_5" + relativeUrl);
	}

}
