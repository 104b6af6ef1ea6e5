/*
 * Splits sentence annotations where a section trigger starts inside them. For each trigger,
 * findSentence walks the sentence index in order. When a sentence strictly contains the trigger's
 * start, splitSentence trims that sentence and creates a new sentence from the trigger onward,
 * numbered one higher, and every later sentence's sentenceNumber is then incremented. New
 * sentences wait in newSentences and are indexed only after each walk, and the list is cleared
 * before the next trigger.
 */
package com.ibm.watson.langware.annotators;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.JCasAnnotator_ImplBase;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.cas.text.AnnotationIndex;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.Level;
import org.apache.uima.util.Logger;

public class SectionAnnotator extends  JCasAnnotator_ImplBase 
{
	final String SECTION_TRIGGERS = "com.ibm.langware.SectionTriggers";
	final String SENTENCE = "uima.tt.SentenceAnnotation";
	final String THRESHOLD_PROPERTY = "reductionPercentThreshold";
	
	/**
	 * Defaults to 50 when the parameter is missing or its value cannot be cast to Integer.
	 */
	private Integer threshold;
	
	private Logger log = null;
	private Type sectionType;
	private Type sentenceType;
	private List<AnnotationFS> newSentences = new ArrayList<AnnotationFS>();

	@Override
	public void initialize(UimaContext aContext) throws ResourceInitializationException 
	{
		super.initialize(aContext);
		log = aContext.getLogger();
		log.setLevel(Level.ALL);
		
		try 
		{
			threshold = (Integer) aContext.getConfigParameterValue(THRESHOLD_PROPERTY);
		} catch (Exception e){
			
			log.log(Level.CONFIG,"No reduction percent threshold given, " +
					"using "+THRESHOLD_PROPERTY +" = 50");
			
		} finally {
			// The finally block covers both a null parameter and a failed cast, so threshold is
			// never null after initialize.
			if (threshold == null)
				threshold = 50;
		}
	}
	
	public void process(JCas jcas) throws AnalysisEngineProcessException 
	{
		sectionType = jcas.getTypeSystem().getType(SECTION_TRIGGERS);
		sentenceType = jcas.getTypeSystem().getType(SENTENCE);

		AnnotationIndex<Annotation> sentences = jcas.getAnnotationIndex(sentenceType);
		AnnotationIndex<Annotation> sections = jcas.getAnnotationIndex(sectionType);
		
		Annotation section = null;
		FSIterator<Annotation> iterator = sections.iterator();
		while (iterator.hasNext())
		{	
			section = iterator.next();		
			findSentence(jcas, section, sentences);			
			// Indexing the new sentences only after the walk avoids changing the sentence index
			// while its iterator is still in use.
			for (AnnotationFS ns : newSentences.toArray(new AnnotationFS[0])) 
				jcas.addFsToIndexes(ns);
			newSentences.clear();
		}
	}

	
	private void findSentence(JCas jcas, Annotation section, AnnotationIndex<Annotation> sentences) 
	{	
		Annotation sentence = null;
		boolean found = false;
		FSIterator<Annotation>iterator = sentences.iterator();
		while (iterator.hasNext()) 
		{
			sentence = iterator.next();
			if (found)
			{
				// Once a split has happened, each following sentence shifts up by one. For
				// example, splitting sentence 3 gives the new piece number 4, and the old sentence
				// 4 becomes 5.
				int n = (sentence.getIntValue(sentenceType.getFeatureByBaseName("sentenceNumber"))+1);
				sentence.setIntValue(sentenceType.getFeatureByBaseName("sentenceNumber"),n);		
			}	
			else if (sentence.getBegin() == section.getBegin()){
				break;
			}
			else if (section.getEnd() < sentence.getBegin()) {
			} // NOP
			else if(sentence.getEnd() < section.getBegin()) {
				continue;
			}
			else if (section.getBegin() > sentence.getBegin() & 
					 section.getEnd() <= sentence.getEnd()) 
			{
				splitSentence(jcas, section, sentence);
				found = true;
			}
			else {
				log.log(Level.WARNING, String.format("Section %s spans sentence boundaries.",section.getCoveredText()));
				break;
			}
		}	
	}

	
	private void splitSentence(JCas jcas, Annotation section, Annotation sentence) 
	{		
		AnnotationFS ns = jcas.getCas().createAnnotation(sentenceType, section.getBegin(), sentence.getEnd());
		sentence.setEnd(section.getBegin()-1);
		int sentenceNumber = sentence.getIntValue(sentenceType.getFeatureByBaseName("sentenceNumber"));
		ns.setIntValue(sentenceType.getFeatureByBaseName("sentenceNumber"), ++sentenceNumber);
		newSentences.add(ns);
	}

}
