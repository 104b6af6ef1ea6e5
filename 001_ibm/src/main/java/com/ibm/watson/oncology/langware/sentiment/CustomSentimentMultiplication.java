package com.ibm.watson.oncology.langware.sentiment;

import com.ibm.talent.jfst.norm.AbstractStringNormalizer;

import org.apache.uima.util.Level;

/**
 * It is multiplies to passed string array. Convenient for the scenario in
 * which we use emphasizing NLP rule together with regular sentiment expression
 * in the same rule.
 * 
 * If e.g. you use two rules with [Negation] NLP expression, the SentimentObject
 * which is being emphasized will contain the following values: text: [Will
 * [not] go] sentiment: [-15, 3]
 * 
 * With this normalizer you can calculate the last sentiment value: -15 * 3 =
 * -45
 *
 */
public class CustomSentimentMultiplication extends AbstractStringNormalizer {

	public String normalize(String str, String[] str2) {
		// build the string only
		StringBuilder ret = new StringBuilder();
		// Only the first two entries are used, and extra ones are ignored. A null or single-entry
		// array gives an empty string.
		if (str2 != null && str2.length > 1) {
			try {
				Float tmp1 = new Float(str2[0]);
				Float tmp2 = new Float(str2[1]);
				// The float product is widened to double, so the output has double formatting.
				// With -15 and 3 it is "-45.0", not "-45".
				double tmp3 = tmp1 * tmp2;
				ret.append(String.valueOf(tmp3));

			} catch (NumberFormatException e) {
				// An unparsable entry only logs a warning and returns an empty string, not zero.
				logger.log(Level.WARNING, e.getMessage());
			} catch (NullPointerException e) {
				// A null entry yields "0" instead of an empty result.
				ret.append(0);
			}
		}
		return ret.toString();
	}
}
