/*
 * A plain mutable holder: the five-argument constructor fills the text fields, and id stays 0
 * until WFINotificationsLog stores the entry or reads it back.
 */
package com.lanvovio.symphony.classes.Logging;

/**
 * One pushed fault notification as stored in WFINotificationsLog. id is the row id, which grows
 * with every stored entry, so it orders the entries from oldest to newest.
 */
public class WFINotificationsEntry {

    public long id;
    public String faultCode;
    public String faultTitle;
    public String dateString;
    public String name;
    public String location;

    /**
     * Leaves every field null and id 0.
     */
    public WFINotificationsEntry() {
    }

    public WFINotificationsEntry(String faultCode, String faultTitle, String dateString,
                                 String name, String location) {
        this.faultCode = faultCode;
        this.faultTitle = faultTitle;
        this.dateString = dateString;
        this.name = name;
        this.location = location;
    }
}
