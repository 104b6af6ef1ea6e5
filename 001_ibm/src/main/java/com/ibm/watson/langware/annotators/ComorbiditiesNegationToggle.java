/*
 * Clears the negation state of every Comorbidities annotation in the CAS. It walks the type's
 * annotation index and sets both the isNegated flag and the negationInitialized flag to false on
 * each entry.
 */
package com.ibm.watson.langware.annotators;

import org.apache.uima.analysis_component.JCasAnnotator_ImplBase;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationIndex;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;

public class ComorbiditiesNegationToggle extends JCasAnnotator_ImplBase
{
	final String COMORBIDITIES = "com.ibm.watson.hutt.med.Comorbidities";	

	@Override
	public void process(JCas jcas) throws AnalysisEngineProcessException 
	{
		
		// The type is resolved from the CAS's own type system on every call, so the Comorbidities
		// type must be defined there.
		Type coType = jcas.getTypeSystem().getType(COMORBIDITIES);
		AnnotationIndex<Annotation> comorbidities = jcas.getAnnotationIndex(coType);
		FSIterator<Annotation> iterator = comorbidities.iterator();

		while (iterator.hasNext()) 
		{
			Annotation comorbidity = iterator.next();
			comorbidity.setBooleanValue(coType.getFeatureByBaseName("isNegated"), false);
			comorbidity.setBooleanValue(coType.getFeatureByBaseName("negationInitialized"), false);
		}
	}

}
