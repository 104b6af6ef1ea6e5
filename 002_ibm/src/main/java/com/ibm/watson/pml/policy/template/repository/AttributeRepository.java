/*
 * Attribute repository built on a proxy over a named-item repository, which uses each attribute's
 * getName as the item name. Looking up a macro's attribute requires exactly one entry with the
 * referenced name.
 */
package com.ibm.watson.pml.policy.template.repository;

import com.ibm.arena.repository.IRepository;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.template.IAttribute;
import com.ibm.watson.pml.policy.template.IMacroDeclaration;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.irepository.AbstractNamedItemRepositoryProxy;
import com.ibm.watson.pml.util.LibraryInitializer;

import java.io.File;

public class AttributeRepository extends AbstractNamedItemRepositoryProxy<IAttribute> implements IAttributeRepository  {
	static{LibraryInitializer.Initialize();}
	
	public AttributeRepository(IRepository rep) {
		super(rep);
	}

	public AttributeRepository(File path, String id) {
		super(path, id);
	}

	public AttributeRepository() {
		super();
	}

	@Override
	protected String getItemName(IAttribute t) {
		return t.getName();
	}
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
