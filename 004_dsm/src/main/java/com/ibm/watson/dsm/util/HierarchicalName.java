package com.ibm.watson.dsm.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A "/"-separated name such as "/US/p1". Names compare by their components, so "/US/p1" and
 * "US/p1/" are equal and "/US" is a prefix of "/US/p1" but not of "/USA".
 */
public class HierarchicalName implements Serializable {

	private static final long serialVersionUID = 2361947153045862711L;

	private final String name;
	private final List<String> components = new ArrayList<String>();

	public HierarchicalName(String name) {
		this.name = name == null ? "" : name;
		for (String c : this.name.split("/")) {
			if (c.length() > 0)
				components.add(c);
		}
	}

	/**
	 * @return true if the given name's components are the leading components of this name; the
	 * empty name is a prefix of every name.
	 */
	public boolean isPrefixMatch(HierarchicalName prefix) {
		return prefix.components.size() <= components.size()
				&& components.subList(0, prefix.components.size()).equals(prefix.components);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HierarchicalName && components.equals(((HierarchicalName) obj).components);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(components.toArray());
	}

	@Override
	public String toString() {
		return name;
	}
}
