/*
 * Carries one command, its JSON data and its response or error state, with a send time, error and
 * timeout counters, and a creation time taken when the object is constructed.
 */
package com.lanvovio.symphony.classes.model;

import com.google.gson.JsonObject;

import org.joda.time.DateTime;

public class WFIAWLMessage {
    public String AWLID;
    public int TID = 0;
    public int zone = 0;
    public String command;
    public JsonObject data;
    public float waitMillis;
    public String response;
    public String error;
    public DateTime sent;
    public int errorCount = 0;
    public int timeoutCount = 0;
    public DateTime created = new DateTime();
}
