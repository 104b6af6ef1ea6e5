/*
 * Represents a parse failure that holds either one message or a list of error messages, and can
 * merge further failures into that list so that several errors surface as one exception.
 * getErrorCount treats a missing list as a single error. getMessage returns that single message
 * alone, or a header followed by one error per line.
 */
package com.ibm.watson.dsm.engine.parser.sql;

import com.ibm.watson.dsm.DSMException;

import java.util.ArrayList;
import java.util.List;

public class DSMParseException extends DSMException {
    protected List<String> errors = null;
    private static final long serialVersionUID = -8849197558823947989L;
	
	public DSMParseException(String string) {
		super(string);
	}

	public DSMParseException(List<String> errors) {
		super(errors.size() == 0 ? "No errors provided" :  errors.get(0));
		this.errors = errors;		
	}

	public DSMParseException(String message, Exception e) {
		super(message, e);
	}
	
	public List<String> getErrorMessageList() {
		return errors;
	}

	@Override
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		int count = getErrorCount();
		if (count == 1) 
			return super.getMessage();
		
		sb.append(" Parse error(s)\n");
		for (int i = 0; i < count; ++i) {
			sb.append(errors.get(i));
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * A missing list counts as one error, namely the message given to the single-message
	 * constructors.
	 */
	public int getErrorCount() {
		return errors == null ? 1 : errors.size();
	}

	/**
	 * When this exception has no list yet and the other has one, it takes that list directly rather
	 * than copying it, so later appends also change that list.
	 */
	public void append(DSMParseException e) {
		if (e.getErrorMessageList() == null)
			append((DSMException) e);
		else if (errors != null)
			errors.addAll(e.getErrorMessageList());
		else
			errors = e.getErrorMessageList();
	}

	public void append(DSMException e) {
		// Before the first append, this exception's own message becomes the list's first entry so
		// that it is kept; super.getMessage is used to bypass the overridden getMessage.
		if (errors == null) {
			errors = new ArrayList<>();
			errors.add(super.getMessage());
		}
		errors.add(e.getMessage());
	}

}
