/*
 * Static helpers turn timestamps, Date objects and ISO-style strings into display text, compare
 * calendar days and build day bounds. Each call makes its own SimpleDateFormat, so no formatter is
 * shared between threads. The two string parsers feed the Date formatters:
 * formatLastMessageChatTime goes through formatDateTime, which picks a time or a date by isToday,
 * and formatETATimeUTC goes through formatDateddMMyyyyHHmm.
 */
package com.ixvovia.mobile.app.warehouse.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class dedicated to date handling
 */
public class DateUtils {


    /**
     * Private, so the class is used only through its static methods.
     */
    private DateUtils() {
    }

    /**
     * Takes seconds, not milliseconds: 1700000000 becomes 1700000000000 ms before it is formatted
     * in the default time zone.
     */
    public static String formatTime(long timestamp) {
        DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date date = new Date(timestamp * 1000L);
        return dateFormat.format(date);
    }

    public static String formatTime(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(date.getTime());
    }

    /**
     * The input must match yyyy-MM-dd'T'HH:mm:ss'Z' with no fraction of a second, or parse throws
     * ParseException; the quoted Z is not read as a zone, so UTC is set explicitly.
     */
    public static String formatLastMessageChatTime(String strDate) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatDateTime(dateFormat.parse(strDate));
    }

    /**
     * Takes milliseconds, unlike the long formatTime, and gives a 12-hour time with an AM/PM
     * marker whose text follows the default locale.
     */
    public static String formatTimeWithMarker(long timestamp) {
        DateFormat dateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        Date date = new Date(timestamp);
        return dateFormat.format(date);
    }

    /**
     * Formats only the hour with pattern H and parses it back, giving 0 to 23 in the default time
     * zone; a timestamp at 15:07 local time gives 15.
     */
    public static int getHourOfDay(long timestamp) {
        DateFormat dateFormat = new SimpleDateFormat("H", Locale.getDefault());
        Date date = new Date(timestamp);
        return Integer.valueOf(dateFormat.format(date));
    }

    /**
     * Uses the same approach with pattern m, giving 0 to 59, so 15:07 gives 7.
     */
    public static int getMinute(long timestamp) {
        DateFormat dateFormat = new SimpleDateFormat("m", Locale.getDefault());
        Date date = new Date(timestamp);
        return Integer.valueOf(dateFormat.format(date));
    }

    /**
     * Returns HH:mm for a date on the current local calendar day and the MMMM dd month-day form
     * otherwise, so the same instant is shown differently once midnight passes.
     */
    public static String formatDateTime(Date date) {
        String chatDate;
        if (isToday(date)) {
            chatDate = formatTime(date);
        } else {
            chatDate = formatDate(date);
        }
        return chatDate;
    }

    public static String formatDate(Date date) {
        // The month name comes from the default locale, so this text changes with the device
        // language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd", Locale.getDefault());
        return dateFormat.format(date.getTime());
    }

    public static String formatDateyyyyMMdd(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date.getTime());
    }

    public static String formatDateddMMyyyy(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        return dateFormat.format(date.getTime());
    }

    /**
     * Compares the yyyyMMdd strings of the date and of the current time, both in the default time
     * zone, so only the calendar day matters and the time of day is ignored.
     */
    public static boolean isToday(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return dateFormat.format(date.getTime()).equals(dateFormat.format(System.currentTimeMillis()));
    }

    /**
     * Uses the same string comparison on two dates; any two times on the same local day compare
     * equal.
     */
    public static boolean hasSameDate(Date date1, Date date2) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return dateFormat.format(date1.getTime()).equals(dateFormat.format(date2.getTime()));
    }

    /**
     * The GMT calendar only supplies the current instant; the formatter uses the default time
     * zone, so the 14-digit yyyyMMddHHmmss stamp is in local time and is prefixed with an
     * underscore.
     */
    public static String getFormatedDateForImages(Context context) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Long timeInMilis = calendar.getTimeInMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return "_" + dateFormat.format(timeInMilis);
    }


    /**
     * Gives the same local-time stamp as getFormatedDateForImages, without the leading underscore.
     */
    public static String getFormatedDateForImagesPhone(Context context) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Long timeInMilis = calendar.getTimeInMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return dateFormat.format(timeInMilis);
    }

    /**
     * Returns the current epoch milliseconds; the GMT zone does not change this value.
     */
    public static long getTimeInMillis() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        return calendar.getTimeInMillis();
    }

    /**
     * Requires milliseconds and a quoted Z, as in yyyy-MM-dd'T'HH:mm:ss.SSS'Z'; Locale.US keeps
     * parsing independent of the device language, and the result is shown in the default zone as
     * dd-MM-yyyy HH:mm.
     */
    public static String formatETATimeUTC(String date) throws ParseException {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatDateddMMyyyyHHmm(dateFormat.parse(date));
    }

    public static String formatDateddMMyyyyHHmm(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(date.getTime());
    }


    /**
     * The clock fields are set in GMT, so the value is 23:59:59.999 of the current GMT day, which
     * is not the local day's end outside GMT.
     */
    public static long atEndOfDay() {

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);

        return c.getTimeInMillis();
    }

    /**
     * Counterpart giving 00:00:00.000 of the current GMT day; together with atEndOfDay it bounds
     * the GMT day that contains the call time.
     */
    public static long atStartOfDay() {

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }


}
