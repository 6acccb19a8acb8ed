/*
 * Describes one gateway's identity, type codes and zone limit; toString shows only description and
 * maxZones.
 */
package com.lanvovio.symphony.classes.model;

public class WFIGateway {
    public String gwid;
    public String description;
    public int maxZones;
    public String type;
    public int awltstattype;
    public int abcType;
    public int blowerType;

    public String toString() {
        return "{Description: " + this.description + "Max Zones: " + this.maxZones + "}";
    }
}
