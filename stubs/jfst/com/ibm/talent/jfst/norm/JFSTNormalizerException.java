// Stand-in for the JFST normalizer exception (com.ibm.talent.jfst), which no registry serves.
package com.ibm.talent.jfst.norm;

public class JFSTNormalizerException extends Exception {

	private static final long serialVersionUID = 1L;

	public JFSTNormalizerException(String message) {
		super(message);
	}
}
