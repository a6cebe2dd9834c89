package com.valvovio.droidguide.util;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The body of an HTTP GET of a URL, as a ByteSource: each openStream sends the request again.
 */
public class HttpGetInputSupplier extends ByteSource {
  private final String url;

  public HttpGetInputSupplier(String url) {
    this.url = url;
  }

  /**
   * @throws IOException when the request fails or the status is not 2xx.
   */
  @Override
  public InputStream openStream() throws IOException {
    // A fresh GET without credentials goes out on every call, so each read downloads the body
    // again.
    Response response = Network.makeRequest(url, null, false);
    ResponseBody body = response.body();
    if (!response.isSuccessful() || body == null) {
      // Close before throwing: the caller never gets the body, so nothing else would release the
      // connection.
      response.close();
      throw new IOException("Bad response for " + url + ": " + response.code() + " "
          + response.message());
    }
    // Closing the stream closes the response.
    return body.byteStream();
  }

  @Override
  public String toString() {
    return "HttpGetInputSupplier(" + url + ")";
  }
}
