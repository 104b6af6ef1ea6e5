package com.ibm.watson.pml.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

/**  Provides the capability to execute in a Peer PMLClient scenario.
 *   USE_PEER_JARS env variable or use.peer.jars java property must be set.
 *   
 *   When enabled, the jar files found in the directory containing the WPML jar
 *   are added to the system class loader.
 *   
 */ 

class ClassPathUtilities {

	private static final Class[] parameters = new Class[]{URL.class};

	private static void addFile(File f) throws IOException {
		addURL(f.toURL());          
	}


	private static void addURL(URL u) throws IOException {

		// The cast holds only while the system class loader is a URLClassLoader; otherwise a
		// ClassCastException escapes this method.
		URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();
		Class sysclass = URLClassLoader.class;
		URL[] existing = sysloader.getURLs();
		if ((existing != null)) {
			for (int i=0; i<existing.length; i++) {
				// URLs are compared as strings, so a jar already on the path is skipped and adding
				// one twice has no effect.
				if (existing[i].toString().equals(u.toString())) {
					return;
				}
			}
		}
	
		try {
			// addURL is protected, so it is invoked reflectively
			Method method = sysclass.getDeclaredMethod("addURL",parameters);
			method.setAccessible(true);
			method.invoke(sysloader,u);
		} catch (Throwable t) {

			t.printStackTrace();
			throw new IOException("Error, could not add URL to system classloader");
		}

	}

	private static boolean initialized = false;
	static private final String USE_PEER_JARS_ENV="USE_PEER_JARS";
	static private final String USE_PEER_JARS_PROP="use.peer.jars";

	static synchronized void AddPeerJarsToClassPath() {
		if (initialized) {
			return;
		}
		// The flag is set before the checks, so the scan runs at most once per JVM even when
		// disabled or when it fails.
		initialized = true;


		// Only whether the variable or property exists is tested; any value, even empty, turns the
		// feature on.
		if (System.getenv(USE_PEER_JARS_ENV) == null && System.getProperty(USE_PEER_JARS_PROP)==null) {
			return;
		}

		String classLocation = PMLUtilities.class.getName().replace('.', '/') + ".class";
		ClassLoader loader = PMLUtilities.class.getClassLoader();
		if (loader == null) {
			PMLLogger.logger.warning("Can not add jars to class path");
			return;
		}
		URL location = loader.getResource(classLocation);

		// When the class is not loaded from a jar, such as from a classes directory, nothing is
		// added.
		if (!location.toString().contains(".jar")) {
			return; 
		}

		String jar_url = location.toString().replaceAll("!.*","");
		// The "jar:" prefix is removed and the remaining file URI is turned into a file path. Example:
		// "jar:file:/opt/lib/pml.jar!/..." gives "/opt/lib/pml.jar".
		String jar = jar_url.replaceFirst("^jar:","");
		File f = new File(URI.create(jar));
		String jar_dir = f.getParent();
		PMLLogger.logger.fine("WMPL found in: " + jar_dir);
		// Jars can be added only to a system class loader that is a URLClassLoader (not so
		// since Java 9).
		if (!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader)) {
			PMLLogger.logger.warning("Can not add jars to class path");
			return;
		}
		addJarsInDir(jar_dir);
	}

	private static void addJarsInDir(String jar_dir) {
		File dir = new File(jar_dir);
		File[] files = dir.listFiles();
		if (files == null) return;
		for (int i=0; i<files.length; i++) {
			if (files[i].isDirectory()) continue;
			String name = files[i].getAbsolutePath();
			// Any file whose path contains ".jar" anywhere is added, not only names ending in it.
			if (!name.contains(".jar")) continue;
			PMLLogger.logger.fine("Adding to classpath: " + name);
			try { addFile(files[i]); } catch (IOException e) { e.printStackTrace(); }

		}
	}

	public static void AddJarsToClassPath() {
		AddPeerJarsToClassPath();
	}
}
