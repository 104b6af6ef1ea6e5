/*
 * Turns a month, day and year given as strings into the number of days from that date to now,
 * returned as a decimal string. normalize parses each part with a fallback to today's value when
 * the part is null, "null" in any case, "0", empty or not a number. It then sets the parts on a
 * second calendar and passes both instants to daysBetween. A past date gives a positive count and
 * a future date a negative one. A logger can be supplied through setLogger and is used only for
 * year parse failures.
 */
package com.ibm.dltj.featurenormalizers;

import com.ibm.talent.jfst.norm.AbstractStringNormalizer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.uima.util.Level;
import org.apache.uima.util.Logger;

public class DurationNormalizer extends AbstractStringNormalizer {

    private static final String ZERO = "0";
    private static final String BLANK = "";
    private static final String NULL = "null";
    private static final String TWENTY = "20";
    private static final String TWENTY_AND_ZERO = "200";
    private Logger logger;

    public String normalize(String language, String[] strings) {
        Calendar calNow = new GregorianCalendar();
        // calThen keeps the current time of day because set below changes only year, month and
        // day, so the two instants differ by close to a whole number of days.
        Calendar calThen = new GregorianCalendar();
        int month = getMonthThen(strings[0], calNow.get(Calendar.MONTH));
        int day = getDayThen(strings[1], calNow.get(Calendar.DAY_OF_MONTH));
        int year = getYearThen(strings[2], calNow.get(Calendar.YEAR));
        // Lenient rollover applies: day "32" with month "1" becomes the first of February, and day
        // "0" is never reached here because it falls back to today.
        calThen.set(year, month, day);

        // If all three parts fall back, calThen matches calNow to within the milliseconds between
        // their creation, and the result is "0".
        int intDaysBetween = daysBetween(calThen.getTime(), calNow.getTime());

        String strDaysBetween = (new Integer(intDaysBetween)).toString();

        return strDaysBetween;
    }

    private int getMonthThen(String argZero, int iMonthNow) {
        int iMonthThen = iMonthNow;
        if (argZero != null &&
                !argZero.equalsIgnoreCase(NULL) &&
                !argZero.equals(ZERO) &&
                !argZero.equals(BLANK)) {
            try {
                // Converts the 1-based input month to Calendar's 0-based index; "13" rolls into
                // January of the next year when set.
                iMonthThen = (new Integer(argZero)).intValue() - 1;
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return iMonthThen;
    }

    private int getDayThen(String argOne, int iDayNow) {
        int iDayThen = iDayNow;
        if (argOne != null &&
                !argOne.equalsIgnoreCase(NULL) &&
                !argOne.equals(ZERO) &&
                !argOne.equals(BLANK)) {
            try {
                iDayThen = (new Integer(argOne)).intValue();
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return iDayThen;
    }

    private int getYearThen(String argTwo, int iYearNow) {
        int iYearThen = iYearNow;
        if (argTwo != null &&
                !argTwo.equalsIgnoreCase(NULL) &&
                !argTwo.equals(ZERO) &&
                !argTwo.equals(BLANK)) {
            try {
                StringBuilder year = new StringBuilder();
                // A one-digit year gets "200" and a two-digit year "20" in front, so "2" and "02"
                // both become 2002. Longer input is parsed unchanged. A sign such as "-5" becomes
                // "20-5", fails to parse, and keeps the current year.
                if (argTwo.length() == 2) {
                    year.append(TWENTY);
                } else if (argTwo.length() == 1) {
                    year.append(TWENTY_AND_ZERO);
                }
                year.append(argTwo);

                iYearThen = (new Integer(year.toString())).intValue();
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                // If setLogger was not called, the message is only printed above.
                if (logger != null) {
                    logger.log(Level.FINE, nfe.getMessage());
                }
            }
        }
        return iYearThen;
    }

    /**
     * Whole days elapsed from d1 to d2.
     */
    private int daysBetween(Date d1, Date d2) {
        // 86400000 is the number of milliseconds in a day. The quotient is rounded, so a span an
        // hour off across a daylight-saving change, or a few milliseconds off, still counts whole days.
        return (int) Math.round((d2.getTime() - d1.getTime()) / 86400000.0);
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public static void main(String[] args) {
        String[] dateArgs = {"09", "06", "2"};

        DurationNormalizer dn = new DurationNormalizer();
        String numDays = dn.normalize("en", dateArgs);
        System.out.println("numDays = " + numDays);
    }
}
