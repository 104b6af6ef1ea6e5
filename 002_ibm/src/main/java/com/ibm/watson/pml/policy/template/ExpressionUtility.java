package com.ibm.watson.pml.policy.template;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionUtility
{
    /**
     * Puts the joiner between values: {"a","b"} with "," gives "a,b", and an empty array gives "".
     */
    static String concatenate(String[] values, String joiner)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i != 0) {
                sb.append(joiner);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }


    public static String replaceAll(String policyString, String macroRef, String[] values, String joiner, String[] enclosure)
    {
        String replacement = concatenate(values, joiner);

        // The enclosure is applied only when it has exactly two entries, used as prefix and
        // suffix.
        if (enclosure != null && enclosure.length == 2)
            replacement = enclosure[0] + replacement + enclosure[1];

        // The macro string is matched literally. The replacement is quoted, so "$" and "\" in
        // the values are inserted as plain text.
        macroRef = Pattern.quote(macroRef);
        return policyString.replaceAll(macroRef, Matcher.quoteReplacement(replacement));
    }
}
