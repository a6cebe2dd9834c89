package com.valvovio.mapper;

/**
 * Builds the objects a {@link CursorMapper} fills, for models that have no no-argument
 * constructor or need state the cursor does not hold.
 */
public interface ObjectFactory<T> {
  /** Returns a new, unfilled object; called once per row. */
  T newInstance();
}
