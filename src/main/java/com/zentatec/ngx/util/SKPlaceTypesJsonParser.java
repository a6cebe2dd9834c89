package com.zentatec.ngx.util;

import com.google.c.d.a_2;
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
        HashMap<Integer, SKPlaceType> categoriesMap = new HashMap<Integer, SKPlaceType>();
        // Reads the document as UTF-8 in lenient mode, then walks the root object.
        a_2 reader = new a_2(new InputStreamReader(stream, "UTF-8"));
        reader.a(true);
        reader.c();
        while (reader.e()) {
            String schemes = reader.g();
            if (schemes.equals(STYLES_KEY)) {
                reader.a();
                while (reader.e()) {
                    SKPlaceType placeType = null;
                    String category = null;
                    reader.c();
                    while (reader.e()) {
                        String key = reader.g();
                        // The "category" key must come before the other keys, because later keys
                        // are written into the place type it creates. A "categoryid" key that
                        // appears first would dereference null.
                        if (key.equals(CATEGORY_KEY)) {
                            placeType = new SKPlaceType();
                            category = reader.h();
                            placeType.setCategory(category);
                        } else if (key.equals(CATEGORY_ID_KEY)) {
                            placeType.setCategoryId(reader.k());
                        } else if (key.equals(ID_KEY)) {
                            String id = reader.h();
                            if (placeType != null && id.contains(".")) {
                                // An id of the form "A.B" splits into a place type id A and a zoom
                                // level B, e.g. "12.3" gives 12 and 3. Ids without a dot are
                                // ignored.
                                placeType.setPlaceTypeId(Integer.parseInt(id.substring(0, id.indexOf("."))));
                                placeType.setZoomLevel(Integer.parseInt(id.substring(id.indexOf(".") + 1)));
                            }
                        } else if (key.equals(NAME_KEY)) {
                            StringBuilder names = new StringBuilder();
                            reader.a();
                            int i = 0;
                            while (reader.e()) {
                                if (i > 0) {
                                    // Multiple names are joined with ";" in the order they appear.
                                    names.append(";").append(reader.h());
                                } else {
                                    names.append(reader.h());
                                }
                                i++;
                            }
                            reader.b();
                            if (category != null) {
                                placeType.setName(names.toString());
                            }

                        } else if (key.equals(PRIORITY_KEY)) {
                            int priority = reader.m();
                            if (placeType != null) {
                                placeType.setPriority(priority);
                            }
                        } else if (key.equals(POINT_KEY)) {
                            reader.c();
                            while (reader.e()) {
                                String variable = reader.g();
                                if (variable.equals(ICON_KEY)) {
                                    reader.c();
                                    while (reader.e()) {
                                        String params = reader.g();
                                        if (params.equals(TEXTURE_KEY)) {
                                            int textureId = reader.m();
                                            if (placeType != null) {
                                                placeType.setTextureId(textureId);
                                            }
                                        } else {
                                            // Unknown keys are skipped whole, so nested values do
                                            // not break the reader position.
                                            reader.n();
                                        }
                                    }
                                    reader.d();
                                } else {
                                    reader.n();
                                }
                            }
                            reader.d();

                        } else {
                            reader.n();
                        }
                    }
                    reader.d();
                    if (placeType != null) {
                        // Keyed by place type id, so a later entry with the same id replaces an
                        // earlier one; entries without an id key go under the default id.
                        categoriesMap.put(placeType.getPlaceTypeId(), placeType);
                    }
                }
                reader.b();
            } else {
                reader.n();
            }
        }
        // The reader is closed only on success; a parse exception leaves it open.
        reader.close();
        return categoriesMap;
    }
}
