/*
 * Tests CommandArgs. Options and flags are found with or without leading dashes, and each
 * successful lookup consumes them, leaving the plain words as positional arguments. Option values
 * can be limited to a list of choices and marked as optional.
 */
package com.ibm.watson.pml.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Command lines read the ways DBTool and 004's programs read them. */
public class CommandArgsTest {

	@Test
	public void namesMatchWithOrWithoutDashesAndAreTakenOut() {
		CommandArgs a = new CommandArgs(new String[] { "-timeout", "7", "--reset", "-memreg", "op", "app", "id" });
		assertEquals("7", a.getOption("-timeout", "5"));
		assertTrue(a.getFlag("reset"));
		// The first lookup consumed --reset, so a second lookup finds nothing.
		assertFalse(a.getFlag("reset"));
		assertTrue(a.getFlag("-memreg"));
		// -timeout was already taken by the first lookup, so the default comes back.
		assertEquals("5", a.getOption("timeout", "5"));
		assertArrayEquals(new String[] { "op", "app", "id" }, a.getArgs());
		// a bare word is an argument, not a flag
		assertFalse(new CommandArgs(new String[] { "help" }).getFlag("help"));
	}

	@Test
	public void optionValuesMustBeAllowedAndMayBeOptional() {
		CommandArgs a = new CommandArgs(new String[] { "-url", "jdbc:x", "-export", "policy", "out.json" });
		assertTrue(a.hasArgument("export"));
		assertEquals("jdbc:x", a.getOption("url"));
		assertEquals("policy", a.getOption("export", new String[] { "attribute", "policy" }, true));
		// getOption consumed -export together with its value, so neither is present any more.
		assertFalse(a.hasArgument("-export"));
		assertEquals("out.json", a.nextArgument(true));
		assertNull(a.nextArgument(true));

		// an optional value may be left out before another option
		a = new CommandArgs(new String[] { "-list", "-url", "jdbc:x" });
		// -url follows -list directly, so the optional value of -list is absent and null is
		// returned, leaving -url for the next lookup.
		assertNull(a.getOption("list", new String[] { "attribute", "policy", "all" }, true));
		assertEquals("jdbc:x", a.getOption("url"));

		a = new CommandArgs(new String[] { "-import" });
		try {
			a.getOption("import", new String[] { "attribute", "policy" }, false);
			fail("missing required value");
		} catch (IllegalArgumentException expected) {
		}
		try {
			a.nextArgument(false);
			fail("missing argument");
		} catch (IllegalArgumentException expected) {
		}
		// An option at the end with no value yields null from the plain getOption, with no
		// exception.
		assertNull(new CommandArgs(new String[] { "-app" }).getOption("app"));
	}
}
