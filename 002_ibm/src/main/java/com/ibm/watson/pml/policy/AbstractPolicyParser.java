package com.ibm.watson.pml.policy;

import com.ibm.watson.pml.PMLException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * An {@link IPolicyParser} base class that minimally conforms to the API 
 * (or the parser class is not ready yet).  In practice, we'd want to insure that
 * the delivered parsers indeed parse...
 *
 */
public abstract class AbstractPolicyParser implements IPolicyParser {

	public AbstractPolicyParser() {
		super();
	}
	
    /**
	 * Reads the whole file and parses its contents with {@link #parse(String)}.
	 * 
	 */
	public Object parse(File f) throws IOException, PMLException {
		// The reader is closed once the file has been read, including when reading fails.
		BufferedReader bis = new BufferedReader(new FileReader(f));
		
		String line;
		StringBuilder policy = new StringBuilder(256);
		
		try {
			// readLine drops line terminators; each line is rejoined with '\n', so "\r\n" files become
			// "\n" and a final newline is always present.
			while ( (line = bis.readLine()) != null) {
				policy.append(line);
				policy.append('\n');
			}
		} finally {
			bis.close();
		}
		
		return parse(policy.toString());
	}
}
