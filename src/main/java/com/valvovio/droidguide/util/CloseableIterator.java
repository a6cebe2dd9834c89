package com.valvovio.droidguide.util;

import java.io.Closeable;
import java.util.Iterator;

/**
 * An iterator over a resource, such as a database cursor, that must be released. Implementations
 * release it once iteration ends; {@link #close()} releases it earlier.
 */
public interface CloseableIterator<T> extends Iterator<T>, Closeable {
  /**
   * Redeclared without IOException so callers need not catch it.
   */
  @Override
  void close();
}
