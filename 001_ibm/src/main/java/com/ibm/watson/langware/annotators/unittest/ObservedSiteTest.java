/*
 * Writes diagnostics about ObservedSite annotations to three text files in a destination
 * directory. initialize empties the files, and each process call appends to them. Each call labels
 * its lines with the case id taken from the first QuestionId annotation, or "unknown" if there is
 * none. Counters and the set of seen rule ids live on the instance across documents, so counts and
 * de-duplication span the whole run.
 */
package com.ibm.watson.langware.annotators.unittest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.JCasAnnotator_ImplBase;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationIndex;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.Level;
import org.apache.uima.util.Logger;

public class ObservedSiteTest extends JCasAnnotator_ImplBase
{
	final String OBSERVED_SITE = "com.ibm.watson.hutt.med.ObservedSite";
	final String CRITICAL_DISEASE_SITE = "com.ibm.watson.hutt.med.CriticalDiseaseSite";
	final String QUESTION_ID = "com.ibm.langware.QuestionId";
	
	private Logger log = null;
	private Type observedSiteType;
	private Type criticalDiseaseSiteType;
	private Type questionIdType;
	private int boneMetCount = 0;
	private int boneMetDetectedCount = 0;
	private Set<String> ruleIds = new HashSet<String>();
	private String DESTINATION = "destination";
	private Object destination;
	private File boneMetFile;
	private File boneMetProblemFile;
	private File noBodyPartFile;

	
	@Override
	public void initialize(UimaContext aContext) throws ResourceInitializationException 
	{
		super.initialize(aContext);
		log = aContext.getLogger();
		log.setLevel(Level.ALL);
		
		try 
		{
			// Any object is accepted and turned into a path with toString. A missing value falls
			// back to ObservedSiteTestOutput relative to the working directory.
			destination  = (Object) aContext.getConfigParameterValue(DESTINATION);
		} catch (Exception e){
			
			log.log(Level.CONFIG,"No destination given, using ObservedSiteTestOutput");
			
		} finally {
			if (destination == null)
				destination = "ObservedSiteTestOutput";
		}
		
		boneMetFile = new File(destination.toString(), "bone-met-cases.txt");
		boneMetProblemFile = new File(destination.toString(), "bone-met-problem-cases.txt");
		noBodyPartFile = new File (destination.toString(), "no-bodypart.txt");
		
		// Opening each file without append and closing it at once discards earlier output. The
		// directory is not created here, so it must already exist.
		try {
			FileWriter boneMetWriter = new FileWriter(boneMetFile);
			FileWriter boneMetProblemWriter = new FileWriter(boneMetProblemFile);
			FileWriter noBodyPartWriter = new FileWriter(noBodyPartFile);
			boneMetWriter.close();
			boneMetProblemWriter.close();
			noBodyPartWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	public void process(JCas jcas) throws AnalysisEngineProcessException 
	{
		observedSiteType = jcas.getTypeSystem().getType(OBSERVED_SITE);
		questionIdType = jcas.getTypeSystem().getType(QUESTION_ID);
		criticalDiseaseSiteType = jcas.getTypeSystem().getType(CRITICAL_DISEASE_SITE);
		
		boolean boneMetFound = false;
		boolean boneMetDetectedFound = false;
		FileWriter boneMetWriter = null;
		FileWriter boneMetProblemWriter = null;
		FileWriter noBodyPartWriter = null;
		try {
			
			AnnotationIndex<Annotation> questionIds = jcas.getAnnotationIndex(questionIdType);
			AnnotationIndex<Annotation> sites = jcas.getAnnotationIndex(observedSiteType);
			AnnotationIndex<Annotation> CDSs = jcas.getAnnotationIndex(criticalDiseaseSiteType);
			
			String caseNumber = "unknown";
			Annotation site = null;
			FSIterator<Annotation> qIterator = questionIds.iterator();
			if (qIterator.hasNext()) {
				caseNumber = qIterator.next().getStringValue(questionIdType.getFeatureByBaseName("value"));
			}
			FSIterator<Annotation> iterator = sites.iterator();
			
			// Append mode lets each document add to what earlier documents wrote.
			boneMetWriter = new FileWriter(boneMetFile, true);
			boneMetProblemWriter = new FileWriter(boneMetProblemFile, true);
			noBodyPartWriter = new FileWriter(noBodyPartFile, true);
			
			while (iterator.hasNext())
			{
				site = iterator.next();
				String location = site.getStringValue(observedSiteType.getFeatureByBaseName("location"));
				String bodyPart = site.getStringValue(observedSiteType.getFeatureByBaseName("bodyPart"));
				String ruleId = site.getStringValue(observedSiteType.getFeatureByBaseName("ruleId"));
				String metTrigger = site.getStringValue(observedSiteType.getFeatureByBaseName("metastasisTrigger"));
				
				if ( ! (bodyPart == null || bodyPart.length() == 0))
				{
					// This is a bone-met hit: body part bone, location not bone, a non-empty
					// trigger, and no CriticalDiseaseSite anywhere in the CAS. boneMetCount rises
					// only on the first hit in a document, so a case with three hits counts once.
					if (bodyPart.equals("bone") && ! location.equals("bone") && 
							( metTrigger != null && metTrigger.length() > 0 ) && CDSs.size() == 0 ) 
					{	
						if (! boneMetFound){
							boneMetCount++;
						}
						boneMetFound = true;
						boneMetWriter.write(String.format(
							"case=%s count=%d - bone met bug detected: location=%s bodyPart=%s\n", 
							caseNumber, 
							boneMetCount,
							location,
							bodyPart));
					}
					else if (location.equals("bone") && boneMetFound) 
					{
						if (! boneMetDetectedFound){
							boneMetDetectedCount++;
						}
						boneMetDetectedFound = true;
						boneMetWriter.write(String.format(
							"case=%s count=%d detected=%d - bone met detected\n", 
							caseNumber, 
							boneMetCount,
							boneMetDetectedCount));
					}
				}
				else if ( ! ruleIds.contains(ruleId) )
				{
					boneMetProblemWriter.write(String.format(
						"case=%s - bodyPart not found: ruleId=%s\n", 
						caseNumber, 
						ruleId));
					ruleIds.add(ruleId);
				}
				
			}
			
			// Cases with a hit but no later bone-located site are listed by id, one per line.
			if (boneMetFound && ! boneMetDetectedFound) {
				noBodyPartWriter.write(caseNumber + "\n");
			}
			
			// Closing inside the try lets write errors surface as the process exception. The
			// finally block covers paths where an earlier exception skipped these lines.
			boneMetWriter.close();
			boneMetProblemWriter.close();
			noBodyPartWriter.close();
			
		} catch (Exception e) {
			throw new AnalysisEngineProcessException(e);
		} finally {
			IOUtils.closeQuietly(boneMetWriter, IOException::printStackTrace);
			IOUtils.closeQuietly(boneMetProblemWriter, IOException::printStackTrace);
			IOUtils.closeQuietly(noBodyPartWriter, IOException::printStackTrace);
		}
		
	}

}
