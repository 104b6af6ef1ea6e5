// Stand-in for Apache Imperius (org.apache.imperius.spl.datastore.impl.PolicyParser): turns SPL text
// into a policy object.
package org.apache.imperius.spl.datastore.impl;

import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.statements.impl.SPLPolicy;

public interface PolicyParser
{
	SPLPolicy createInternalPolicyObject(String policyName, String policyText) throws SPLException;
}
