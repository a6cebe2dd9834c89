package com.zentatec.ngx.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentatec.ngx.util.SKStreamReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Comparator;

/**
 * The SKPlace represents the object containing information about a geographical place with full address.
 *
 */
public class SKPlace implements Parcelable {

    /** Name for the place representing the current position. */
    public static final String CURRENT_POS_PLACE_NAME = "currentPosition";

    /**
     * These codes are the place type values read from the stream; the order of these numbers must
     * match the stream producer.
     */
    private static final byte PLACE_TYPE_COUNTRY = 0;

    private static final byte PLACE_TYPE_STATE = 1;

    private static final byte PLACE_TYPE_REGION = 2;

    private static final byte PLACE_TYPE_CITY = 3;

    private static final byte PLACE_TYPE_ZIP = 4;

    private static final byte PLACE_TYPE_CITY_SECTOR = 5;

    private static final byte PLACE_TYPE_NEIGHBOURHOOD = 6;

    private static final byte PLACE_TYPE_HAMLET = 7;

    private static final byte PLACE_TYPE_STREET = 8;

    private static final byte PLACE_TYPE_POINT = 9;

    private static final byte PLACE_HOUSE_NUMBER = 10;

    private static final byte PLACE_WIKI_NUMBER = 11;

    private static final byte PLACE_COUNTRY_CODE = 12;

    private static final byte PLACE_STATE_CODE = 13;

    /** the address of the place. */
    private SKAddress address;

    /** the category id for the POI. */
    private int categoryID;

    /** the latitude of the place. */
    private double latitude;

    /** the longitude of the place. */
    private double longitude;

    /** the mercatorX of the place. */
    private double mercatorX;

    /** the mercatorY of the place. */
    private double mercatorY;

    /** the priority of the place. */
    private int priority;

    /** id for the place. */
    private int placeId;

    /** the name of the place. */
    private String name;

    /** the parent id of point place type */
    private long parentId = -1;

    /** the parent code of point place type */
    private String parentCode;

    /** true for POI places and false for other place types */
    private boolean isPoi;

    /** Constant used for sorting places by priority */
    public static final Comparator<SKPlace> PRIORITY_COMPARATOR = new SKPlacePriorityComparator();

    /** Creator used to rebuild places from a parcel. */
    public static final Parcelable.Creator<SKPlace> CREATOR = new Parcelable.Creator<SKPlace>() {

        @Override
        public SKPlace createFromParcel(Parcel source) {
            return new SKPlace(source);
        }

        @Override
        public SKPlace[] newArray(int size) {
            return new SKPlace[size];
        }
    };

    /**
     * Reads a SKPlace object from an input stream.
     *
     * @param inputStream
     *            the input stream to read data from
     * @return a SKPlace object
     */
    public static SKPlace readFromInputStream(DataInputStream inputStream) {
        // The fields must be read in exactly this order, since the stream carries no field tags.
        SKPlace place = null;
        try {
            place = new SKPlace();
            long parentId = SKStreamReader.readInt64(inputStream);
            place.setParentId(parentId);
            int placeType = SKStreamReader.readInt(inputStream);
            int nameLength = SKStreamReader.readInt(inputStream);
            String name = SKStreamReader.readString(inputStream, nameLength);
            place.setName(name);
            place.setLongitude(SKStreamReader.readFloat(inputStream));
            place.setLatitude(SKStreamReader.readFloat(inputStream));
            // Mercator values arrive as ints and are widened to double when stored.
            int mercatorX = SKStreamReader.readInt(inputStream);
            int mercatorY = SKStreamReader.readInt(inputStream);
            place.setMercatorX(mercatorX);
            place.setMercatorY(mercatorY);
            int categoryId = SKStreamReader.readInt(inputStream);
            place.setCategoryID(categoryId);
            int nrOfCodes = SKStreamReader.readInt(inputStream);
            String parentCode = SKStreamReader.readString(inputStream, nrOfCodes);
            place.setParentCode(parentCode);
            int nrOfParents = SKStreamReader.readInt(inputStream);
            // A place with no name and no parents is dropped and null is returned, before any
            // parent data is read.
            if ((name == null || name.equals("")) && nrOfParents <= 0) {
                return null;
            } else {
                // If reading a parent fails, no address is set and getAddress returns null, so the
                // place is discarded and null is returned.
                readPlaceParents(inputStream, nrOfParents, place);
                if (place.getAddress() == null) {
                    return null;
                }
                // A street-type place with no street among its parents uses its own name as the
                // street.
                if ((place.getAddress().getStreet() == null || place.getAddress().getStreet().equals("")) && placeType == PLACE_TYPE_STREET) {
                    place.getAddress().setStreet(name);
                }
            }
        } catch (IOException e1) {
            // On a read error the whole place is discarded, and the stream is left at an unknown
            // position.
            e1.printStackTrace();
            return null;
        }
        return place;
    }

    /**
     * Read the content of the parent SKAddress from an inputStream and set them to the place.
     *
     * @param inputStream
     *            - the input stream to read from
     * @param length
     *            - the number of parents which are still to be read
     */
    public static void readPlaceParents(DataInputStream inputStream, int length, SKPlace place) {
        SKAddress address = new SKAddress();
        try {
            // A length of zero or less reads nothing and still sets an empty address.
            for (int i = 0; i < length; i++) {
                int placeType = SKStreamReader.readInt(inputStream);
                int nameLength = SKStreamReader.readInt(inputStream);
                String name = SKStreamReader.readString(inputStream, nameLength);

                // When one type appears twice, the later value replaces the earlier one; unknown
                // types are read and skipped.
                if (placeType == PLACE_TYPE_COUNTRY) {
                    address.setCountryName(name);

                } else if (placeType == PLACE_TYPE_STATE) {
                    address.setState(name);

                } else if (placeType == PLACE_TYPE_REGION) {
                    address.setSublocality(name);

                } else if (placeType == PLACE_TYPE_CITY) {
                    address.setCity(name);

                } else if (placeType == PLACE_TYPE_ZIP) {
                    address.setPostalCode(name);

                } else if (placeType == PLACE_TYPE_CITY_SECTOR) {
                    address.setCitySector(name);

                } else if (placeType == PLACE_TYPE_NEIGHBOURHOOD) {
                    address.setNeighbourhood(name);

                } else if (placeType == PLACE_TYPE_STREET) {
                    address.setStreet(name);

                } else if (placeType == PLACE_TYPE_POINT) {
                    place.setIsPoi(true);

                } else if (placeType == PLACE_HOUSE_NUMBER) {
                    address.setNumber(name);
                } else if (placeType == PLACE_WIKI_NUMBER) {
                    // wiki numbers are not stored in the address
                } else if (placeType == PLACE_COUNTRY_CODE) {
                    address.setCountryCode(name);
                } else if (placeType == PLACE_STATE_CODE) {
                    address.setStateCode(name);
                }
            }
            // The address is set only after every parent is read, so a failure part way through
            // leaves the place without one.
            place.setAddress(address);
        } catch (IOException e) {
            // If the place is corrupt just ignore it.
        }
    }

    /**
     * Instantiates a new SKPlace with default category id parameter -1.
     */
    public SKPlace() {
        // The category ID starts at -1; the parent ID starts at -1 from its field initialiser.
        categoryID = -1;
    }

    /**
     * Instantiates a new SKPlace and sets also the coordinates and name.
     *
     * @param latitude
     *            the latitude of the place
     * @param longitude
     *            the longitude of the place
     * @param name
     *            the name of the place
     */
    public SKPlace(double latitude, double longitude, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        categoryID = -1;
    }

    /**
     * The read order must match writeToParcel exactly; the address is read as a nested value and
     * may be null.
     */
    public SKPlace(Parcel source) {
        placeId = source.readInt();
        name = source.readString();
        address = (SKAddress) source.readValue(SKAddress.class.getClassLoader());
        categoryID = source.readInt();
        latitude = source.readDouble();
        longitude = source.readDouble();
        mercatorX = source.readDouble();
        mercatorY = source.readDouble();
        priority = source.readInt();
        parentId = source.readLong();
        parentCode = source.readString();
        // The flag is stored as one byte, 1 for true and 0 for false.
        isPoi = source.readByte() == 1;
    }

    @Override
    public int describeContents() {
        // The place holds no file descriptors, so this returns zero.
        return 0;
    }

    /**
     * Gets the address of the place in a SKAddress object.
     *
     * @return the address of the place
     */
    public SKAddress getAddress() {
        return address;
    }

    /**
     * gets the category ID of the place (for POI).
     *
     * @return the category ID
     */
    public int getCategoryID() {
        return categoryID;
    }

    /**
     * Gets the latitude of the place.
     *
     * @return the latitude of the place
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Gets the longitude of the place.
     *
     * @return the longitude of the place
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Gets the mercatorX of the place.
     *
     * @return the mercatorX
     */
    public double getMercatorX() {
        return mercatorX;
    }

    /**
     * Gets the mercatorY.
     *
     * @return the mercatorY
     */
    public double getMercatorY() {
        return mercatorY;
    }

    /**
     * Gets the name of the place.
     *
     * @return the name of the place
     */
    public String getName() {
        return name;
    }

    /**
     * Get the parent code of the point place type
     *
     * @return the parent code
     */
    public String getParentCode() {
        return parentCode;
    }

    /**
     * Get the parent id of the point place type
     *
     * @return the parent id
     */
    public long getParentId() {
        return parentId;
    }

    /**
     * Gets the place ID.
     *
     * @return the placeId
     */
    public int getPlaceId() {
        return placeId;
    }

    /**
     * Gets the priority of the place.
     *
     * @return the priority of the place
     */
    public int getPriority() {
        return priority;
    }

    /**
     * States if the SKPlace is a POI or a different type of place.
     *
     * @return true if it is POI, false for other place types
     */
    public boolean isPoi() {
        return isPoi;
    }

    /**
     * Sets the address of the place.
     *
     * @param address
     *            the address to set
     */
    public void setAddress(SKAddress address) {
        this.address = address;
    }

    /**
     * Sets the category ID of the place (for POI).
     *
     * @param categoryID
     *            the category ID to set
     */
    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    /**
     * Sets the place as POI or a different place type.
     *
     * @param isPoi
     *            the poi to set
     */
    public void setIsPoi(boolean isPoi) {
        this.isPoi = isPoi;
    }

    /**
     * Sets the latitude of the place.
     *
     * @param latitude
     *            the latitude to set
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Sets the longitude of the place.
     *
     * @param longitude
     *            the longitude to set
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Sets the mercatorX of the place.
     *
     * @param mercatorX
     *            the mercatorX to set
     */
    public void setMercatorX(double mercatorX) {
        this.mercatorX = mercatorX;
    }

    /**
     * Sets the mercatorY.
     *
     * @param mercatorY
     *            the mercatorY to set
     */
    public void setMercatorY(double mercatorY) {
        this.mercatorY = mercatorY;
    }

    /**
     * Sets the name of the place.
     *
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set the parent code of the point place type
     *
     * @param parentCode
     *            - the parent code of the parent SKAddress
     */
    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    /**
     * Set the parent Id of the point place type
     *
     * @param parentId
     *            the parent id of the parent SKAddress
     */
    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * Sets the place ID.
     *
     * @param placeId
     *            the placeId to set
     */
    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    /**
     * Sets the priority of the place.
     *
     * @param priority
     *            the priority to set
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        return "SKPlace [placeId=" + placeId + ", name=" + name + ", address=" + address + ", categoryID=" + categoryID + ", latitude=" + latitude
                + ", longitude=" + longitude + ", mercatorX=" + mercatorX + ", mercatorY=" + mercatorY + ", priority=" + priority + ", parentId=" + parentId
                + ", parentCode=" + parentCode + ", isPoi=" + isPoi + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(placeId);
        dest.writeString(name);
        // writeValue records the type along with the value, so a null address round-trips as null.
        dest.writeValue(address);
        dest.writeInt(categoryID);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(mercatorX);
        dest.writeDouble(mercatorY);
        dest.writeInt(priority);
        dest.writeLong(parentId);
        dest.writeString(parentCode);
        dest.writeByte((byte) (isPoi ? 1 : 0));
    }
}
