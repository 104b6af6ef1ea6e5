package com.ibm.watson.langware.featurenormalizers;

import com.ibm.talent.jfst.norm.AbstractStringNormalizer;
import com.ibm.talent.jfst.norm.JFSTNormalizerException;

/**
 * The normalizer that normalizes bilirubin level annotation properties found in source or clinical documents. 
 **/
public class BilirubinLevelNormalizer extends AbstractStringNormalizer {

	/**
	 * value[0] is the level and value[1] the optional unit; a non-numeric level throws
	 * NumberFormatException. Example: 85.5 umol/L gives 5.0.
	 */
	@Override
	public String normalize(String language, String[] value) throws JFSTNormalizerException {
		String units = (value.length>1)?value[1].toLowerCase():"";
		float bLevel = Float.parseFloat(value[0]);
		if (units.equals("\u03BCmol/l")) bLevel = (float)(bLevel/17.1);
		else if (!units.equals("mg/dl")) {
			// With no unit, or an unknown one, values above 5 are taken as umol/L and converted.
			if (bLevel > 5) bLevel = (float)(bLevel/17.1);
		}
		return Float.toString(bLevel);
	}
}
