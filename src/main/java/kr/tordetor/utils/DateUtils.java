/*
 * Formats dates with SimpleDateFormat patterns and computes dates shifted by fixed spans of
 * milliseconds. Methods given no pattern use DEFAULTSDF, which writes seventeen digits running
 * from year down to millisecond. The add methods shift the current time, or a given date, by a
 * count of seconds, minutes, hours or days.
 */
package kr.tordetor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.tordetor.Ftil;

public class DateUtils {
	public static final String DEFAULTFORMAT = "yyyyMMddHHmmssSSS";

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so calls that use these shared
     * instances must not run concurrently.
     */
    public final static SimpleDateFormat DEFAULTSDF = new SimpleDateFormat(
            DEFAULTFORMAT);

    public final static SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MM");
    public final static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("dd");

    public static String getTime(SimpleDateFormat sdf, Date date){
    	return sdf.format(date);
    }
    public static String getTime(String format, Date date){
    	// Builds a new formatter on every call instead of sharing one.
    	return getDateFormat(format).format(date);
    }

    public static SimpleDateFormat getDateFormat(String format){
        return new SimpleDateFormat(format);
    }

    public static String getTime(String format) {
        return getTime(new SimpleDateFormat(format));
    }

    public static String getTime(SimpleDateFormat sdf) {
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    public static String getTime(Date date){
        return DEFAULTSDF.format(date);
    }
    public static String getTime(long millis){
    	return DEFAULTSDF.format(new Date(millis));
    }
    public static String getTime() {
        return DEFAULTSDF.format(new Date());
    }

    public static int getMonth(){
    	// The pattern yields two digits with a leading zero, which Ftil.toInt converts to the
    	// month number.
    	return Ftil.toInt(MONTH_FORMAT.format(new Date(System.currentTimeMillis())));
    }
    public static int getDay(Date date) {
        return Ftil.toInt(DAY_FORMAT.format(date));
    }
    public static int getDay() {
        return getDay(new Date());
    }

    public static Date addSeconds(int second) {
        return addDate(new Date(), second, 1000L);
    }
    public static Date addMinutes(int minute){
    	return addDate(new Date(), minute, 1000L * 60);
    }
    public static Date addHours(int hour){
    	return addHours(new Date(), hour);
    }
    public static Date addHours(Date date, int hour){
    	return addDate(date, hour, 1000L * 60 * 60);
    }
    public static Date addDays(int day){
    	return addDays(new Date(), day);
    }
    public static Date addDays(Date date, int day){
    	return addDate(date, day, 1000L * 60 * 60 * 24);
    }
    /**
     * offset is a long, so the product is computed in long: addDays(30) adds 2,592,000,000 ms
     * without int overflow. A day is a fixed 24-hour span here, and a negative count moves the
     * date backwards.
     */
    private static Date addDate(Date date, int count, long offset){
        return new Date(date.getTime() + offset * count);
    }
}
