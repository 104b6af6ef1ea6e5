package com.ibm.watson.dsm.services.dataHandler;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Name mapper backed by the "MD5" MessageDigest, the data handler's default. The descriptor of
 * the application it maps names for is kept for reference only; names take the descriptor given
 * to each {@link #getDsmHashName} call.
 */
class MD5NameMapper extends AbstractNameMapper {

	protected final IApplicationDescriptor appDesc;

	public MD5NameMapper(IApplicationDescriptor appDesc) {
		this.appDesc = appDesc;
		this.algorithm = "MD5";
		try {
			this.md = MessageDigest.getInstance(this.algorithm);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
}
