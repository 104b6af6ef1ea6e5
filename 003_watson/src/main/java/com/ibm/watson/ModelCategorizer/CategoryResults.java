package com.ibm.watson.ModelCategorizer;

/**
 * Interface defining the results of a classification on an input document.
 *
 * This is an iterator. Advance the iterator by calling next(), which
 * returns false if there are no more objects. The size() method returns
 * the number of objects in the list.
 * getId() 		returns the category id
 * getScore() 	returns the score associated with this category
 * getName() 	returns the name of this category
 * getCode() 	returns the code associated with this category
 *
 */
public interface CategoryResults 
{
	/**
	 * Returns false once no entries remain, as the interface comment states.
	 */
	public boolean next();
	public int size();
	public int getId();
	public float getScore();
	public String getName();
	public String getCode();
}
