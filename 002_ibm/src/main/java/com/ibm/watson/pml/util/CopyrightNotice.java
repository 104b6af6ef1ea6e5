/*
 * Prints a fixed notice to standard output each time IssueCopyright is called.
 */
package com.ibm.watson.pml.util;

class CopyrightNotice {
	public static void IssueCopyright(){
		// The newline after the first literal makes the printed notice span two lines.
		String copyright = "Watson Policy Management Library - Copyright IBM Corporation 2008,2012.\n" +
				"Copyrights also by Apache Software Foundation (http://apache.org) and " +
				"Antlr (http://antlr2.org)";
		System.out.println(copyright);
	}

}
