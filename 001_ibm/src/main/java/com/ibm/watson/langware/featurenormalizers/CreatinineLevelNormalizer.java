package com.ibm.watson.langware.featurenormalizers;

import com.ibm.talent.jfst.norm.AbstractStringNormalizer;
import com.ibm.talent.jfst.norm.JFSTNormalizerException;

/**
 * The normalizer that normalizes creatinine level annotation properties found in source or clinical documents. 
 **/
public class CreatinineLevelNormalizer extends AbstractStringNormalizer {

	/**
	 * value[0] is the level and value[1] the optional unit; a non-numeric level throws
	 * NumberFormatException. Example: 176.8 umol/L gives 2.0.
	 */
	@Override
	public String normalize(String language, String[] value) throws JFSTNormalizerException {
		String units = (value.length>1)?value[1].toLowerCase():"";
		float cLevel = Float.parseFloat(value[0]);
		if (units.equals("\u03BCmol/l")) cLevel = (float)(cLevel/88.4);
		else if (!units.equals("mg/dl")) {
			// With no unit, or an unknown one, values above 30 are taken as umol/L and converted.
			if (cLevel > 30) cLevel = (float)(cLevel/88.4);
		}
		return Float.toString(cLevel);
	}
}
