package net.belralia.client;

import java.util.Calendar;
import java.util.Date;

import net.belralia.shared.BiNuException;

public class DateTimeUtilities
{
    public static final String DATE_FORMAT = "dd/MM/yyyy";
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
    private static final char PAD = '0';
    private static final char SPC = ' ';
    public static final String TIME_FORMAT = "HH:mm:ss";
    private static final char TIME_SEPARATOR = ':';

    private DateTimeUtilities()
    {
    }

    public static String appendDateTimeFormatToLabel(String s, int i)
    {
        StringBuffer stringbuffer = new StringBuffer(s);
        stringbuffer.append(" (");
        // Any code other than 6, 7 or 8 leaves empty parentheses after the label.
        switch(i)
        {
        case 6: // '\006'
            stringbuffer.append("dd/MM/yyyy");
            break;

        case 7: // '\007'
            stringbuffer.append("HH:mm:ss");
            break;

        case 8: // '\b'
            stringbuffer.append("dd/MM/yyyy HH:mm:ss");
            break;
        }
        stringbuffer.append(")");
        return stringbuffer.toString();
    }

    public static Date dateFromString(String s)
        throws BiNuException
    {
        int ai[] = new int[3];
        extractDateComponents(s, ai);
        // Fields not set below (time of day, milliseconds) keep the current moment's values from
        // getInstance.
        Calendar calendar = Calendar.getInstance();
        // Field 1 is Calendar.YEAR, 2 is MONTH and 5 is DAY_OF_MONTH.
        calendar.set(1, ai[0]);
        // Calendar months are zero-based, so the parsed month 1..12 is shifted down by one here
        // (January 1 becomes 0).
        calendar.set(2, ai[1] - 1);
        calendar.set(5, ai[2]);
        return calendar.getTime();
    }

    public static Date dateTimeFromString(String s)
        throws BiNuException
    {
       // Whole string must be 19 characters, the 10-character date plus one space plus the
       // 8-character time, so a 19-character input holds both parts.
       if(s == null || s.length() != 19)
            throw new BiNuException(-32);
        // Splits on the first space; the date part goes before it and the time part after it.
        int i = s.indexOf(' ');
        String s1 = s.substring(0, i);
        String s2 = s.substring(i + 1);
        int ai[] = new int[3];
        extractDateComponents(s1, ai);
        int ai1[] = new int[3];
        extractTimeComponents(s2, ai1);
        Calendar calendar = Calendar.getInstance();
        calendar.set(1, ai[0]);
        calendar.set(2, ai[1] - 1);
        calendar.set(5, ai[2]);
        // Fields 11, 12 and 13 are HOUR_OF_DAY (0..23), MINUTE and SECOND.
        calendar.set(11, ai1[0]);
        calendar.set(12, ai1[1]);
        calendar.set(13, ai1[2]);
        return calendar.getTime();
    }

    /**
     * Takes the month (1..12) first and the year second; every month not listed below defaults to
     * 31 days.
     */
    private static int daysInMonth(int i, int j)
    {       
        int k = 31;
        if(i == 2)
            k = isLeapYear(j) ? 29 : 28;
        else
        switch(i)
        {
        case 4: // '\004'
        case 6: // '\006'
        case 9: // '\t'
        case 11: // '\013'
            k = 30;
            break;
        }
        return k;
    }

    /**
     * Expects year, month and day in that order, split by the first and last '-', and fills ai as
     * {year, month, day}; the caller supplies an array of at least 3.
     */
    private static void extractDateComponents(String s, int ai[])
        throws BiNuException
    {
        // Length 10 fits a four-digit year with two-digit month and day, for example "1999-01-31".
        if(s == null || s.length() != 10)
            throw new BiNuException(-33);
        int i = s.indexOf('-');
        int j = s.lastIndexOf('-');
        if(i == -1 || j == -1 || i == j)
            throw new BiNuException(-33);
        int k = Integer.parseInt(s.substring(0, i));
        if(k < 0 || k > 9999)
            throw new BiNuException(-33);
        int l = Integer.parseInt(s.substring(i + 1, j));
        if(l < 1 || l > 12)
            throw new BiNuException(-33);
        int i1 = Integer.parseInt(s.substring(j + 1));
        // Month is checked before this call so daysInMonth only ever sees 1..12.
        int j1 = daysInMonth(l, k);
        if(i1 < 1 || i1 > j1)
            throw new BiNuException(-33);
        ai[0] = k;
        ai[1] = l;
        ai[2] = i1;
    }

    /**
     * Builds year-month-day with '-' and zero-pads month and day to two digits, so 5 March 2001
     * gives "2001-03-05".
     */
    private static String extractDateString(Calendar calendar)
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(calendar.get(1)).append('-');
        // Adds one to turn the zero-based Calendar month back into 1..12.
        int i = calendar.get(2) + 1;
        if(i < 10)
            stringbuffer.append('0').append(i);
        else
            stringbuffer.append(i);
        stringbuffer.append('-');
        i = calendar.get(5);
        if(i < 10)
            stringbuffer.append('0').append(i);
        else
            stringbuffer.append(i);
        return stringbuffer.toString();
    }

    /**
     * Expects hour, minute and second split by the first and last ':', and fills ai as {hour,
     * minute, second}.
     */
    private static void extractTimeComponents(String s, int ai[])
        throws BiNuException
    {
        // Length 8 fits "HH:mm:ss", for example "13:59:59".
        if(s == null || s.length() != 8)
            throw new BiNuException(-34);
        int i = s.indexOf(':');
        int j = s.lastIndexOf(':');
        if(i == -1 || j == -1 || i == j)
            throw new BiNuException(-34);
        int k = Integer.parseInt(s.substring(0, i));
        if(k < 0 || k > 23)
            throw new BiNuException(-34);
        int l = Integer.parseInt(s.substring(i + 1, j));
        if(l < 0 || l > 59)
            throw new BiNuException(-34);
        int i1 = Integer.parseInt(s.substring(j + 1));
        if(i1 < 0 || i1 > 59)
            throw new BiNuException(-34);
        ai[0] = k;
        ai[1] = l;
        ai[2] = i1;
    }

    private static String extractTimeString(Calendar calendar)
    {
        // Each field is padded to two digits so the result always has the 8-character form that
        // extractTimeComponents reads back.
        StringBuffer stringbuffer = new StringBuffer();
        int i = calendar.get(11);
        if(i < 10)
            stringbuffer.append('0').append(i);
        else
            stringbuffer.append(i);
        // '\072' is the octal escape for ':'.
        stringbuffer.append('\072');
        i = calendar.get(12);
        if(i < 10)
            stringbuffer.append('0').append(i);
        else
            stringbuffer.append(i);
        stringbuffer.append('\072');
        i = calendar.get(13);
        if(i < 10)
            stringbuffer.append('0').append(i);
        else
            stringbuffer.append(i);
        return stringbuffer.toString();
    }

    public static String getExampleDate()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(31).append('/');
        // The month is padded by hand, so single-digit 1 shows as "01" and the result is
        // "31/01/1999".
        stringbuffer.append("0").append(1).append('/');
        stringbuffer.append(1999);
        return stringbuffer.toString();
    }

    public static String getExampleDateTime()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(31).append('/');
        stringbuffer.append("0").append(1).append('/');
        stringbuffer.append(1999);
        stringbuffer.append(" ");
        stringbuffer.append(13).append('\072');
        stringbuffer.append(59).append('\072');
        stringbuffer.append(59);
        return stringbuffer.toString();
    }

    public static String getExampleTime()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(13).append('\072');
        stringbuffer.append(59).append('\072');
        stringbuffer.append(59);
        return stringbuffer.toString();
    }

    /**
     * Returns true for the same three codes that appendDateTimeFormatToLabel adds a format to.
     */
    public static boolean isDateTimeField(int i)
    {
        return i == 6 || i == 7 || i == 8;
    }

    private static boolean isLeapYear(int i)
    {
        boolean flag = false;
        // Divisible by 4 but not by 100 is a leap year; the next step adds centuries divisible by
        // 400, so 2000 counts and 1900 does not.
        flag = i % 4 == 0 && i % 100 != 0;
        if(!flag)
            flag = i % 400 == 0;
        return flag;
    }

    public static Date timeFromString(String s) throws BiNuException
    {
        int ai[] = new int[3];
        extractTimeComponents(s, ai);
        // Date fields are not set, so the result carries today's date with the parsed time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(11, ai[0]);
        calendar.set(12, ai[1]);
        calendar.set(13, ai[2]);
        return calendar.getTime();
    }

    public static String toDateString(Date date)
        throws BiNuException
    {
        if(date == null)
            throw new BiNuException(-33);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return extractDateString(calendar);
    }

    public static String toDateTimeString(Date date)
        throws BiNuException
    {
        if(date == null)
            throw new BiNuException(-32);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(extractDateString(calendar)).append(' ');
        stringbuffer.append(extractTimeString(calendar));
        return stringbuffer.toString();
    }

    public static String toTimeString(Date date)
        throws BiNuException
    {
        if(date == null)
            throw new BiNuException(-34);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return extractTimeString(calendar);
    }

    /**
     * Reorders a year-first string into day/month/year by fixed positions, so "1999-01-31" becomes
     * "31/01/1999"; the separator characters in the input are never read.
     */
    public static String toUserDateString(String dateStr) {
        String s = "";
        try {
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
        // Null or too-short input ends in the catch above and returns the empty string.
        return s;
    }

    /**
     * Reads fixed positions from a 19-character year-first date and time, so "1999-01-31 13:59:59"
     * becomes "31/01/1999 13:59:59"; failures return the empty string.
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
            buf.append(sHours).append('\072');
            buf.append(sMinutes).append('\072');
            buf.append(sSeconds);
            s = buf.toString();
        }
        catch(Exception ex) { }
        return s;
    }

    public static String toUserTimeString(String s)
    {
        return s;
    }
}
