/*
 * Holds a location's address, coordinates, timezone, weather and gateways.
 */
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
        // Joins city, state and zip, e.g. "Springfield IL, 62701"; a null part prints as "null".
        return this.city + " " + this.state + ", " + this.zipCode;
    }

    public String toString() {
        return "[Description: " + this.description + "Zipcode: " + this.zipCode + " ]";
    }
}
