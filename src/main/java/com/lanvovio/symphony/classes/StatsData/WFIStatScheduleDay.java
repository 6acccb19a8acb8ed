/*
 * Groups one day's schedule events with a day-of-week number and renders them into one debug
 * string.
 */
package com.lanvovio.symphony.classes.StatsData;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A container class that holds an array of WFIStatScheduleEvents
 */
public class WFIStatScheduleDay {
    public ArrayList<WFIStatScheduleEvent> events = new ArrayList<WFIStatScheduleEvent>();
    public int dayOfWeek = 0;

    public String toString() {
        // Builds text like "Day: 2 Event Size: 1 : Event :30:6:..." by appending each event's
        // toString in list order.
        String result = "Day: "+this.dayOfWeek;
        result += " Event Size: "+this.events.size();
        Iterator<WFIStatScheduleEvent> it = this.events.iterator();
        while (it.hasNext()) {
            WFIStatScheduleEvent evt = it.next();
            result += " :"+evt.toString();
        }

        return result;
    }
}
