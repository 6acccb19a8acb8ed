/*
 * Represents a dealer listing that is built from a JSON object or rebuilt from an Android Parcel,
 * so it can be passed between components.
 */
package com.lanvovio.symphony.classes.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WFIDealer implements Parcelable {

    public String name;
    public String address;
    public String city;
    public String phoneNumber;
    public boolean geoPro;
    public String zip;
    public String state;
    public String miles;
    public String country;

    public WFIDealer(JSONObject object) {
        // Fields are read in order. If a key is missing or has the wrong type, the exception is
        // printed and that field and all later ones stay null or false.
        try {
            this.name = object.getString("Name");
            // GeoPro is an integer flag; only the value 1 means true.
            this.geoPro = 1 == object.getInt("GeoPro");
            this.address = object.getString("Address");
            this.city = object.getString("City");
            this.zip = object.getString("Zip");
            this.country = object.getString("Country");
            this.phoneNumber = object.getString("PhoneNum");
            this.miles = object.getString("Miles");
            this.state = object.getString("State");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WFIDealer(Parcel in) {
        // Reads in exactly the order writeToParcel writes, which differs from the JSON order;
        // changing either side alone would shift every later field.
        this.name = in.readString();
        this.geoPro = (in.readInt() == 1);
        this.address = in.readString();
        this.city = in.readString();
        this.zip = in.readString();
        this.state = in.readString();
        this.country = in.readString();
        this.phoneNumber = in.readString();
        this.miles = in.readString();
    }

    /**
     * Lets Android rebuild WFIDealer instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public WFIDealer createFromParcel(Parcel in) {
            return new WFIDealer(in);
        }

        public WFIDealer[] newArray(int size) {
            return new WFIDealer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        // geoPro is written as 1 or 0, matching the comparison to 1 in the Parcel constructor.
        dest.writeInt((this.geoPro) ? 1 : 0);
        dest.writeString(this.address);
        dest.writeString(this.city);
        dest.writeString(this.zip);
        dest.writeString(this.state);
        dest.writeString(this.country);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.miles);
    }
}
