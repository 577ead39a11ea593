/*
 * Converts between Date values and the text used by date, time and date-time entry fields, and
 * builds the format hints shown beside those fields. Parsing runs from a public *FromString method
 * through extractDateComponents or extractTimeComponents, which validate the text and fill an int
 * array that is then written into a Calendar. Formatting runs from a to*String method through
 * extractDateString and extractTimeString. Stored text uses year-month-day with '-' and 24-hour
 * time with ':', while the toUser* methods rearrange that stored text into the day/month/year
 * layout shown to users. No mutable state is kept, and the private constructor prevents instances.
 */
package net.belralia.client;

import java.util.Calendar;
import java.util.Date;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

public class DateTimeUtilities
{
    public static final String DATE_FORMAT = "dd/MM/yyyy";
    /**
     * Separator in the stored year-month-day form, distinct from the '/' that DATE_FORMAT shows to
     * users.
     */
    private static final char DATE_SEPARATOR = '-';
    public static final String DATE_TIME_FORMAT = "dd/MM/yyyy HH:mm:ss";
    private static final int EXAMPLE_DATE_DAY = 31;
    private static final int EXAMPLE_DATE_MONTH = 1;
    private static final char EXAMPLE_DATE_SEPARATOR = '/';
    private static final int EXAMPLE_DATE_YEAR = 1999;
    private static final int EXAMPLE_TIME_HOUR = 13;
    private static final int EXAMPLE_TIME_MINUTE = 59;
    private static final int EXAMPLE_TIME_SECOND = 59;
    private static final char EXAMPLE_TIME_SEPARATOR = ':';
    /**
     * Prefixed to any single-digit month, day, hour, minute or second so that each of those fields
     * is two characters.
     */
    private static final char PAD = '0';
    private static final char SPC = ' ';
    public static final String TIME_FORMAT = "HH:mm:ss";
    private static final char TIME_SEPARATOR = ':';

    private DateTimeUtilities()
    {
    }

    /**
     * Builds a label hint, e.g. label "Start" with TEXT_ENTRY_DATE gives "Start (dd/MM/yyyy)".
     */
    public static String appendDateTimeFormatToLabel(String label, int fieldType)
    {
        StringBuffer buf = new StringBuffer(label);
        buf.append(" (");
        // Any type other than date, time or date-time leaves empty parentheses after the label.
        switch(fieldType)
        {
        case ClientEnumerations.TEXT_ENTRY_DATE:
            buf.append(DATE_FORMAT);
            break;

        case ClientEnumerations.TEXT_ENTRY_TIME:
            buf.append(TIME_FORMAT);
            break;

        case ClientEnumerations.TEXT_ENTRY_DATE_TIME:
            buf.append(DATE_TIME_FORMAT);
            break;
        }
        buf.append(")");
        return buf.toString();
    }

    public static Date dateFromString(String s)
        throws BiNuException
    {
        // Filled as {year, month, day}; invalid text throws before the Calendar is touched.
        int[] date = new int[3];
        extractDateComponents(s, date);
        // Calendar.getInstance starts at the current moment in the default time zone, so the
        // result keeps the hour, minute, second and millisecond of the call, not midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, date[0]);
        // Calendar months are zero-based, so month text 02 becomes 1.
        calendar.set(Calendar.MONTH, date[1] - 1);
        calendar.set(Calendar.DAY_OF_MONTH, date[2]);
        return calendar.getTime();
    }

    public static Date dateTimeFromString(String s)
        throws BiNuException
    {
       // 19 is a 10-character date, one space and an 8-character time; because both parts are
       // length-checked again, the space must fall at index 10.
       if(s == null || s.length() != 19)
            throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_TIME_VALUE);
        int space = s.indexOf(SPC);
        String datePart = s.substring(0, space);
        String timePart = s.substring(space + 1);
        int[] date = new int[3];
        extractDateComponents(datePart, date);
        int[] time = new int[3];
        extractTimeComponents(timePart, time);
        // Milliseconds are not set and keep the value from the current moment.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, date[0]);
        calendar.set(Calendar.MONTH, date[1] - 1);
        calendar.set(Calendar.DAY_OF_MONTH, date[2]);
        calendar.set(Calendar.HOUR_OF_DAY, time[0]);
        calendar.set(Calendar.MINUTE, time[1]);
        calendar.set(Calendar.SECOND, time[2]);
        return calendar.getTime();
    }

    /**
     * Returns 31 unless the month is February (28 or 29 by isLeapYear) or April, June, September
     * or November (30); month must already be 1 to 12.
     */
    private static int daysInMonth(int month, int year)
    {       
        int days = 31;
        if(month == 2)
            days = isLeapYear(year) ? 29 : 28;
        else
        switch(month)
        {
        case 4:
        case 6:
        case 9:
        case 11:
            days = 30;
            break;
        }
        return days;
    }

    /**
     * Expects year, month and day in that order, split by the first and last '-', and fills
     * components as {year, month, day}; the caller supplies an array of at least 3.
     */
    private static void extractDateComponents(String s, int[] components)
        throws BiNuException
    {
        if(s == null || s.length() != 10)
            throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_VALUE);
        // Using the first and last '-' means a string with only one '-' gives first == last and is
        // rejected; non-numeric parts make Integer.parseInt throw NumberFormatException instead of
        // BiNuException.
        int first = s.indexOf(DATE_SEPARATOR);
        int last = s.lastIndexOf(DATE_SEPARATOR);
        if(first == -1 || last == -1 || first == last)
            throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_VALUE);
        int year = Integer.parseInt(s.substring(0, first));
        if(year < 0 || year > 9999)
            throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_VALUE);
        // Month is validated before the day check because daysInMonth depends on it, e.g. day 29
        // in month 2 passes only when the year is a leap year.
        int month = Integer.parseInt(s.substring(first + 1, last));
        if(month < 1 || month > 12)
            throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_VALUE);
        int day = Integer.parseInt(s.substring(last + 1));
        int monthDays = daysInMonth(month, year);
        if(day < 1 || day > monthDays)
            throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_VALUE);
        components[0] = year;
        components[1] = month;
        components[2] = day;
    }

    /**
     * Produces year-MM-dd with '-', the form extractDateComponents reads; month and day are
     * zero-padded, and the year is appended as a plain number.
     */
    private static String extractDateString(Calendar calendar)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(calendar.get(Calendar.YEAR)).append(DATE_SEPARATOR);
        // +1 converts Calendar's zero-based month back to the range 1 to 12.
        int field = calendar.get(Calendar.MONTH) + 1;
        if(field < 10)
            buf.append(PAD).append(field);
        else
            buf.append(field);
        buf.append(DATE_SEPARATOR);
        field = calendar.get(Calendar.DAY_OF_MONTH);
        if(field < 10)
            buf.append(PAD).append(field);
        else
            buf.append(field);
        return buf.toString();
    }

    /**
     * Expects hour, minute and second split by the first and last ':', and fills components as
     * {hour, minute, second}.
     */
    private static void extractTimeComponents(String s, int[] components)
        throws BiNuException
    {
        if(s == null || s.length() != 8)
            throw new BiNuException(ErrorCodes.ERROR_INVALID_TIME_VALUE);
        int first = s.indexOf(TIME_SEPARATOR);
        int last = s.lastIndexOf(TIME_SEPARATOR);
        if(first == -1 || last == -1 || first == last)
            throw new BiNuException(ErrorCodes.ERROR_INVALID_TIME_VALUE);
        // Hours run 0 to 23 on a 24-hour clock; a single ':' gives first == last and is rejected,
        // and non-digits make parseInt throw NumberFormatException.
        int hour = Integer.parseInt(s.substring(0, first));
        if(hour < 0 || hour > 23)
            throw new BiNuException(ErrorCodes.ERROR_INVALID_TIME_VALUE);
        int minute = Integer.parseInt(s.substring(first + 1, last));
        if(minute < 0 || minute > 59)
            throw new BiNuException(ErrorCodes.ERROR_INVALID_TIME_VALUE);
        int second = Integer.parseInt(s.substring(last + 1));
        if(second < 0 || second > 59)
            throw new BiNuException(ErrorCodes.ERROR_INVALID_TIME_VALUE);
        components[0] = hour;
        components[1] = minute;
        components[2] = second;
    }

    /**
     * Produces HH:mm:ss from HOUR_OF_DAY, so afternoon hours stay 13 to 23, with each field padded
     * to two digits.
     */
    private static String extractTimeString(Calendar calendar)
    {
        StringBuffer buf = new StringBuffer();
        int field = calendar.get(Calendar.HOUR_OF_DAY);
        if(field < 10)
            buf.append(PAD).append(field);
        else
            buf.append(field);
        buf.append(TIME_SEPARATOR);
        field = calendar.get(Calendar.MINUTE);
        if(field < 10)
            buf.append(PAD).append(field);
        else
            buf.append(field);
        buf.append(TIME_SEPARATOR);
        field = calendar.get(Calendar.SECOND);
        if(field < 10)
            buf.append(PAD).append(field);
        else
            buf.append(field);
        return buf.toString();
    }

    public static String getExampleDate()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(EXAMPLE_DATE_DAY).append(EXAMPLE_DATE_SEPARATOR);
        // PAD is written by hand because EXAMPLE_DATE_MONTH has one digit; the day constant
        // already has two.
        buf.append(PAD).append(EXAMPLE_DATE_MONTH).append(EXAMPLE_DATE_SEPARATOR);
        buf.append(EXAMPLE_DATE_YEAR);
        return buf.toString();
    }

    public static String getExampleDateTime()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(EXAMPLE_DATE_DAY).append(EXAMPLE_DATE_SEPARATOR);
        buf.append(PAD).append(EXAMPLE_DATE_MONTH).append(EXAMPLE_DATE_SEPARATOR);
        buf.append(EXAMPLE_DATE_YEAR);
        buf.append(SPC);
        // The time constants are appended without padding, so they match HH:mm:ss only while each
        // has two digits.
        buf.append(EXAMPLE_TIME_HOUR).append(EXAMPLE_TIME_SEPARATOR);
        buf.append(EXAMPLE_TIME_MINUTE).append(EXAMPLE_TIME_SEPARATOR);
        buf.append(EXAMPLE_TIME_SECOND);
        return buf.toString();
    }

    public static String getExampleTime()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(EXAMPLE_TIME_HOUR).append(EXAMPLE_TIME_SEPARATOR);
        buf.append(EXAMPLE_TIME_MINUTE).append(EXAMPLE_TIME_SEPARATOR);
        buf.append(EXAMPLE_TIME_SECOND);
        return buf.toString();
    }

    /**
     * True only for the three types that appendDateTimeFormatToLabel gives a format hint.
     */
    public static boolean isDateTimeField(int fieldType)
    {
        return fieldType == ClientEnumerations.TEXT_ENTRY_DATE || fieldType == ClientEnumerations.TEXT_ENTRY_TIME
            || fieldType == ClientEnumerations.TEXT_ENTRY_DATE_TIME;
    }

    private static boolean isLeapYear(int year)
    {
        // Gregorian rule: 1900 is divisible by 100 but not by 400, so it is not leap; 2000 is
        // divisible by 400, so it is leap.
        boolean leap = year % 4 == 0 && year % 100 != 0;
        if(!leap)
            leap = year % 400 == 0;
        return leap;
    }

    public static Date timeFromString(String s) throws BiNuException
    {
        int[] time = new int[3];
        extractTimeComponents(s, time);
        // Only the time fields are set, so the returned Date carries today's date and the current
        // milliseconds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, time[0]);
        calendar.set(Calendar.MINUTE, time[1]);
        calendar.set(Calendar.SECOND, time[2]);
        return calendar.getTime();
    }

    public static String toDateString(Date date)
        throws BiNuException
    {
        // Null is rejected with the date error code; the conversion uses the default time zone.
        if(date == null)
            throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_VALUE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return extractDateString(calendar);
    }

    public static String toDateTimeString(Date date)
        throws BiNuException
    {
        if(date == null)
            throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_TIME_VALUE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        StringBuffer buf = new StringBuffer();
        // Joins the two parts with one space, giving the 19-character layout that
        // dateTimeFromString expects when the year has four digits.
        buf.append(extractDateString(calendar)).append(SPC);
        buf.append(extractTimeString(calendar));
        return buf.toString();
    }

    public static String toTimeString(Date date)
        throws BiNuException
    {
        if(date == null)
            throw new BiNuException(ErrorCodes.ERROR_INVALID_TIME_VALUE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return extractTimeString(calendar);
    }

    /**
     * Reads fixed positions of a year-month-day string (0-4, 5-7, 8-10) without checking the
     * separators, and rearranges them as day/month/year.
     */
    public static String toUserDateString(String dateStr) {
        String s = "";
        try {
            // Null, or text shorter than 10 characters, makes substring throw, and the catch turns
            // that into an empty result.
            String sYear = dateStr.substring(0, 4);
            String sMonth = dateStr.substring(5, 7);
            String sDay = dateStr.substring(8, 10);
            StringBuffer buf = new StringBuffer();
            buf.append(sDay).append('/');
            buf.append(sMonth).append('/');
            buf.append(sYear);
            s = buf.toString();
        } catch (Exception ex) {
            // dont care.  This method will return an empty String ... not much else I can
            // do since I dont throw an exception
        }
        return s;
    }

    /**
     * Applies the same fixed-position rearrangement as toUserDateString and extends it to the time
     * at positions 11-19, producing the DATE_TIME_FORMAT layout; null or text under 19 characters
     * returns an empty string.
     */
    public static String toUserDateTimeString(String sDateTime)
    {
        String s = "";
        try
        {
            String sYear = sDateTime.substring(0, 4);
            String sMonth = sDateTime.substring(5, 7);
            String sDay = sDateTime.substring(8, 10);
            String sHours = sDateTime.substring(11, 13);
            String sMinutes = sDateTime.substring(14, 16);
            String sSeconds = sDateTime.substring(17, 19);
            StringBuffer buf = new StringBuffer();
            buf.append(sDay).append('/');
            buf.append(sMonth).append('/');
            buf.append(sYear).append(' ');
            buf.append(sHours).append(TIME_SEPARATOR);
            buf.append(sMinutes).append(TIME_SEPARATOR);
            buf.append(sSeconds);
            s = buf.toString();
        }
        catch(Exception ex) { }
        return s;
    }

    /**
     * Returns the argument unchanged, since stored times already use the HH:mm:ss layout of
     * TIME_FORMAT.
     */
    public static String toUserTimeString(String s)
    {
        return s;
    }
}
