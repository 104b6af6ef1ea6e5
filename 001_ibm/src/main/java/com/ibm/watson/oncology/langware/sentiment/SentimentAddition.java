/*
 * Adds the first two array strings as floats and returns the sum as text; "-15" and "3" give
 * "-12.0".
 */
package com.ibm.watson.oncology.langware.sentiment;

import com.ibm.talent.jfst.norm.AbstractStringNormalizer;

import org.apache.uima.util.Level;

/**
 * Adds the first two values of the passed string array.
 * 
 *
 */
public class SentimentAddition extends AbstractStringNormalizer {

	public String normalize(String str, String[] str2) {
		// build the string only
		StringBuilder ret = new StringBuilder();
		// Null or single-element input returns an empty string; elements past the second are
		// ignored.
		if (str2 != null && str2.length > 1) {
			try {
				float tmp1 = Float.parseFloat(str2[0]);
				float tmp2 = Float.parseFloat(str2[1]);
				float tmp3 = tmp1 + tmp2;
				ret.append(String.valueOf(tmp3));

			} catch (NumberFormatException e) {
				// Unparsable text is only logged, so the result stays empty.
				logger.log(Level.WARNING, e.getMessage());
			} catch (NullPointerException e) {
				// Float.parseFloat throws this for a null element, so the result is "0".
				ret.append(0);
			}
		}
		return ret.toString();
	}
}
