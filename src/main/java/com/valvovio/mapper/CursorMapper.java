package com.valvovio.mapper;

import android.database.Cursor;
import android.util.Log;

import com.valvovio.droidguide.util.CloseableIterator;
import com.valvovio.droidguide.util.DateParseUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Turns cursor rows into objects by copying each column into the field that carries its
 * {@link Column} name, including fields declared in superclasses.
 *
 * <p>Columns the cursor lacks and SQL NULLs leave the field as the new object had it, so a
 * projection may name only some columns and field initialisers act as defaults. Dates are read
 * from integers (milliseconds since the epoch, also when stored as digit text) or from date text
 * ("yyyy-MM-dd HH:mm:ss" in UTC, as UserDatabase stores it, or ISO 8601). Booleans are read from
 * numbers (non-zero is true) or from text ("true", "t", "yes", "y", or a non-zero number).
 *
 * <p>{@link #map}, {@link #mapSingle} and {@link #hasResults} close the cursor they are given; the
 * iterator closes it once it is exhausted or closed.
 */
public class CursorMapper<T> {
  private static final String TAG = "CursorMapper";
  /**
   * An optional minus sign and digits only. "-5" matches; "12.5" and text with spaces inside do
   * not.
   */
  private static final Pattern INTEGER_TEXT = Pattern.compile("-?\\d+");

  private enum Kind {
    STRING, INT, LONG, FLOAT, DOUBLE, BOOLEAN, DATE, TIMEZONE
  }

  /**
   * Resolved once per mapper and shared by every row it maps.
   */
  private static final class Binding {
    final Field field;
    final String column;
    final Kind kind;

    Binding(Field field, String column, Kind kind) {
      this.field = field;
      this.column = column;
      this.kind = kind;
    }
  }

  private final Class<T> type;
  private final ObjectFactory<T> factory;
  /**
   * Same order as the int array that columnIndexes returns; position i in both refers to the same
   * field.
   */
  private final List<Binding> bindings;

  private CursorMapper(Class<T> type, ObjectFactory<T> factory) {
    this.type = type;
    this.factory = factory;
    // An unsupported field type throws here, when the mapper is made, not when the first row is
    // read.
    this.bindings = bindingsOf(type);
  }

  /**
   * Mapper that builds each object with the class's no-argument constructor (which may be
   * private).
   *
   * @throws IllegalArgumentException if the class has no such constructor or a {@link Column}
   *     field has a type the mapper cannot fill
   */
  public static <T> CursorMapper<T> create(Class<T> type) {
    return new CursorMapper<T>(type, new ConstructorFactory<T>(type));
  }

  /**
   * Mapper that builds each object with the given factory.
   *
   * @throws IllegalArgumentException if a {@link Column} field has a type the mapper cannot fill
   */
  public static <T> CursorMapper<T> create(Class<T> type, ObjectFactory<T> factory) {
    // Rejected at once so a missing factory fails here and not on the first row.
    if (factory == null) {
      throw new NullPointerException("factory");
    }
    return new CursorMapper<T>(type, factory);
  }

  /**
   * Returns whether the cursor has at least one row, and closes it. A null cursor has none.
   */
  public static boolean hasResults(Cursor cursor) {
    if (cursor == null) {
      return false;
    }
    try {
      return cursor.moveToFirst();
    } finally {
      cursor.close();
    }
  }

  /**
   * Maps every row of the cursor, in cursor order, and closes it. A null cursor gives an empty
   * list.
   */
  public List<T> map(Cursor cursor) {
    List<T> result = new ArrayList<T>();
    if (cursor == null) {
      return result;
    }
    try {
      // Indexes are looked up once per cursor, not per row; a column the cursor lacks gives -1.
      int[] columns = columnIndexes(cursor);
      if (cursor.moveToFirst()) {
        do {
          result.add(mapRow(cursor, columns));
        } while (cursor.moveToNext());
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  /**
   * Maps the first row of the cursor and closes it; null when there is no row (or no cursor).
   */
  public T mapSingle(Cursor cursor) {
    if (cursor == null) {
      return null;
    }
    try {
      if (!cursor.moveToFirst()) {
        return null;
      }
      // Indexes are only looked up when there is a row to map.
      return mapRow(cursor, columnIndexes(cursor));
    } finally {
      cursor.close();
    }
  }

  /**
   * Maps rows lazily, one per {@code next()}. The cursor is closed when {@code hasNext()} first
   * returns false or when the iterator is closed. A null cursor gives an empty iterator.
   */
  public CloseableIterator<T> iterator(Cursor cursor) {
    return new CursorIterator(cursor);
  }

  private int[] columnIndexes(Cursor cursor) {
    int[] columns = new int[bindings.size()];
    for (int i = 0; i < columns.length; i++) {
      columns[i] = cursor.getColumnIndex(bindings.get(i).column);
    }
    return columns;
  }

  private T mapRow(Cursor cursor, int[] columns) {
    // A fresh object per row, so the field initialisers are the defaults for skipped columns.
    T object = factory.newInstance();
    for (int i = 0; i < columns.length; i++) {
      int index = columns[i];
      // A missing column or SQL NULL leaves the field as the new object had it.
      if (index < 0 || cursor.isNull(index)) {
        continue;
      }
      Binding binding = bindings.get(i);
      try {
        setField(object, binding, cursor, index);
      } catch (IllegalAccessException e) {
        // After setAccessible this is not expected; it is rethrown unchecked, naming the field.
        throw new IllegalStateException("Cannot set " + binding.field, e);
      }
    }
    return object;
  }

  private void setField(T object, Binding binding, Cursor cursor, int index)
      throws IllegalAccessException {
    Field field = binding.field;
    switch (binding.kind) {
      case STRING:
        field.set(object, cursor.getString(index));
        break;
      case INT:
        field.set(object, cursor.getInt(index));
        break;
      case LONG:
        field.set(object, cursor.getLong(index));
        break;
      case FLOAT:
        field.set(object, cursor.getFloat(index));
        break;
      case DOUBLE:
        field.set(object, cursor.getDouble(index));
        break;
      case BOOLEAN:
        field.set(object, readBoolean(cursor, index));
        break;
      case DATE:
        // An unreadable date leaves the field unchanged instead of setting null.
        Date date = readDate(cursor, index, binding);
        if (date != null) {
          field.set(object, date);
        }
        break;
      case TIMEZONE:
        // Trimmed so padded text still matches a zone ID. TimeZone.getTimeZone gives GMT for an ID
        // it does not know.
        field.set(object, TimeZone.getTimeZone(cursor.getString(index).trim()));
        break;
      default:
        throw new IllegalStateException("Unhandled kind " + binding.kind);
    }
  }

  private static boolean readBoolean(Cursor cursor, int index) {
    int columnType = cursor.getType(index);
    // Stored numbers are compared directly: 0 is false, and 0.5 or -1 are true.
    if (columnType == Cursor.FIELD_TYPE_INTEGER) {
      return cursor.getLong(index) != 0;
    }
    if (columnType == Cursor.FIELD_TYPE_FLOAT) {
      return cursor.getDouble(index) != 0;
    }
    // A fixed locale, so the comparison does not depend on the device language.
    String text = cursor.getString(index).trim().toLowerCase(Locale.US);
    if (text.equals("true") || text.equals("t") || text.equals("yes") || text.equals("y")) {
      return true;
    }
    try {
      // "2" is true and "0.0" is false; "", "no" and "false" are not numbers and give false.
      return Double.parseDouble(text) != 0;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /** Returns null, after logging, for text that is no known date form. */
  private Date readDate(Cursor cursor, int index, Binding binding) {
    int columnType = cursor.getType(index);
    if (columnType == Cursor.FIELD_TYPE_INTEGER || columnType == Cursor.FIELD_TYPE_FLOAT) {
      // Taken as milliseconds, not seconds: 1000 is one second after the epoch. A float is cut to
      // a long first.
      return new Date(cursor.getLong(index));
    }
    String text = cursor.getString(index).trim();
    if (INTEGER_TEXT.matcher(text).matches()) {
      // Also milliseconds. More than 19 digits exceed a long, and parseLong throws
      // NumberFormatException, which is not caught here.
      return new Date(Long.parseLong(text));
    }
    try {
      return DateParseUtils.parseDate(text);
    } catch (ParseException e) {
      Log.w(TAG, "Unreadable date in " + type.getSimpleName() + "." + binding.column + ": " + text);
      return null;
    }
  }

  private static List<Binding> bindingsOf(Class<?> type) {
    List<Binding> bindings = new ArrayList<Binding>();
    // Subclass fields come first and superclass fields after them; Object is never searched.
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        Column column = field.getAnnotation(Column.class);
        if (column == null) {
          continue;
        }
        Kind kind = kindOf(field.getType());
        if (kind == null) {
          throw new IllegalArgumentException("Column \"" + column.value() + "\": cannot map into "
              + field.getType().getName() + " field " + c.getName() + "." + field.getName());
        }
        // Allows private fields, and fields of superclasses in other packages, to be set.
        field.setAccessible(true);
        bindings.add(new Binding(field, column.value(), kind));
      }
    }
    // Read-only because the list is shared by every row and every iterator of this mapper.
    return Collections.unmodifiableList(bindings);
  }

  /**
   * A primitive and its wrapper map to the same kind. Any other type gives null, which bindingsOf
   * rejects.
   */
  private static Kind kindOf(Class<?> fieldType) {
    if (fieldType == String.class) {
      return Kind.STRING;
    } else if (fieldType == int.class || fieldType == Integer.class) {
      return Kind.INT;
    } else if (fieldType == long.class || fieldType == Long.class) {
      return Kind.LONG;
    } else if (fieldType == float.class || fieldType == Float.class) {
      return Kind.FLOAT;
    } else if (fieldType == double.class || fieldType == Double.class) {
      return Kind.DOUBLE;
    } else if (fieldType == boolean.class || fieldType == Boolean.class) {
      return Kind.BOOLEAN;
    } else if (fieldType == Date.class) {
      return Kind.DATE;
    } else if (fieldType == TimeZone.class) {
      return Kind.TIMEZONE;
    }
    return null;
  }

  private static final class ConstructorFactory<T> implements ObjectFactory<T> {
    private final Constructor<T> constructor;

    ConstructorFactory(Class<T> type) {
      try {
        // getDeclaredConstructor also finds private constructors; setAccessible below lets them be
        // called.
        constructor = type.getDeclaredConstructor();
      } catch (NoSuchMethodException e) {
        throw new IllegalArgumentException(
            type.getName() + " has no no-argument constructor; pass an ObjectFactory", e);
      }
      constructor.setAccessible(true);
    }

    @Override
    public T newInstance() {
      try {
        return constructor.newInstance();
      } catch (InstantiationException e) {
        throw new IllegalStateException("Cannot build " + constructor.getName(), e);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException("Cannot build " + constructor.getName(), e);
      } catch (InvocationTargetException e) {
        // The cause is the constructor's own exception, not the reflection wrapper around it.
        throw new IllegalStateException("Cannot build " + constructor.getName(), e.getCause());
      }
    }
  }

  /**
   * moved is true while hasNext has advanced the cursor and next has not yet taken that row.
   * Calling hasNext again therefore does not skip a row.
   */
  private class CursorIterator implements CloseableIterator<T> {
    private final Cursor cursor;
    private final int[] columns;
    private boolean moved;
    private boolean hasRow;

    CursorIterator(Cursor cursor) {
      this.cursor = cursor;
      // Indexes are looked up once for the whole iteration; a null cursor gets none and maps
      // nothing.
      this.columns = cursor == null ? new int[0] : columnIndexes(cursor);
      if (cursor != null) {
        // Rewinds so the first moveToNext lands on the first row, even if the cursor was already
        // moved.
        cursor.moveToPosition(-1);
      }
    }

    @Override
    public boolean hasNext() {
      if (!moved) {
        // A closed cursor counts as having no more rows.
        hasRow = cursor != null && !cursor.isClosed() && cursor.moveToNext();
        moved = true;
        if (!hasRow) {
          close();
        }
      }
      return hasRow;
    }

    @Override
    public T next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      // Lets the next hasNext move to the following row.
      moved = false;
      return mapRow(cursor, columns);
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Rows cannot be removed through a cursor");
    }

    @Override
    public void close() {
      // Safe to call more than once; hasNext also calls it when the rows run out.
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
  }
}
