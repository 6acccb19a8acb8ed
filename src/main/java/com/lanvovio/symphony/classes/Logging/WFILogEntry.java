/*
 * A plain holder that WFILog.query builds from one row, with the date rebuilt from the stored
 * milliseconds.
 */
package com.lanvovio.symphony.classes.Logging;

import org.joda.time.DateTime;

/**
 * One row of the debug log: when it was written, its severity ("Informational", "Warning" or
 * "Error") and the message.
 */
public class WFILogEntry {

    public DateTime logDate;
    public String severity;
    public String message;

    public WFILogEntry(DateTime logDate, String severity, String message) {
        this.logDate = logDate;
        this.severity = severity;
        this.message = message;
    }
}
