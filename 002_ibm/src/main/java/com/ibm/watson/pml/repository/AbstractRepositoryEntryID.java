package com.ibm.watson.pml.repository;

/**
 * Since most repositories are simplistic in the implementation of their
 * entry IDs, this class can serve as a default implementation of that which is likely to be used.
 * 
 * This is of course not required and should only be used when the implementation of the repository would
 * indeed be simple. Desired traits:
 * 
 * 		They can be passed easily outside the context of one execution of the policy system (i.e. they are Serializable).
 * 		That the identifier is human readable (could be used in a command line tool, for example, to identify an entry).
 * 		Knowledge of the repository to which they belong not required to use them.
 * 
 * The AbstractRepositoryEntryID member of the implementation must be the repository ID passed into the constructor.
 */
public abstract class AbstractRepositoryEntryID implements IRepositoryEntryID {

	/**
	 * Changing this breaks reading IDs serialized under the current value.
	 */
	private static final long serialVersionUID = 5131470696003213576L;
	private String repositoryID;
	
	protected AbstractRepositoryEntryID(String repid) {
		repositoryID=repid;
	}
	
	/** Protected empty constructor to handle the declaration of subclasses.
	 */
	protected AbstractRepositoryEntryID() {
		// Leaves the repository ID null; hashCode and equals both accept that.
		this(null);
	}
	
	@Override
	public String getRepositoryID() { return repositoryID; }
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the repository ID is hashed; a null ID gives 31*1+0 = 31.
		result = prime * result + ((repositoryID == null) ? 0 : repositoryID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)				return true;
		if (obj == null)				return false;
		// Requires the exact class, so a subclass instance never equals a parent instance.
		// Subclass fields take no part in equality unless the subclass overrides this.
		if (getClass() != obj.getClass())		return false;
		AbstractRepositoryEntryID other = (AbstractRepositoryEntryID) obj;
		if (repositoryID == null) {
			if (other.repositoryID != null)	return false;
		}
		else if (!repositoryID.equals(other.repositoryID))	return false;
		return true;
	}
	
}
