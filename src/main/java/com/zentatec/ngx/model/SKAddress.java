package com.zentatec.ngx.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class binding the result containing all the details about a search and/or reverse geocoding
 * operation.
 *
 */
public class SKAddress implements Parcelable {

    /** The Constant CREATOR. */
    public static final Parcelable.Creator CREATOR = new SKAddressCreator();
    /** The countryName */
    private String countryName;
    /** The countryCode */
    private String countryCode;
    /** The state */
    private String state;
    /** The stateCode */
    private String stateCode;
    /** The city. */
    private String city;
    /** The sublocality. */
    private String sublocality;
    /** The neighbourhood. */
    private String neighbourhood;
    /** The postalCode */
    private String postalCode;
    /** The street */
    private String street;
    /** The number */
    private String number;
    /**
     * The city sector has no Javadoc but takes part in the parcel order after the house number.
     */
    private String citySector;

    /**
     * Instantiates a new sK address.
     */
    public SKAddress() {
    }

    /**
     * The read order here must match writeToParcel field for field; changing one side without the
     * other shifts every later string into the wrong field.
     */
    public SKAddress(Parcel source) {
        countryName = source.readString();
        countryCode = source.readString();
        state = source.readString();
        stateCode = source.readString();
        city = source.readString();
        sublocality = source.readString();
        // Neighbourhood is neither read nor written, so it is lost across a parcel round trip and
        // comes back null.
        postalCode = source.readString();
        street = source.readString();
        number = source.readString();
        citySector = source.readString();
    }

    /**
     * Only these five fields are set; the codes, sublocality, neighbourhood, postal code and city
     * sector stay null.
     */
    public SKAddress(String countryName, String state, String city, String street, String number) {
        this.countryName = countryName;
        this.state = state;
        this.city = city;
        this.street = street;
        this.number = number;
    }

    /**
     * Zero means the parcel carries no file descriptors, which holds because every field is a
     * String.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets the city.
     *
     * @return the city
     */
    public String getCity() {
        return city;
    }

    /**
     * Gets the city sector.
     *
     * @return the city sector
     */
    public String getCitySector() {
        return citySector;
    }

    /**
     * Gets the country code.
     *
     * @return the country code
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * @return the country name
     */
    public String getCountryName() {
        return countryName;
    }

    /**
     * Gets the neighbourhood.
     *
     * @return the neighbourhood
     */
    public String getNeighbourhood() {
        return neighbourhood;
    }

    /**
     * Gets the house number.
     *
     * @return the number
     */
    public String getNumber() {
        return number;
    }

    /**
     * Gets the postal code.
     *
     * @return the postal code
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * @return the state
     */
    public String getState() {
        return state;
    }

    /**
     * @return the state code
     */
    public String getStateCode() {
        return stateCode;
    }

    /**
     * Gets the street name.
     *
     * @return the street
     */
    public String getStreet() {
        return street;
    }

    /**
     * Gets the sublocality.
     *
     * @return the sublocality
     */
    public String getSublocality() {
        return sublocality;
    }

    /**
     * @param city
     *            the city to set
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * @param citySector
     *            the city sector to set
     */
    public void setCitySector(String citySector) {
        this.citySector = citySector;
    }

    /**
     * @param countryCode
     *            the country code to set
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * @param countryName
     *            the country name to set
     */
    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * @param neighbourhood
     *            the neighbourhood to set
     */
    public void setNeighbourhood(String neighbourhood) {
        this.neighbourhood = neighbourhood;
    }

    /**
     * @param number
     *            the number to set
     */
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * @param postalCode
     *            the postal code to set
     */
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * @param state
     *            the state to set
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     * @param stateCode
     *            the state code to set
     */
    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    /**
     * @param street
     *            the street to set
     */
    public void setStreet(String street) {
        this.street = street;
    }

    /**
     * @param sublocality
     *            the sublocality to set
     */
    public void setSublocality(String sublocality) {
        this.sublocality = sublocality;
    }

    @Override
    public String toString() {
        // Every field appears here, including the neighbourhood that is not parcelled, and a null
        // field prints as "null".
        String toString = "countryName = " + countryName + "; ";
        toString += "countryCode = " + countryCode + "; ";
        toString += "state = " + state + "; ";
        toString += "stateCode = " + stateCode + "; ";
        toString += "city = " + city + "; ";
        toString += "sublocality = " + sublocality + "; ";
        toString += "neighbourhood = " + neighbourhood + "; ";
        toString += "postalCode = " + postalCode + "; ";
        toString += "street = " + street + "; ";
        toString += "number = " + number + "; ";
        toString += "citySector = " + citySector + "; ";
        return toString;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format read back by the Parcel constructor, so both must
        // change together.
        dest.writeString(countryName);
        dest.writeString(countryCode);
        dest.writeString(state);
        dest.writeString(stateCode);
        dest.writeString(city);
        dest.writeString(sublocality);
        dest.writeString(postalCode);
        dest.writeString(street);
        dest.writeString(number);
        dest.writeString(citySector);
    }
}
