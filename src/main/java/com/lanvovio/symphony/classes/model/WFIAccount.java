/*
 * Holds a user's identity and locations, plus two gateway type name constants.
 */
package com.lanvovio.symphony.classes.model;

import java.util.List;

public class WFIAccount {
    public static final String kGatewayAWL = "AWL";
    public static final String kGatewayTendril = "Tendril";

    public String userkey;
    public String firstName;
    public String lastName;
    public String emailAddress;
    public List<WFILocation> locations;

    public String toString() {
        // locations must be set before toString is called, since its size is read directly.
        return String.format("FN: %s LN: %s EA: %s LOC: %d", this.firstName, this.lastName, this.emailAddress, this.locations.size());
    }

}
