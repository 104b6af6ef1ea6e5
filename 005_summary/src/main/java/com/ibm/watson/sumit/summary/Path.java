package com.ibm.watson.sumit.summary;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;

/**
 * A path made of named components, kept as a simple encapsulation of a
 * CompositeName.
 */
public class Path {
	CompositeName mPath = new CompositeName();

	public Path() {

	}

	/**
	 * This constructor is for copying an existing path.
	 * 
	 * @param aPath
	 *            what we want to copy
	 */
	public Path(Path aPath) throws InvalidNameException {
		try {
			mPath.addAll(aPath.mPath);
		} catch (InvalidNameException e) {
			throw e;
		}
	}

	/**
	 * This constructor creates a path using a string. The separator is the
	 * '/' character. If the path starts with a '\\', all '\\' characters are
	 * converted to '/'.
	 * 
	 * @param aPathName
	 * @throws InvalidNameException
	 */
	public Path(String aPathName) throws InvalidNameException {
		// Only a leading backslash triggers the swap: \docs\a.txt becomes /docs/a.txt, which
		// parses as "", "docs", "a.txt". A null name throws NullPointerException.
		if (!aPathName.isEmpty() && '\\' == aPathName.charAt(0)) {
			String buf = aPathName;
			aPathName = buf.replace('\\', '/');
		}
		try {
			mPath = new CompositeName(aPathName);
		} catch (InvalidNameException e) {
			throw e;
		}
	}

	/**
	 * The result is aPath's components followed by those parsed from aName.
	 */
	public Path(Path aPath, String aName) throws InvalidNameException {
		try {
			CompositeName name = new CompositeName(aName);
			mPath.addAll(aPath.mPath);
			mPath.addAll(name);
		} catch (InvalidNameException e) {
			throw e;
		}
	}

	public void add(String aName) throws InvalidNameException {
		try {
			CompositeName name = new CompositeName(aName);
			mPath.addAll(name);
		} catch (InvalidNameException e) {
			throw e;
		}
	}

	public void add(Path aPath) throws InvalidNameException {
		try {
			mPath.addAll(aPath.mPath);
		} catch (InvalidNameException e) {
			throw e;
		}
	}

	/**
	 * Unlike add(String), aName becomes one unparsed component, and it is added to a copy, so this
	 * path is unchanged.
	 */
	public String getPath(String aName) throws InvalidNameException {
		CompositeName name = new CompositeName();
		try {
			name.addAll(mPath);
			name.add(aName);
		} catch (InvalidNameException e) {
			throw e;
		}
		return name.toString();
	}

	/**
	 * Returns the live name, so changes made through it change this Path.
	 */
	public CompositeName getName() {
		return mPath;
	}

	public String toString() {
		return mPath.toString();
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException on an empty path.
	 */
	public String getLast() {
		return mPath.get(mPath.size() - 1);
	}

	public String remove(int aPosition) throws InvalidNameException {
		return (String) mPath.remove(aPosition);
	}

}
