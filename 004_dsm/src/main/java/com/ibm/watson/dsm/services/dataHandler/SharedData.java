/*
 * Serializable holder for one serializable object, returned by getObject and shown by toString
 * with the class name.
 */
package com.ibm.watson.dsm.services.dataHandler;

import java.io.Serializable;

class SharedData implements Serializable {

	private static final long serialVersionUID = -7284274488751409334L;
	
	private Serializable object;
	
	public SharedData(Serializable object) {
		this.object = object;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append(" data:");
		// The constructor accepts null, and a null object makes this line throw
		// NullPointerException.
		sb.append(this.object.toString());
		return sb.toString();
	}
	
	public Object getObject() {
		return object;
	}

}
