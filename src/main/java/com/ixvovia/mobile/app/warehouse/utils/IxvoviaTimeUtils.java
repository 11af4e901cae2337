/*
 * Reads the device clock as epoch milliseconds or as a Date.
 */
package com.ixvovia.mobile.app.warehouse.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class IxvoviaTimeUtils {
    /** get cellphone time in millis */
    public static long getCellphoneTimeInMillis() {
        // The GMT zone does not change the result, because epoch milliseconds and Date instants
        // are the same in every zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        return calendar.getTimeInMillis();
    }

    /** get cellphone time as date */
    public static Date getCellphoneTimeDate() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        return calendar.getTime();
    }
}
