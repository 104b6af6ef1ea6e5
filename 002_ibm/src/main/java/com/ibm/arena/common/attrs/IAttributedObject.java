/*
 * A Serializable object that exposes its attributes as an AttributeList.
 */
package com.ibm.arena.common.attrs;

import java.io.Serializable;

public interface IAttributedObject extends Serializable
{

	public AttributeList getAttributes();

}
