/*
 * Turns a month, day and year given as strings into an age in whole years, computed as the current
 * year minus the given year. normalize reads strings[0] to strings[2] through three parsers. Each
 * parser falls back to the current month, day or year when its input is null, "null" in any case,
 * "0", empty or not a number. The three results are set on a second calendar, and only its year
 * field is compared. Month and day change the result only when lenient rollover pushes the date
 * into another year.
 */
package com.ibm.dltj.featurenormalizers;

import com.ibm.talent.jfst.norm.AbstractStringNormalizer;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.uima.util.Level;
import org.apache.uima.util.Logger;

public class CalculateAge extends AbstractStringNormalizer {

    private static final String ZERO = "0";
    private static final String BLANK = "";
    private static final String NULL = "null";
    private static final String TWENTY = "20";
    private static final String TWENTY_AND_ZERO = "200";
    private Logger logger;

    public String normalize(String language, String[] strings) {
        Calendar calNow = new GregorianCalendar();
        Calendar calThen = new GregorianCalendar();
        // strings must hold at least three elements; a shorter array throws
        // ArrayIndexOutOfBoundsException before any parsing.
        int month = getMonthThen(strings[0], calNow.get(Calendar.MONTH));
        int day = getDayThen(strings[1], calNow.get(Calendar.DAY_OF_MONTH));
        int year = getYearThen(strings[2], calNow.get(Calendar.YEAR));
        // GregorianCalendar is lenient by default, so out-of-range parts roll over: month "13"
        // becomes index 12, which reads as January of the next year.
        calThen.set(year, month, day);

        // Whether the birthday has passed this year is not checked, so a date later in the current
        // year still gives 0, and a two-digit year above the current one gives a negative age.
        int ageYears = calNow.get(Calendar.YEAR) - calThen.get(Calendar.YEAR);

        String strAgeYears = (new Integer(ageYears)).toString();

        return strAgeYears;
    }

    private int getMonthThen(String argZero, int iMonthNow) {
        int iMonthThen = iMonthNow;
        if (argZero != null &&
                !argZero.equalsIgnoreCase(NULL) &&
                !argZero.equals(ZERO) &&
                !argZero.equals(BLANK)) {
            try {
                // Input months run 1 to 12 while Calendar months run 0 to 11, hence the minus one.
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
                // One- and two-digit years are taken as 2000s: "9" becomes "2009" and "85" becomes
                // "2085"; longer strings are used unchanged.
                if (argTwo.length() == 2) {
                    year.append(TWENTY);
                } else if (argTwo.length() == 1) {
                    year.append(TWENTY_AND_ZERO);
                }
                year.append(argTwo);

                // A failed parse, such as "-5" turned into "20-5", leaves the current year in
                // place.
                iYearThen = (new Integer(year.toString())).intValue();
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                if (logger != null) {
                    logger.log(Level.FINE, nfe.getMessage());
                }
            }
        }
        return iYearThen;
    }

    public static void main(String[] args) {
        String[] dateArgs = {"11", "06", "2009"};

        CalculateAge ca = new CalculateAge();
        String ageInYears = ca.normalize("en", dateArgs);
        System.out.println("Age in years = " + ageInYears);
    }
}
