/*
 * Reads a place-type JSON document from a stream into a map from place type id to SKPlaceType.
 * Only the array under the top-level "style" key is read, and every other top-level value and
 * unknown key inside an entry is skipped. Each array entry becomes one SKPlaceType, which is
 * created when the entry's "category" key is met. Any id, name, priority or texture values that
 * come before "category" in an entry are therefore dropped, and entries with no "category" key are
 * not stored.
 */
package com.zentatec.ngx.util;

import com.google.gson.stream.JsonReader;
import com.zentatec.ngx.model.SKPlaceType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Parses the json containing the place types
 */
public class SKPlaceTypesJsonParser {

    private static final String ID_KEY = "id";
    private static final String CATEGORY_ID_KEY = "categoryid";
    private static final String CATEGORY_KEY = "category";
    private static final String PRIORITY_KEY = "priority";
    private static final String POINT_KEY = "point";
    private static final String ICON_KEY = "icon";
    private static final String TEXTURE_KEY = "texture";
    private static final String STYLES_KEY = "style";
    private static final String NAME_KEY = "name";

    /**
     * Parses the json data
     *
     * @param stream
     * @throws IOException
     */
    public HashMap<Integer, SKPlaceType> parseJsonData(InputStream stream) throws IOException {
        // Entries with the same place type id overwrite each other, so the last one read wins.
        HashMap<Integer, SKPlaceType> categoriesMap = new HashMap<Integer, SKPlaceType>();
        JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
        // Lenient mode lets the reader accept input that strict JSON would reject, such as
        // unquoted names or single-quoted strings.
        reader.setLenient(true);
        reader.beginObject();
        while (reader.hasNext()) {
            String schemes = reader.nextName();
            if (schemes.equals(STYLES_KEY)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    SKPlaceType placeType = null;
                    String category = null;
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        if (key.equals(CATEGORY_KEY)) {
                            // A new object is made on each "category" key, so a repeated
                            // "category" in one entry starts over and loses the fields set before
                            // it.
                            placeType = new SKPlaceType();
                            category = reader.nextString();
                            placeType.setCategory(category);
                        } else if (key.equals(CATEGORY_ID_KEY)) {
                            placeType.setCategoryId(reader.nextDouble());
                        } else if (key.equals(ID_KEY)) {
                            String id = reader.nextString();
                            if (placeType != null && id.contains(".")) {
                                // The id holds the place type id before the dot and the zoom level
                                // after it, so "12.3" gives type 12 and zoom 3. An id without a
                                // dot is ignored, and a part that is not an integer makes parseInt
                                // throw NumberFormatException.
                                placeType.setPlaceTypeId(Integer.parseInt(id.substring(0, id.indexOf("."))));
                                placeType.setZoomLevel(Integer.parseInt(id.substring(id.indexOf(".") + 1)));
                            }
                        } else if (key.equals(NAME_KEY)) {
                            // Names are joined with semicolons in array order, so ["a","b","c"]
                            // becomes "a;b;c", and an empty array gives an empty string.
                            StringBuilder names = new StringBuilder();
                            reader.beginArray();
                            int i = 0;
                            while (reader.hasNext()) {
                                if (i > 0) {
                                    names.append(";").append(reader.nextString());
                                } else {
                                    names.append(reader.nextString());
                                }
                                i++;
                            }
                            reader.endArray();
                            // category is set only together with placeType, so this check guards
                            // the same case as the null checks on the other keys.
                            if (category != null) {
                                placeType.setName(names.toString());
                            }

                        } else if (key.equals(PRIORITY_KEY)) {
                            int priority = reader.nextInt();
                            if (placeType != null) {
                                placeType.setPriority(priority);
                            }
                        } else if (key.equals(POINT_KEY)) {
                            // The texture id is read from point.icon.texture, and all other
                            // members of point and icon are skipped.
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String variable = reader.nextName();
                                if (variable.equals(ICON_KEY)) {
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        String params = reader.nextName();
                                        if (params.equals(TEXTURE_KEY)) {
                                            int textureId = reader.nextInt();
                                            if (placeType != null) {
                                                placeType.setTextureId(textureId);
                                            }
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();

                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // Only entries that had a "category" key reach the map, keyed by their place
                    // type id.
                    if (placeType != null) {
                        categoriesMap.put(placeType.getPlaceTypeId(), placeType);
                    }
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        // Closing the JsonReader also closes the InputStreamReader and with it the given stream.
        reader.close();
        return categoriesMap;
    }
}
