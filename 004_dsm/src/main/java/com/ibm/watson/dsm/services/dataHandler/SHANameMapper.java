/*
 * Configures the inherited name mapper to digest with the "SHA" MessageDigest algorithm.
 */
package com.ibm.watson.dsm.services.dataHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class SHANameMapper extends AbstractNameMapper {

	public SHANameMapper() {
		this.algorithm = "SHA";
		try {
			this.md = MessageDigest.getInstance(this.algorithm);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

}
