/*
 * Holds two strings, canon and pos, which are set only by the constructor and read through
 * getters.
 */
package com.ibm.watson.sumit.summary;

public class Phrase {

	private String canon;
	private String pos;
	
	
	public Phrase(String canon, String pos) {
		super();
		this.canon = canon;
		this.pos = pos;
	}
	
	public String getCanon() {
		return canon;
	}
	
	public String getPos() {
		return pos;
	}


}
