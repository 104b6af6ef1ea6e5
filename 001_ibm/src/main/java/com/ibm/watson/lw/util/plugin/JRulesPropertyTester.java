/*
 * Implements a property tester whose test method returns false for every receiver, property,
 * argument and expected value.
 */
package com.ibm.watson.lw.util.plugin;

import org.eclipse.core.expressions.PropertyTester;

public class JRulesPropertyTester extends PropertyTester {
	public JRulesPropertyTester() {
	}

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		return 	false;
	}
}
