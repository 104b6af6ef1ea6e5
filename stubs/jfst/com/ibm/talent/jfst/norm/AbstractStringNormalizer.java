// Stand-in for the JFST normalizer base class (com.ibm.talent.jfst), which no registry serves:
// only the members the project's normalizers use.
package com.ibm.talent.jfst.norm;

import org.apache.uima.UIMAFramework;
import org.apache.uima.util.Logger;

public abstract class AbstractStringNormalizer {

	protected Logger logger = UIMAFramework.getLogger(getClass());

	public AbstractStringNormalizer() {
	}

	public abstract String normalize(String language, String[] values) throws JFSTNormalizerException;
}
