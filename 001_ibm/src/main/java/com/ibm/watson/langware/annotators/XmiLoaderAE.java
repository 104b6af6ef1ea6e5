/*
 * In dev mode, reads a question id marker line and an XMI location marker line from the document
 * text. It resolves the location to a directory through a plugin class loaded by reflection, opens
 * the zip named after the id, and deserializes the matching .xmi entry into a scratch CAS drawn
 * from this multiplier's pool. It then copies the annotations of that CAS's QUESTION or CANDIDATE
 * view into the current CAS, filtered by the Whitelist and Blacklist regular expressions. No new
 * CASes are ever emitted, and the scratch CAS is released after each load.
 */
package com.ibm.watson.langware.annotators;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.JCasMultiplier_ImplBase;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.AbstractCas;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.SofaFS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.cas.text.AnnotationIndex;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.CasCopier;

/**
 * XMI loader that copies stored annotations into the current CAS
 *
 */
public class XmiLoaderAE extends JCasMultiplier_ImplBase
{	
	private static final String CONFIG_PARAM_WHITELIST = "Whitelist";
	private static final String CONFIG_PARAM_BLACKLIST = "Blacklist";
	private static final String CONFIG_PARAM_DEVMODE = "isDevMode";
	
	public static final String QID_MARKER = "Watson Question Id: ";
	public static final String XMI_MARKER = "XMI Location: ";
	
	File xmiDirPath; 
	List<String> whitelist;
	List<String> blacklist;
	
	boolean isDevMode;
	
	@Override
	public void initialize(UimaContext aContext) throws ResourceInitializationException 
	{
		super.initialize(aContext);
		// The parameter is unboxed directly, so isDevMode must be configured. Outside dev mode,
		// whitelist and blacklist stay null and process returns at once.
		isDevMode = (Boolean)aContext.getConfigParameterValue(CONFIG_PARAM_DEVMODE);
		 
		if( isDevMode )
		{
			String[] whitelistValue = (String[])aContext.getConfigParameterValue(CONFIG_PARAM_WHITELIST);
			String[] blacklistValue = (String[])aContext.getConfigParameterValue(CONFIG_PARAM_BLACKLIST);
			whitelist = whitelistValue == null ? null : Arrays.asList(whitelistValue);
			// A missing whitelist stays null, which later means copy everything. A missing
			// blacklist becomes an empty list, so isBlacklisted can loop over it without a null
			// check.
			blacklist = blacklistValue == null ? Arrays.<String>asList() : Arrays.asList(blacklistValue);
		}
	}

	@Override
	public void process(JCas jcas) throws AnalysisEngineProcessException 
	{	
		if( ! isDevMode ) return;
		
		String basename = null, xmiLocation = null;
		BufferedReader br = new BufferedReader( new StringReader(jcas.getCas().getCurrentView().getDocumentText()));
		String line;
		try 
		{
			// Every line is scanned, so when a marker appears more than once the last occurrence
			// wins. The value is everything after the marker text.
			while( (line = br.readLine()) != null )
			{
				if( line.startsWith(QID_MARKER) )
					basename = line.substring( QID_MARKER.length());
				if( line.startsWith(XMI_MARKER) )
					xmiLocation = line.substring( XMI_MARKER.length());
			}
		} catch (IOException e) {
			throw new AnalysisEngineProcessException(e);
		}
		// Documents lacking either marker pass through unchanged.
		if( basename == null || xmiLocation == null ) return;
		
		File xmiZip;
		try
		{
			Class<?> pluginClazz = Class.forName("com.ibm.watson.lw.util.plugin.LwUtilPlugin");
			Method method = pluginClazz.getMethod("getFile", String.class);
			File xmiDir = (File) method.invoke(null, xmiLocation);
			xmiZip = new File(xmiDir,  basename + ".zip");
		} catch( Exception | LinkageError ex ) {
			return;
		}
		
		ZipFile zip = null;
		CAS cas = null;
		if( xmiZip.exists() )
		{
			try
			{
				zip = new ZipFile(xmiZip); 
				ZipEntry entry = zip.getEntry( basename+".xmi" );
				BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
				// getEmptyJCas takes a CAS from this multiplier's pool, and the finally block
				// releases it so the pool is not drained across documents.
				cas = getEmptyJCas().getCas();
				// The final true selects lenient mode, so types in the XMI that the scratch CAS's
				// type system lacks are tolerated.
				XmiCasDeserializer.deserialize( is, cas, true );	
				copyAnnotations( cas, jcas.getCas() );
				
			} 
			catch( Exception ex ) {
				throw new AnalysisEngineProcessException(ex);
			} 
			finally {
				if( zip != null ) try{ zip.close(); } catch( IOException ex1 ) {}
				if( cas != null ) cas.release();
			}
		} 
		else 
		{
			// A resolved directory without the expected zip fails the document, unlike a missing
			// plugin.
			throw new AnalysisEngineProcessException("resource_data_not_valid",
					new Object[] {xmiZip});
		}
	}
	
	/**
	 * Copies annotations from the QUESTION (or CANDIDATE) view of the loaded CAS into the target, repointing each
	 * copy's sofa to the target sofa so it indexes against the target text.
	 */
	private void copyAnnotations( CAS source, CAS target )
	{
		// The view of the first QUESTION or CANDIDATE sofa, the one CaseImporterJob took the text from.
		CAS sourceQuestionView = null;
		// The loop stops at the first view named exactly QUESTION or CANDIDATE, since
		// String.matches must match the whole name.
		for( Iterator<CAS> views = source.getViewIterator(); sourceQuestionView == null && views.hasNext(); )
		{
			CAS view = views.next();
			if( view.getViewName().matches("QUESTION|CANDIDATE") ) sourceQuestionView = view;
		}
		CasCopier casCopier = new CasCopier( sourceQuestionView, target );
		Feature sofaFeature = target.getTypeSystem().getFeatureByFullName(CAS.FEATURE_FULL_NAME_SOFA);
		SofaFS targetSofa = target.getSofa();
		AnnotationIndex<AnnotationFS> annotationIndex = sourceQuestionView.getAnnotationIndex();
			
		// An absent or empty whitelist, or one whose first entry is "*", copies every annotation
		// without consulting the blacklist.
		if( whitelist == null || whitelist.size() == 0 || "*".equals(whitelist.get(0)))
		{
			for( AnnotationFS annotation : annotationIndex )
			{
				FeatureStructure copy = casCopier.copyFs(annotation);
				// Each copy is repointed to the target sofa so its offsets refer to the target's
				// document text.
				copy.setFeatureValue( sofaFeature, targetSofa );	
				target.addFsToIndexes( copy );
			}

		} 
		else 
		{
			loop: for( AnnotationFS annotation : annotationIndex )
			{
				Type type = annotation.getType();
				for( String pattern : whitelist )
				{ 
					// A pattern must match the full type name; for example, uima.tt.* matches
					// uima.tt.SentenceAnnotation. The first matching, non-blacklisted pattern
					// copies the annotation once and jumps to the next annotation, so overlapping
					// patterns never produce duplicates.
					if( type.getName().matches(pattern) && ! isBlacklisted(type.getName()))
					{
						FeatureStructure copy = casCopier.copyFs(annotation);
						copy.setFeatureValue( sofaFeature, targetSofa );	
						target.addFsToIndexes( copy );
						continue loop;
					}
				}
			}
		}	
	}

	private boolean isBlacklisted(String name) 
	{
		for( String pattern : blacklist )
			if( name.matches(pattern) ) return true;
		
		return false;
	}

	@Override
	public boolean hasNext() throws AnalysisEngineProcessException 
	{
		// No output CASes are produced; the incoming CAS is only enriched.
		return false;
	}

	@Override
	public AbstractCas next() throws AnalysisEngineProcessException 
	{
		return null;
	}

	@Override
	public int getCasInstancesRequired() 
	{
		// Reserves pooled CASes for getEmptyJCas. process holds at most one at a time and releases
		// it.
		return 2;
	}

}
