package com.valvovio.droidguide.util;

import java.io.IOException;

/**
 * Thrown when work that needs the internet finds no network connection.
 */
public class NetworkMissingException extends IOException {
  /**
   * It extends IOException, so code already handling network I/O failures catches it too.
   */
  public NetworkMissingException() {
    super("No network connection");
  }
}
