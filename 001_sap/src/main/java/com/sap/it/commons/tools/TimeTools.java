package com.sap.it.commons.tools;

import java.util.Date;
import java.util.TimeZone;

/**
 * This utility class has functionality to deal with time and date related issues.
 */
public class TimeTools {

    /**
     * Prevents instantiation of this utility class.
     */
    private TimeTools() {
        // prevent instantiation.
    }

    /** The default timezone of the system, captured when the class is loaded. */
    private static final TimeZone DEFAULT_TIMEZONE = TimeZone.getDefault();
    
    /**
     * Fetches the system offset to GMT in milliseconds.
     * 
     * @return The time shift in millis to add to the GMT time to have the correct time. Eventually negative.
     * @see TimeZone#getOffset(long)
     */
    public static int getCurrentOffsetMillis() {
        // The default zone is read once at class load, so later TimeZone.setDefault calls are not
        // reflected. The offset includes daylight saving at the current instant. Example: UTC+1
        // with daylight saving in effect gives 7200000.
        return DEFAULT_TIMEZONE.getOffset(System.currentTimeMillis());
    }

    /**
     * Make a copy of {@code date}.
     * 
     * @param date
     * @return A copy (cloned). If no date is passed, null is returned!
     */
    public static Date copyDate(Date date) {
        // The copy shares no state with the argument. It is always a plain Date, even when a
        // subclass is passed.
        return date != null ? new Date(date.getTime()) : null;
    }
}
