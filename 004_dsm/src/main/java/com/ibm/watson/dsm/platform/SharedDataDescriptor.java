/*
 * Identifies a piece of shared data by the pair of its owning application descriptor and its name.
 * Equality and hashing cover both parts, so instances can serve as map keys, and either part may
 * be null.
 */
package com.ibm.watson.dsm.platform;

/**
 * Names a piece of shared data by the application holding it and its name.
 */
public class SharedDataDescriptor implements ISharedDataDescriptor {

	private static final long serialVersionUID = -3209183417012735521L;

	protected final IApplicationDescriptor appDesc;
	private final String name;

	public SharedDataDescriptor(IApplicationDescriptor appDesc, String name) {
		this.appDesc = appDesc;
		this.name = name;
	}

	@Override
	public IApplicationDescriptor getApplication() {
		return appDesc;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": appDesc=" + appDesc + ", name=" + name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null part hashes as 0, which matches the null-tolerant equals. With both parts null,
		// the result is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((appDesc == null) ? 0 : appDesc.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// This checks for the exact class rather than using instanceof. A subclass instance
		// therefore never equals a plain SharedDataDescriptor, even with the same fields, which
		// keeps equals symmetric.
		if (obj == null || getClass() != obj.getClass())
			return false;
		SharedDataDescriptor other = (SharedDataDescriptor) obj;
		return (appDesc == null ? other.appDesc == null : appDesc.equals(other.appDesc))
				&& (name == null ? other.name == null : name.equals(other.name));
	}
}
