/*
 * Holds a section's label, number and start and end positions. The label and start position are
 * fixed at construction, while the number and end position can be changed later through their
 * setters.
 */
package com.ibm.watson.sumit.summary;

public class SectionAnnotation {
	/**
	 * The only constructor always replaces these initial values.
	 */
	private String sectionLabel = "";
	private int sectionNumber = 0;
	private int sectionStartPos = 0;
	private int sectionEndPos = 0;

	public SectionAnnotation(String aSectionLabel, int aSectionNumber, int aSectionStartPos, int aSectionEndPos) {
		this.sectionLabel = aSectionLabel;
		this.sectionNumber = aSectionNumber;
		this.sectionStartPos = aSectionStartPos;
		this.sectionEndPos = aSectionEndPos;
	}

	public String getSectionLabel() {
		return sectionLabel;
	}
	
	public int getSectionNumber() {
		return sectionNumber;
	}
	
	public int getSectionStartPos() {
		return sectionStartPos;
	}

	public int getSectionEndPos() {
		return sectionEndPos;
	}

	public void setSectionNumber (int aSectionNumber) {
		this.sectionNumber = aSectionNumber;
	}

	public void setSectionEndPos (int aSectionEndPos) {
		this.sectionEndPos = aSectionEndPos;
	}
}
