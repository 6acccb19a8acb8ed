package com.lanvovio.symphony.classes.model;

import java.util.List;

public class WFILocation {
    public String description;
    public String city;
    public String state;
    public String country;
    public String latitude;
    public String longitude;
    public String zipCode;
    public String timezone;
    public WeatherForecast weather;
    public List<WFIGateway> gateways;

    public String getFormattedLocation() {
        String locString = this.city + " " + this.state + ", " + this.zipCode;
        return locString;
    }

    public String toString() {
        String result = "[Description: " + this.description + "Zipcode: " + this.zipCode + " ]";
        return result;
    }
}
