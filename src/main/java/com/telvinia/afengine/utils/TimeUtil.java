/*
 * Date and time helpers built on SimpleDateFormat and GregorianCalendar in the default time zone:
 * parsing text into milliseconds, Calendars and Dates, formatting the other way, rendering second
 * counts as clock strings, and slicing a time range into intervals. Parse failures are caught and
 * come back as -1 or null rather than as exceptions. The unit constants count seconds, except
 * DAY_MS, which counts milliseconds. stringToFormattedTimeString and getTimeDifference build on
 * stringToTime, and getTimeIntervals builds on getTimeRange.
 */
package com.telvinia.afengine.utils;

import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public class TimeUtil
{

    /**
     * Unit lengths in seconds, looked up by the one-letter codes through convertUnitsToVal.
     */
    public static final long HOUR = 3600;
    public static final long MIN = 60;
    public static final long SEC = 1;
    public static final long DAY = 86400;
    /**
     * One day in milliseconds, the divisor in getDateDiffDay.
     */
    public static final long DAY_MS = 24 * 60 * 60 * 1000L;

    public final static String SECONDS = "S";
    public final static String MINUTES = "M";
    public final static String HOURS = "H";
    public final static String DAYS = "D";

    public static long convertUnitsToVal(String units)
    {
        long v = 1;
        // Matching ignores case; an unknown code falls through to 1, the same as seconds, and a
        // null code throws.
        if (units.equalsIgnoreCase(SECONDS))
            v = SEC;
        else if (units.equalsIgnoreCase(MINUTES))
            v = MIN;
        else if (units.equalsIgnoreCase(HOURS))
            v = HOUR;
        else if (units.equalsIgnoreCase(DAYS))
            v = DAY;

        return v;
    }

    public static int getHour(long milli)
    {
        GregorianCalendar gCalendar = new GregorianCalendar();
        gCalendar.setTimeInMillis(milli);
        // Read in the default time zone, so the same instant can give different hours on
        // differently configured systems; getMinute and getSecond work the same way.
        return gCalendar.get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(long milli)
    {
        GregorianCalendar gCalendar = new GregorianCalendar();
        gCalendar.setTimeInMillis(milli);
        return gCalendar.get(Calendar.MINUTE);
    }

    public static int getSecond(long milli)
    {
        GregorianCalendar gCalendar = new GregorianCalendar();
        gCalendar.setTimeInMillis(milli);
        return gCalendar.get(Calendar.SECOND);
    }

    static public long getTimePart(long milli)
    {
        GregorianCalendar gCalendar = new GregorianCalendar();
        long diff = milli;
        gCalendar.setTimeInMillis(diff);
        // Seconds since local midnight, e.g. 13:05:09 gives 3600*13 + 60*5 + 9 = 47109.
        return HOUR * gCalendar.get(Calendar.HOUR_OF_DAY) + MIN
                * gCalendar.get(Calendar.MINUTE) + SEC
                * (gCalendar.get(Calendar.SECOND));
    }

    static public String timeToFormattedString(long milli, String format)
    {
        Date tmpDate = new Date(milli);

        String out;
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            out = sdf.format(tmpDate);
        }
        catch (Exception e1)
        {
            // An invalid pattern makes the SimpleDateFormat constructor throw, so this month-first
            // default is used instead.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            out = sdf.format(tmpDate);
        }

        return out;
    }

    static public long stringToTime(String strTime, String format)
    {
        Date tmpDate = null;
        GregorianCalendar oriCal = new GregorianCalendar();
        SimpleDateFormat sdf;
        if (format == null)
            sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        else
            sdf = new SimpleDateFormat(format);

        try
        {
            // Any failure here, including a null string, leaves tmpDate null and the result -1.
            tmpDate = sdf.parse(strTime);
        }
        catch (Exception e)
        {
        }

        long retVal = -1;
        if (tmpDate != null)
        {
            oriCal.setTime(tmpDate);

            int tmpYear = oriCal.get(Calendar.YEAR);
            // A year below 100 is moved into a century: up 1900 from 70, otherwise up 2000, e.g. 5
            // becomes 2005 and 99 becomes 1999.
            if (tmpYear < 100)
            {
                if (tmpYear >= 70)
                { // 74 to 1974
                    oriCal.set(Calendar.YEAR,
                            oriCal.get(Calendar.YEAR) + 1900);
                }
                else
                { // 69 to 2069
                    oriCal.set(Calendar.YEAR,
                            oriCal.get(Calendar.YEAR) + 2000);
                }
            }

            retVal = oriCal.getTime().getTime();
        }

        return retVal;
    }

    static public Calendar stringToCalendar(String strTime)
    {
        Date tmpDate = null;
        GregorianCalendar oriCal = null;

        try
        {
            // Expects a local date, a literal T and a time, with no zone; returns null when
            // parsing fails.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            tmpDate = sdf.parse(strTime);
        }
        catch (Exception e)
        {
        }

        if (tmpDate != null)
        {
            oriCal = new GregorianCalendar();
            oriCal.setTime(tmpDate);
        }

        return oriCal;
    }

    static public String calendarToString(Calendar cal)
    {
        String strDate = "";
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // A null calendar throws inside the try, so the result stays empty.
            strDate = sdf.format(cal.getTime());
        }
        catch (Exception e)
        {
        }

        return strDate;
    }

    static public String calendarToStringFormatted(Calendar cal, String strFormat)
    {
        String strDate = "";
        try
        {
            // An invalid pattern or null calendar also leaves the result empty.
            SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
            strDate = sdf.format(cal.getTime());
        }
        catch (Exception e)
        {
        }

        return strDate;
    }

    static public int calendarToSeconds(Calendar cal)
    {
        long ms = cal.getTime().getTime();
        // Truncates to whole seconds; the int cast holds instants up to about 68 years from the
        // epoch, beyond which the value wraps.
        int s = (int) (ms / 1000);
        return s;
    }

    static public Calendar secondsToCalendar(int seconds)
    {
        // Widening to long before multiplying keeps large second counts from overflowing int.
        long ms = ((long) seconds) * ((long) 1000);
        Date tmpDate = new Date(ms);
        GregorianCalendar oriCal = new GregorianCalendar();
        oriCal.setTime(tmpDate);

        return oriCal;
    }

    static public Date stringToDate(String strDate)
    {
        Date retVal = null;
        // Day-first with dots and a time, while stringToDateC omits the time; both return null on
        // a parse error but throw on null input, since only ParseException is caught.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        try
        {
            retVal = sdf.parse(strDate);
        }
        catch (ParseException e)
        {
        }

        return retVal;
    }

    static public Date stringToDateC(String strDate)
    {
        Date retVal = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        try
        {
            retVal = sdf.parse(strDate);
        }
        catch (ParseException e)
        {
        }

        return retVal;
    }

    static public String stringToDateDB(String strDate, String format)
    {
        // Input is read as yyyy-MM-dd and rewritten with the caller's pattern through
        // dateToStringDB; unparsable input gives null.
        if (StringUtil.isEmpty(strDate))
            return "";

        String retVal = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            retVal = dateToStringDB(sdf.parse(strDate), format);
        }
        catch (ParseException e)
        {
        }

        return retVal;
    }

    static public String stringToFormattedTimeString(String strTime,
            String format1, String format2) throws Exception
    {
        String retVal = null;
        long milli = stringToTime(strTime, format1);
        // -1 from stringToTime marks a parse failure, so the result is then null.
        if (milli != -1)
            retVal = timeToFormattedString(milli, format2);

        return retVal;
    }

    static public long[][] getTimeIntervals(long startMilli, long endMilli,
            int NumberOfIntervals)
    {
        long[][] retVal = new long[NumberOfIntervals][2];
        long Length = getTimeRange(startMilli, endMilli);

        // Integer division gives equal slices that each end where the next begins, e.g. 0 to 1000
        // in 3 gives [0,333], [333,666], [666,999], leaving the remainder out; slices always start
        // at startMilli, even when endMilli is earlier, and zero intervals throws
        // ArithmeticException.
        long IntervalLen = Length / NumberOfIntervals;
        for (int i = 0; i < NumberOfIntervals; i++)
        {
            retVal[i][0] = (i * IntervalLen) + startMilli;
            retVal[i][1] = ((i + 1) * IntervalLen) / 1 + startMilli;
        }

        return retVal;
    }

    // ---------------------------------------------------------------------------------------
    // This function converts the seconds to 00:00:00 string format
    // ---------------------------------------------------------------------------------------
    static public String SecondsToString(int secs)
    {
        DecimalFormat df = new DecimalFormat("00");
        // Hours are not capped at 24, e.g. 90061 gives 25:01:01.
        long hrs = secs / HOUR;
        long min = (secs % HOUR) / MIN;
        long sec = (secs % HOUR) % MIN;
        String outString = df.format(hrs) + ":" + df.format(min) + ":"
                + df.format(sec);
        return outString;
    }

    // ---------------------------------------------------------------------------------------
    // This function converts the seconds to 00:00:00:00 string format
    // ---------------------------------------------------------------------------------------
    static public String SecondsToLongString(int secs)
    {
        DecimalFormat df = new DecimalFormat("00");
        // DAY is a multiple of HOUR, so secs % HOUR still gives the minutes and seconds, e.g.
        // 90061 -> "01:01:01:01".
        long days = secs / DAY;
        long hrs = (secs % DAY) / HOUR;
        long min = (secs % HOUR) / MIN;
        long sec = (secs % HOUR) % MIN;
        String outString = df.format(days) + ":" + df.format(hrs) + ":"
                + df.format(min) + ":" + df.format(sec);
        return outString;
    }

    // ---------------------------------------------------------------------------------------
    // This function converts the seconds to 04s format
    // ---------------------------------------------------------------------------------------
    static public String SecondsToTimestepString(int secs)
    {
        // Plain seconds with an s suffix and no padding, e.g. 4 gives 4s.
        String outString = Integer.toString(secs) + "s";
        return outString;
    }

    // -----------------------------------------------------------------------
    // This function parse a string with HH:MM:SS format.
    // The return value is an integer array with one value per token
    // -----------------------------------------------------------------------
    static public int[] parseHMSstring(String strHMS)
    {
        // Consecutive colons count as one separator, so 1::2 gives {1, 2}, and a non-numeric token
        // such as x becomes 0.
        StringTokenizer st = new StringTokenizer(strHMS, ":");
        int[] nHMS = new int[st.countTokens()];
        int i = 0;

        while (st.hasMoreTokens())
        {
            String token = (String) st.nextElement();
            try
            {
                nHMS[i++] = Integer.parseInt(token);
            }
            catch (NumberFormatException e)
            {
                nHMS[i++] = 0;
            }
        }
        return nHMS;
    }

    // -----------------------------------------------------------------------------------------------
    // Formats the time of day of a timestamp as H:M:S; null for a null timestamp.
    // -----------------------------------------------------------------------------------------------
    static public String createHMSstring(java.sql.Timestamp sTime)
    {
        Calendar calendar = Calendar.getInstance();
        String strDateTime = null;

        if (sTime != null) {
        	// convert the Timestamp to a date
        	
        	calendar.setTime(new Date(sTime.getTime()));
        	// Parts are not zero-padded, e.g. five past nine and three seconds comes out as 9:5:3.
        	strDateTime = calendar.get(Calendar.HOUR_OF_DAY) + ":" +
        				  calendar.get(Calendar.MINUTE)      + ":" +
        				  calendar.get(Calendar.SECOND);
        }
        
        return (strDateTime);
    }

    static public long getTimeDifference(String strTime1, String strTime2,
            String format)
    {
        long milli1 = stringToTime(strTime1, format);
        long milli2 = stringToTime(strTime2, format);

        // Positive when the second time is later; a parse failure enters the subtraction as -1
        // rather than being reported.
        long tdiff = milli2 - milli1;

        return tdiff;
    }

    static public long getTimeRange(long milli1, long milli2)
    {
        // Absolute difference, so argument order does not matter.
        long tdiff = (milli1 > milli2) ? (milli1 - milli2) : (milli2 - milli1);

        return tdiff;
    }

    static public String dateToString(Date startTime, String dateFormat)
    {
        SimpleDateFormat sdf;
        if (dateFormat != null)
        {
            // The caller's pattern covers only the date; a time is always appended, so yyyy-MM-dd
            // becomes yyyy-MM-dd HH:mm:ss.
            sdf = new SimpleDateFormat(dateFormat + " HH:mm:ss");
        }
        else
        {
            sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        }

        return sdf.format(startTime);
    }

    static public String dateToStringDB(Date startTime, String dateFormat)
    {
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(startTime);
    }

    static public String dateStringDB(String dbTime)
    {
        // Splits on single whitespace characters: for a date, a space and a time, dateStringDB
        // keeps the date and dateTimeDB the time, and a value without whitespace comes back whole
        // from both.
        String[] temp = dbTime.split("\\s");

        if (temp.length > 1)
        {
            return temp[0];
        }
        else
            return dbTime;
    }

    static public String dateTimeDB(String dbTime)
    {
        String[] temp = dbTime.split("\\s");

        if (temp.length > 1)
        {
            return temp[1];
        }
        else
            return dbTime;
    }

    public final Object clone() throws CloneNotSupportedException
    {
        // Cloning is always refused, and final keeps subclasses from overriding that.
        throw new CloneNotSupportedException();
    }

    /*
     * Returns the number of days from today to the given date.
     * isClientDate: is true the date is specified client time convention
     */
    // format is not used
    public static long getDateDiffDay(String prevDate, boolean isClientDate,
            String format)
    {
        Date today = new Date();
        Date prev = null;

        // isClientDate picks the date-only parser, otherwise the one with a time; an unparsable
        // date leaves prev null and getTime throws.
        if (isClientDate)
            prev = stringToDateC(prevDate);
        else
            prev = stringToDate(prevDate);

        long t = today.getTime();
        long p = prev.getTime();

        // Division truncates toward zero, so 36 hours ahead gives 1, 36 hours ago gives -1, and
        // anything within a day gives 0.
        return (p - t) / DAY_MS;
    }
}
