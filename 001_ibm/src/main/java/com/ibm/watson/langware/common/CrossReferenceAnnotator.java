/*
 * Finds the sentences that hold a cross-reference annotation, then, for each configured annotation
 * type, either sets a named feature to "true" on annotations in those sentences or removes them
 * from the indexes. initialize reads three optional parameters and supplies defaults for the
 * cross-reference type and the type list. Each process call rebuilds the sentence map, keyed by
 * begin offset, and the sentence-to-cross-reference map, so both fields describe only the current
 * CAS. An annotation is placed in a sentence by its begin offset alone, through
 * getSentenceForAnnotation.
 */
package com.ibm.watson.langware.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.JCasAnnotator_ImplBase;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationIndex;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.Level;
import org.apache.uima.util.Logger;

public class CrossReferenceAnnotator extends JCasAnnotator_ImplBase
{

	final String SENTENCE = "uima.tt.SentenceAnnotation";
	/**
	 * Parameter names looked up in initialize.
	 */
	final String CROSS_REFERENCE_CONFIG = "crossReferenceAnnotationType";
	final String ANNOTATION_TYPE_CONFIG = "annotationTypeList";
	final String FEATURE_NAME_CONFIG = "featureName";
	private Logger log = null;
	// sentence id to sentence annotation
	private TreeMap<Integer,Annotation> sentences;
	// sentence id to list of cross reference annotations
	private HashMap<Integer,ArrayList<Annotation>> sentenceToCrossRefMap;

	private String crossRefType = null;
	private String[] annotationTypeList = null;
	/**
	 * When this stays null, process removes matching annotations instead of marking them.
	 */
	private String featureName = null;
	private String featureType = null;	// currently not used
	
	private boolean debug = false;
	
	@SuppressWarnings("unused")
	@Override
	public void initialize(UimaContext aContext) throws ResourceInitializationException {
	    super.initialize(aContext);
	    log = aContext.getLogger();
	    log.setLevel(Level.ALL);
	    
	    // The finally block applies the default both when the parameter is absent and when reading
	    // or casting it throws.
	    try {
	    	crossRefType = (String)aContext.getConfigParameterValue(CROSS_REFERENCE_CONFIG);
	    } catch (Exception e) {
	    	log.log(Level.CONFIG, "No cross reference type given, using com.ibm.watson.hutt.med.quality.CrossReference");
	    } finally {
	    	if (crossRefType == null) crossRefType = "com.ibm.watson.hutt.med.quality.CrossReference";
	    }
	    try {
	    	// The value must be a multi-valued String parameter; any other value fails the cast,
	    	// which is caught, so the single default type is used.
	    	annotationTypeList = (String[])aContext.getConfigParameterValue(ANNOTATION_TYPE_CONFIG);
	    } catch (Exception e) {
	    	log.log(Level.CONFIG, "No annotation types given, using com.ibm.watson.hutt.med.QualityProperty");
	    } finally {
	    	if (annotationTypeList == null) annotationTypeList = new String[]{"com.ibm.watson.hutt.med.QualityProperty"};
	    }
	    try {
	    	// No default is set here, because a null featureName selects removal mode in process.
	    	featureName = (String)aContext.getConfigParameterValue(FEATURE_NAME_CONFIG);
	    } catch (Exception e) {
	    	log.log(Level.CONFIG, "No feature name given, will remove annotations associated with a cross reference");
	    }
	}
	
	public void process(JCas aJCas) throws AnalysisEngineProcessException {
        
        // 1. get sentences and cross references

        Type sentenceType = aJCas.getTypeSystem().getType(SENTENCE);
        Type crossReferenceType = aJCas.getTypeSystem().getType(crossRefType);           
        
        AnnotationIndex<?> index = aJCas.getAnnotationIndex(sentenceType); 
        FSIterator<?> iterator = index.iterator();

        // Sentences that share a begin offset collapse to one entry; the one later in index order
        // wins.
        sentences = new TreeMap<Integer,Annotation>();
        while (iterator.hasNext()) {
        	Annotation sentence = (Annotation)iterator.next();
        	Integer sentenceBegin = sentence.getBegin();
        	sentences.put(sentenceBegin,sentence);
        }
        
        // 2. associate cross references to sentences via a sentence map; note that even if a cross reference
        //    crosses sentence boundaries, it will be associated to at least one sentence

        index = aJCas.getAnnotationIndex(crossReferenceType);
        iterator = index.iterator();
        
        sentenceToCrossRefMap = new HashMap<Integer,ArrayList<Annotation>>();        
        while (iterator.hasNext()) {
        	Annotation cr = (Annotation)iterator.next();
        	// find sentence and associate
        	Annotation thisSentence = getSentenceForAnnotation(aJCas,cr,sentences);
        	// A cross reference that begins before the first sentence has no sentence and is only
        	// logged.
        	if (thisSentence != null) {
        		associateCrossReferenceToSentence(cr,thisSentence.getBegin());
        	}
        	else {
        		log.log(Level.FINE, "Sentence not found for annoation "+cr);
        	}
        }
        
        // 3. does a cross reference span two sentences, that is, it ends sentence 1 and begins sentence 2?
        //    if so, add this one to sentence 2
        
        HashMap<Integer,Annotation> addThese = new HashMap<Integer,Annotation>();
        // Example: sentence A is [0,20] and B is [21,40]; cr1 ends at 20 and cr2 begins at 20, so
        // both were placed in A by begin offset. Both tests below match, so cr2 is also listed
        // under B.
        for (Integer sentenceBegin : sentenceToCrossRefMap.keySet()) {
        	Annotation thisSentence = sentences.get(sentenceBegin);
        	Annotation crAtEndOfThisSentence = null;
        	Annotation crAtBegOfNextSentence = null;
        	Integer thisSentenceEnd = thisSentence.getEnd();
        	// Null for the last sentence, which has no next sentence to add to.
        	Integer nextSentenceBegin = sentences.higherKey(thisSentence.getBegin());
        	for (Annotation cr : sentenceToCrossRefMap.get(sentenceBegin)) {
        		// Later matches overwrite earlier ones, so only the last cross reference of each
        		// kind in list order counts.
        		if (cr.getEnd() == thisSentenceEnd.intValue()) crAtEndOfThisSentence = cr;
        		if (cr.getBegin() == thisSentenceEnd.intValue()) crAtBegOfNextSentence = cr;
        	}
        	// A cross reference that begins at the sentence end is copied only if another one ends
        	// there too; the last sentence has no next key and is skipped.
        	if (crAtEndOfThisSentence != null && crAtBegOfNextSentence != null && nextSentenceBegin != null) {
        		addThese.put(nextSentenceBegin,crAtBegOfNextSentence);
        		log.log(Level.FINE, "CR BOTH: {"+thisSentence.getCoveredText()+"} {"+sentences.get(nextSentenceBegin).getCoveredText()+"}");
        	}
        }
        // Additions wait until after the loop, because associateCrossReferenceToSentence may add a
        // key to the map the loop is iterating, which would throw ConcurrentModificationException.
        for (Integer key : addThese.keySet()) {
        	associateCrossReferenceToSentence(addThese.get(key),key);
        }
        
        // DEBUG CR MAP
        
        if (log.isLoggable(Level.FINE)) {
	        for (Integer sentenceBegin : sentenceToCrossRefMap.keySet()) {
	        	Annotation sentence = sentences.get(sentenceBegin);
	        	ArrayList<Annotation> crList = sentenceToCrossRefMap.get(sentenceBegin);
	        	StringBuffer sb = new StringBuffer();
	        	for (Annotation cr : crList) {
	        		if (sb.length() != 0) sb.append(", ");
	        		sb.append(cr.getCoveredText()+" ["+cr.getBegin()+","+cr.getEnd()+"]");
	        	}
	        	StringBuffer ss = new StringBuffer(); ss.append(sentenceBegin+": "+sentence);
	        	ss.append(sentence.getCoveredText());
	        	log.log(Level.FINE, "CR: "+ss.toString()+" @ "+sb.toString());
	        }
        }
         
        for (String annotationTypeName : annotationTypeList) {
        	Type annotationType = aJCas.getTypeSystem().getType(annotationTypeName);
	        index = aJCas.getAnnotationIndex(annotationType); 
	        iterator = index.iterator();
	        
	        // make remove list
	        ArrayList<Annotation> removeThese = new ArrayList<Annotation>();

	        // for each annotation, see if it lies within the span of a sentence and, if so,
	        // whether the sentence has a cross reference 
		    while (iterator.hasNext()) {
		    	Annotation sp = (Annotation)iterator.next();
		    	log.log(Level.FINE, "Checking annotation "+sp);
		    	// Uses the same begin-offset lookup as for cross references: the sentence beginning
		    	// at the annotation's begin, else the nearest earlier one.
		    	Annotation sentence = getSentenceForAnnotation(aJCas,sp,sentences);
		    	if (sentence != null) {
		    		Integer sentenceBegin = sentence.getBegin();
		    		log.log(Level.FINE, "Annotation: "+sentenceBegin+": "+sentence+": "+sentence.getCoveredText()+" ["+sentence.getBegin()+","+sentence.getEnd()+"]"+ " @ "+sp.getCoveredText()+" ["+sp.getBegin()+","+sp.getEnd()+"]");
		    		// The match is by sentence only: any cross reference in the same sentence
		    		// triggers it, whether or not the two spans overlap.
		    		if (sentenceToCrossRefMap.containsKey(sentenceBegin)) {
		    			if (featureName != null) {
		    				// mark the feature as true
		    				sp.setFeatureValueFromString(sp.getType().getFeatureByBaseName(featureName), "true");
		    			} else {
		    				removeThese.add(sp);
		    			}
		    			log.log(Level.FINE, "Found matching sentence in cross reference map");
		    		}
		    		else log.log(Level.FINE, "No sentence match found in cross reference map");
		    	}
		    } 
		    
		    // now remove thse annotations
		    for (int i=0; i < removeThese.size(); ++i) {
		    	// Only index entries are removed; the feature structures stay in the CAS.
		    	aJCas.removeFsFromIndexes(removeThese.get(i));
		    }
        	
        }
		 
	}

	/**
	 * Appends to the sentence's list, creating it on first use; calling twice with the same
	 * annotation lists it twice.
	 */
	private void associateCrossReferenceToSentence(Annotation cr, Integer sn) {
		ArrayList<Annotation> crList = null;
		if (sentenceToCrossRefMap.containsKey(sn)) {
    		crList = sentenceToCrossRefMap.get(sn);
		} else {
			crList = new ArrayList<Annotation>();
		}
    	crList.add(cr);
    	sentenceToCrossRefMap.put(sn,crList);
		
	}

	/**
	 * Example: with sentences beginning at 5 and 50, begin 50 gives the sentence at 50, begin 49
	 * gives the one at 5, and begin 2 gives null. The end offset is ignored, so a span crossing a
	 * boundary belongs to the sentence where it begins.
	 */
	private Annotation getSentenceForAnnotation(JCas aJCas, Annotation anno, TreeMap<Integer,Annotation> sentences) { 
    	// find a sentence above this annotation
    	Integer annoBegin = anno.getBegin();
		if (sentences.containsKey(annoBegin)) {
			return(sentences.get(annoBegin));
		}
		Integer lowerBegin = sentences.lowerKey(annoBegin);
		return(lowerBegin == null ? null : sentences.get(lowerBegin));
	}
}
