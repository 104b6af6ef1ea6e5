/*
 * Acts as the plug-in activator and keeps shared registries of annotators, parsing rules and
 * dictionaries in static maps keyed by name. start fills the maps from three extension points, so
 * they are empty until the bundle has started. The getters return the live maps, and callers such
 * as the annotator import action read them directly. importResource copies a file packaged in this
 * bundle into a workspace folder and relies on the constructor having set the shared instance.
 * getFile maps a portable workspace path to its location on disk.
 */
package com.ibm.watson.lw.util.plugin;

import com.ibm.watson.lw.util.plugin.tools.annotators.Annotator;
import com.ibm.watson.lw.util.plugin.tools.dictionaries.Dictionary;
import com.ibm.watson.lw.util.plugin.tools.parsingrules.ParsingRules;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class LwUtilPlugin extends AbstractUIPlugin {

	// The shared instance
	private static LwUtilPlugin plugin;
	/**
	 * Set in start, so it is null until the bundle has started.
	 */
	private static BundleContext context;
	/**
	 * Each map is keyed by the name attribute of its extension element, so a later element with
	 * the same name replaces an earlier one. The maps are never cleared, so entries from an
	 * earlier start stay in place.
	 */
	private static Map<String, Annotator> annotators = new HashMap<String, Annotator>();
	private static Map<String, ParsingRules> parsingRules = new HashMap<String, ParsingRules>();
	private static Map<String, Dictionary> dictionaries = new HashMap<String, Dictionary>();
	
	/**
	 * The constructor
	 */
	public LwUtilPlugin() {
		// getDefault, and through it importResource, depend on this assignment.
		plugin = this;
	}

	public static BundleContext getContext() {
		return context;
	}
	
	public static Map<String,ParsingRules> getParsingRules() {
		return parsingRules;
	}
	
	public static Map<String,Annotator> getAnnotators() {
		return annotators;
	}
	
	public static Map<String,Dictionary> getDictionaries() {
		return dictionaries;
	}
	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static LwUtilPlugin getDefault() {
		return plugin;
	}

	/**
	 * Treats the portable path as a folder under the workspace root and returns that folder's
	 * location in the file system.
	 */
	public static File getFile(String path) {
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().getFolder(Path.fromPortableString(path));
		return resource.getLocation().toFile();
	}

	/**
	 * A null or empty path returns at once, which lets callers pass optional attributes such as
	 * the documentation path without checking them first.
	 */
	public static void importResource(String resource,IFolder folder) throws IOException, CoreException {
		if(resource == null || resource.length() <= 0)
			return;
		URL url = getDefault().getBundle().getEntry(resource);
		InputStream is = url.openConnection().getInputStream();
		String name = url.getFile();
		// Keeps only the last path segment, so the entry "res/desc.xml" becomes the file
		// "desc.xml" directly inside the target folder.
		name = name.substring(name.lastIndexOf('/')+1);
		IFile file = folder.getFile(name);
		// An existing file has its contents replaced, with force and keep-history set; otherwise a
		// new file is created with force.
		if(file.exists()) {
			file.setContents(is, true, true, null/*monitor*/);
		} else {
			file.create(is, true, null/*monitor*/);
		}
	}

	@SuppressWarnings("resource")
	@Override
	public void start(BundleContext aContext) throws Exception {
		// The framework's own start runs first, then the context is stored before the registries
		// are read.
		super.start(aContext);
		context = aContext;

		// Each "annotator" element becomes an Annotator, and each of its "resource" children adds
		// a path to that annotator's resource set.
		IExtensionPoint xp = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.watson.langware.customAnnotators");
		IExtension[] extensions = xp.getExtensions();
		for(IExtension e : extensions) {
			IConfigurationElement[] ce = e.getConfigurationElements();
			for(IConfigurationElement element : ce) {
				if(element.getName().equals("annotator")) {
					String desc = element.getAttribute("descriptor");
					String name = element.getAttribute("name");
					String documentation = element.getAttribute("documentation");
					Annotator annotator = new Annotator(name,desc,documentation);
					IConfigurationElement[] children = element.getChildren("resource");
					for(IConfigurationElement child : children) {
						String resource = child.getAttribute("resource");
						annotator.getResources().add(resource);
					}
					annotators.put(name, annotator);
				}
			}
		}
		xp = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.watson.langware.parsingRules");
		extensions = xp.getExtensions();
		for(IExtension e : extensions) {
			IConfigurationElement[] ce = e.getConfigurationElements();
			for(IConfigurationElement element : ce) {
				// Each "parsingrules" element is stored as a ParsingRules built from its name,
				// jar, documentation and types attributes.
				if(element.getName().equals("parsingrules")) {
					String types = element.getAttribute("types");
					String name = element.getAttribute("name");
					String documentation = element.getAttribute("documentation");
					String jar = element.getAttribute("jar");
					parsingRules.put(name, new ParsingRules(name,jar,documentation,types));
				}
			}
		}
		
		xp = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.watson.langware.dictionaries");
		extensions = xp.getExtensions();
		for(IExtension e : extensions) {
			IConfigurationElement[] ce = e.getConfigurationElements();
			for(IConfigurationElement element : ce) {
				// Each "dictionary" element is stored the same way, with its "dic" attribute in
				// place of a jar.
				if(element.getName().equals("dictionary")) {
					String types = element.getAttribute("types");
					String name = element.getAttribute("name");
					String documentation = element.getAttribute("documentation");
					String dic = element.getAttribute("dic");
					dictionaries.put(name, new Dictionary(name,dic,documentation,types));
				}
			}
		}
	}
}
