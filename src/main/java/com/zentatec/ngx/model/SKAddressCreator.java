/*
 * Rebuilds SKAddress objects from a Parcel for SKAddress.CREATOR, through the SKAddress
 * constructor that reads the fields in writeToParcel's order.
 */
package com.zentatec.ngx.model;

import android.os.Parcel;
import android.os.Parcelable;

final class SKAddressCreator implements Parcelable.Creator {

    @Override
    public SKAddress createFromParcel(Parcel source) {
        return new SKAddress(source);
    }

    @Override
    public SKAddress[] newArray(int size) {
        return new SKAddress[size];
    }

}
