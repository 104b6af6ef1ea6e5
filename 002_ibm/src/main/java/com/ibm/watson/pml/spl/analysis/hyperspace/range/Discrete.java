package com.ibm.watson.pml.spl.analysis.hyperspace.range;

/**
 * An interface to simplify getting the next element in an ordered range.
 * 
 */
public interface Discrete {
	
	/**
	 * Only the getNext method defines behavior; these string constants carry identification text
	 * and are not read by the range logic.
	 */
	public static final String COPYRIGHT_NOTICE_Discrete =
		   "(C) Copyright Sample Works 2003, 2004, 2005";
	
	public static final String CMVC_ID_Discrete=
		   "$Header: /cvsroot/wpml/WPML-Core/src/com/ibm/watson/pml/spl/analysis/hyperspace/range/Discrete.java,v 1.3 2009-09-15 20:15:58 devuser Exp $";
	
	public static final String VERSION_Discrete =
		   "File version $Revision: 1.3 $, last changed $Date: 2009-09-15 20:15:58 $";
	
/**
 * Return the next element in an ordered range.
 * @return The next element of the range
 */
Object getNext();
}
