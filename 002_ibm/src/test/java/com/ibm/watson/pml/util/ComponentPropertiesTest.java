/*
 * Tests ComponentProperties, which reads <name>.properties from the directory named by the system
 * property <name>.home, and ComponentLogger, whose levels come from such a file. Each test writes
 * its file into a JUnit temporary folder and points a distinct component name at it, since the
 * home setting is a JVM-wide system property. The typed getters fall back to their default when a
 * key is missing or its text does not parse. A change is written to the file only when that is
 * asked for.
 */
package com.ibm.watson.pml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Component settings read from <component>.properties, and the loggers configured from them. */
public class ComponentPropertiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes text to dir/name and returns the file; try-with-resources closes the writer so the
	 * content is on disk before it is read.
	 */
	File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}

	@Test
	public void settingsComeFromTheHomeDirectoryWithDefaultsForTheRest() throws Exception {
		File home = tmp.newFolder();
		write(home, "comp1.properties", "port = 1234\nbad=12x\nflag= TRUE \nname=n1\n");
		System.setProperty("comp1.home", home.getPath());
		ComponentProperties p = new ComponentProperties("comp1");
		assertEquals(home.getPath(), p.getHomePath());
		assertEquals(1234, p.getProperty("port", 1));
		// 12x does not parse as an int, so the default 1 is returned.
		assertEquals(1, p.getProperty("bad", 1));
		assertEquals(2, p.getProperty("missing", 2));
		// The stored text is " TRUE " with spaces around it, yet it reads as true.
		assertTrue(p.getProperty("flag", false));
		assertFalse(p.getProperty("missing", false));
		assertEquals("n1", p.getProperty("name", "d"));
		assertEquals("d", p.getProperty("missing", "d"));
		assertNull(p.getProperty("missing"));

		// no file: every lookup gives its default
		ComponentProperties none = new ComponentProperties("no-such-component");
		assertNull(none.getPropertyURL());
		assertEquals(3, none.getProperty("port", 3));
	}

	@Test
	public void changesAreSavedOnlyWhenAskedAndAFileSwitchDropsThem() throws Exception {
		File home = tmp.newFolder();
		File f = write(home, "comp2.properties", "a=1\n");
		File other = write(home, "other.properties", "a=2\n");
		System.setProperty("comp2.home", home.getPath());
		ComponentProperties p = new ComponentProperties("comp2");

		p.changeProperty("b", "x", false);
		assertEquals("x", p.getProperty("b"));
		// Switching files reloads from other.properties and discards the unsaved change to b.
		p.setPropertyFilePath(other.getPath());
		assertEquals("2", p.getProperty("a"));
		assertNull(p.getProperty("b"));

		p.setPropertyFilePath(f.getPath());
		// Passing true writes the change to the current file, which then holds both a and b.
		p.changeProperty("b", "y", true);
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			saved.load(in);
		}
		assertEquals("1", saved.getProperty("a"));
		assertEquals("y", saved.getProperty("b"));
	}

	@Test
	public void pmlSettingsOfAClassArePrefixedWithItsName() {
		PMLProperties.instance().changeProperty(CommandArgs.class.getName() + ".size", "9", false);
		// The class-based getter looks up the class's full name, a dot and the key, so only
		// CommandArgs sees size 9.
		assertEquals(9, PMLProperties.instance().getProperty(CommandArgs.class, "size", 1));
		assertEquals(1, PMLProperties.instance().getProperty(ClassUtilities.class, "size", 1));
		assertNull(PMLProperties.instance().getProperty(ClassUtilities.class, "size"));
	}

	static class TestLogger extends ComponentLogger {
		TestLogger(String name, boolean isRoot) {
			super(name, isRoot);
		}

		/**
		 * Points the logger's configuration at the comp3 component, whose file the test writes.
		 */
		@Override
		protected ComponentProperties getLoggerConfigProps() {
			return new ComponentProperties("comp3");
		}
	}

	@Test
	public void loggersTakeTheirLevelsFromTheSettingsAndJoinMessageParts() throws Exception {
		File home = tmp.newFolder();
		// The root logger is set to FINE and the quiet child to SEVERE; the plain child has no
		// entry of its own.
		write(home, "comp3.properties", "test.comp3.level=FINE\ntest.comp3.quiet.level=SEVERE\n");
		System.setProperty("comp3.home", home.getPath());
		TestLogger root = new TestLogger("test.comp3", true);
		TestLogger child = new TestLogger("test.comp3.child", false);
		TestLogger quiet = new TestLogger("test.comp3.quiet", false);
		// Keeps records away from parent handlers, so the handler below sees each record exactly
		// once.
		root.setUseParentHandlers(false);
		StringBuilder seen = new StringBuilder();
		root.addHandler(new Handler() {
			public void publish(LogRecord r) {
				seen.append(r.getLevel()).append(':').append(r.getMessage())
						.append(r.getThrown() == null ? "" : "!" + r.getThrown().getMessage()).append(';');
			}
			public void flush() {
			}
			public void close() {
			}
		});
		// The parts are joined into one message, with null written as "null"; at FINE the child
		// logs this and drops the FINER call below.
		child.fine("a=", 1, ", b=", null);
		child.finer("not logged");
		// A throwable among the parts is attached to the record instead of being joined into the
		// text, which gives "failed !boom".
		child.warning("failed ", new IllegalStateException("boom"));
		// quiet's SEVERE level drops this warning.
		quiet.warning("not logged");
		assertEquals(Level.FINE, root.getLevel());
		assertEquals("FINE:a=1, b=null;WARNING:failed !boom;", seen.toString());
	}
}
