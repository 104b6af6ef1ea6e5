/*
 * Base for attribute repositories that resolves a macro declaration to its attribute, using the
 * name lookup and entry fetch that subclasses provide.
 */
package com.ibm.watson.pml.policy.template.repository;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.template.IAttribute;
import com.ibm.watson.pml.policy.template.IMacroDeclaration;
import com.ibm.watson.pml.repository.AbstractPMLRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

public abstract class AbstractAttributeRepository extends AbstractPMLRepository<IAttribute> implements IAttributeRepository  {

	@Override
	protected IAttribute[] newItemArray(int size) {
		return new IAttribute[size];
	}
	@Override
	public IAttribute get(IMacroDeclaration macro) throws PMLException {
		String attrName = macro.getReferencedAttribute();
		IRepositoryEntryID[] ids = getByName(attrName);
		if (ids==null || ids.length==0){
			return null;
		}
		if (ids.length != 1){
			throw new PMLException("More than one attribute with name "+attrName);
		}
		IAttribute attr = get(ids[0]);
		return attr;
	}

}
