/*
 * Loads each annotator from its XML descriptor on the test classpath, fills a new CAS with
 * hand-made annotations or a sample XMI case, runs the engine and compares the resulting
 * annotations as "begin-end value" strings. Every test uses the same three helpers. engine builds
 * the engine with optional parameter overrides, add creates and indexes input annotations, and
 * list renders one type's index for assertEquals. Tests that write reports point the destination
 * parameter at a JUnit temporary folder, so each run starts with an empty report folder.
 */
package com.ibm.watson.langware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.util.XMLInputSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each annotator loaded by UIMA from its descriptor under /desc, as RunAE loads it. */
public class AnnotatorsTest {

	/**
	 * Full type name of sentence annotations; MED is the package prefix that short names such as
	 * "Comorbidities" are appended to.
	 */
	static final String SENTENCE = "uima.tt.SentenceAnnotation";
	static final String MED = "com.ibm.watson.hutt.med.";

	/**
	 * A new folder for each test, removed afterwards; tests use it as the report destination.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The descriptor's engine; params are name/value pairs set over the descriptor's settings. */
	static AnalysisEngine engine(String descriptor, Object... params) throws Exception {
		// The descriptor is read from /desc on the test classpath, so the resources must contain
		// it.
		AnalysisEngineDescription d = UIMAFramework.getXMLParser().parseAnalysisEngineDescription(
				new XMLInputSource(AnnotatorsTest.class.getResource("/desc/" + descriptor)));
		// params holds names at even indexes and values at odd ones, so an odd count runs past the
		// array. A value set here, null included, replaces the descriptor's setting before the
		// engine is produced, so the annotator sees it when it initializes.
		for (int i = 0; i < params.length; i += 2)
			d.getAnalysisEngineMetaData().getConfigurationParameterSettings().setParameterValue((String) params[i], params[i + 1]);
		return UIMAFramework.produceAnalysisEngine(d);
	}

	/**
	 * Creates an annotation of the named type over begin to end. featureValues alternate base name
	 * and value, and setFeatureValueFromString converts each string to the feature's range, so "1"
	 * fills an integer feature and "true" a boolean.
	 */
	static AnnotationFS add(CAS cas, String type, int begin, int end, String... featureValues) {
		Type t = cas.getTypeSystem().getType(type);
		AnnotationFS a = cas.createAnnotation(t, begin, end);
		for (int i = 0; i < featureValues.length; i += 2)
			a.setFeatureValueFromString(t.getFeatureByBaseName(featureValues[i]), featureValues[i + 1]);
		// The annotators find their input through the CAS indexes, so an unindexed annotation
		// would be invisible to them.
		cas.addFsToIndexes(a);
		return a;
	}

	/** "begin-end feature" for each annotation of the type, in index order. */
	static List<String> list(CAS cas, String type, String feature) {
		Type t = cas.getTypeSystem().getType(type);
		List<String> out = new ArrayList<String>();
		// The annotation index is sorted by begin offset, so each list reads left to right through
		// the text.
		for (AnnotationFS a : cas.getAnnotationIndex(t))
			out.add(a.getBegin() + "-" + a.getEnd() + (feature == null ? "" : " " + a.getFeatureValueAsString(t.getFeatureByBaseName(feature))));
		return out;
	}

	@Test
	public void samplePipelineRunsAllAnnotatorsOnTheSampleCase() throws Exception {
		File out = tmp.newFolder("report");
		// destination sends the pipeline's report files into the temporary folder.
		AnalysisEngine ae = engine("SamplePipeline.xml", "destination", out.getPath());
		CAS cas = ae.newCAS();
		try (InputStream is = new FileInputStream("samples/pipeline/case1.xmi")) {
			XmiCasDeserializer.deserialize(is, cas);
		}
		ae.process(cas);

		// Six sentences, numbered from 1 in text order.
		assertEquals("[0-27 1, 28-47 2, 48-96 3, 97-142 4, 143-160 5, 161-177 6]", list(cas, SENTENCE, "sentenceNumber").toString());
		assertEquals("[113-127 true, 143-149 false]", list(cas, MED + "QualityProperty", "isCrossReferenced").toString());
		assertEquals("[168-176 false]", list(cas, MED + "Comorbidities", "isNegated").toString());
		assertEquals("[60-85 liver]", list(cas, "com.ibm.langware.BodySite", "location").toString());
		// The report holds the single line case1, ended by a newline.
		assertEquals("case1\n", new String(Files.readAllBytes(new File(out, "no-bodypart.txt").toPath())));
	}

	@Test
	public void mappingAnnotatorCreatesTheTargetsOfEachGroup() throws Exception {
		AnalysisEngine ae = engine("MappingAnnotator.xml");
		CAS cas = ae.newCAS();
		cas.setDocumentText("bone lesion in the liver; lung nodule");
		// Default mapping: the ObservedSite's location is copied to a BodySite over the same span.
		add(cas, MED + "ObservedSite", 0, 24, "location", "liver", "bodyPart", "bone");
		add(cas, MED + "CriticalDiseaseSite", 26, 37);
		ae.process(cas);
		// The CriticalDiseaseSite has no location, so its BodySite's location stays unset and
		// prints as null; source holds the short name of the type each target came from.
		assertEquals("[0-24 liver, 26-37 null]", list(cas, "com.ibm.langware.BodySite", "location").toString());
		assertEquals("[0-24 ObservedSite, 26-37 CriticalDiseaseSite]", list(cas, "com.ibm.langware.BodySite", "source").toString());
	}

	@Test
	public void mappingAnnotatorMatchesAFixedSourceValueOnly() throws Exception {
		// mapFrom and mapTo are parallel arrays of "(type:feature=value)" groups. Here only
		// ObservedSites whose location is exactly liver match, and each target gets source=mapped.
		AnalysisEngine ae = engine("MappingAnnotator.xml",
				"mapFrom", new String[] { "(" + MED + "ObservedSite:location=liver)" },
				"mapTo", new String[] { "(com.ibm.langware.BodySite:source=mapped)" });
		CAS cas = ae.newCAS();
		cas.setDocumentText("liver site; lung site");
		add(cas, MED + "ObservedSite", 0, 10, "location", "liver");
		// The location lung does not match, so 12-21 gets no BodySite.
		add(cas, MED + "ObservedSite", 12, 21, "location", "lung");
		ae.process(cas);
		// The matched value lands in the target's feature of the same name; the target value after it.
		assertEquals("[0-10 liver]", list(cas, "com.ibm.langware.BodySite", "location").toString());
		assertEquals("[0-10 mapped]", list(cas, "com.ibm.langware.BodySite", "source").toString());
	}

	@Test
	public void sectionAnnotatorSplitsAtATriggerAndRenumbersTheRest() throws Exception {
		AnalysisEngine ae = engine("SectionAnnotator.xml");
		CAS cas = ae.newCAS();
		// Sentence 2 (5-24) holds the trigger HISTORY starting at 9.
		cas.setDocumentText("One. Two HISTORY: three. Four. FINDINGS: five.");
		add(cas, SENTENCE, 0, 4, "sentenceNumber", "1");
		add(cas, SENTENCE, 5, 24, "sentenceNumber", "2");
		add(cas, SENTENCE, 25, 30, "sentenceNumber", "3");
		add(cas, SENTENCE, 31, 46, "sentenceNumber", "4");
		add(cas, "com.ibm.langware.SectionTriggers", 9, 17);
		// A trigger at a sentence's first character needs no split.
		add(cas, "com.ibm.langware.SectionTriggers", 31, 40);
		ae.process(cas);
		// The trigger at 9 splits 5-24 into 5-8 ("Two", without the space before the trigger) and
		// 9-24. Every later sentence moves up one number, 3 to 4 and 4 to 5, while the trigger at
		// 31 causes no split.
		assertEquals("[0-4 1, 5-8 2, 9-24 3, 25-30 4, 31-46 5]", list(cas, SENTENCE, "sentenceNumber").toString());
	}

	@Test
	public void comorbiditiesNegationToggleResetsBothFlags() throws Exception {
		AnalysisEngine ae = engine("ComorbiditiesNegationToggle.xml");
		CAS cas = ae.newCAS();
		cas.setDocumentText("No diabetes, no asthma.");
		// The first annotation starts with its negation initialized and the second without, so the
		// toggle is checked on both starting states.
		add(cas, MED + "Comorbidities", 3, 11, "isNegated", "true", "negationInitialized", "true");
		add(cas, MED + "Comorbidities", 16, 22, "isNegated", "true", "negationInitialized", "false");
		ae.process(cas);
		// Both flags end false on both annotations, whatever their starting values.
		assertEquals("[3-11 false, 16-22 false]", list(cas, MED + "Comorbidities", "isNegated").toString());
		assertEquals("[3-11 false, 16-22 false]", list(cas, MED + "Comorbidities", "negationInitialized").toString());
	}

	@Test
	public void crossReferenceMarksThePropertiesOfItsOwnSentence() throws Exception {
		AnalysisEngine ae = engine("CrossReferenceAnnotator.xml");
		CAS cas = ae.newCAS();
		cas.setDocumentText("BP is high. See above: weight. Pulse ok.");
		// These sentences carry no numbers; the annotator uses only their spans.
		add(cas, SENTENCE, 0, 11);
		add(cas, SENTENCE, 12, 30);
		add(cas, SENTENCE, 31, 40);
		add(cas, MED + "QualityProperty", 0, 2);
		add(cas, MED + "QualityProperty", 23, 29);
		add(cas, MED + "QualityProperty", 31, 36);
		// Starts at the first character of sentence 2.
		add(cas, MED + "quality.CrossReference", 12, 21);
		ae.process(cas);
		// Only 23-29, inside the reference's sentence 12-30, is marked; the properties in the
		// sentences before and after stay false.
		assertEquals("[0-2 false, 23-29 true, 31-36 false]", list(cas, MED + "QualityProperty", "isCrossReferenced").toString());
	}

	@Test
	public void crossReferenceAtTheFirstSentenceStartAndLastSentenceEnd() throws Exception {
		AnalysisEngine ae = engine("CrossReferenceAnnotator.xml");
		CAS cas = ae.newCAS();
		cas.setDocumentText("See above: BP. Pulse as noted below");
		add(cas, SENTENCE, 0, 14);
		add(cas, SENTENCE, 15, 29);
		add(cas, MED + "QualityProperty", 11, 13);
		add(cas, MED + "QualityProperty", 15, 20);
		add(cas, MED + "quality.CrossReference", 0, 9);
		// One reference ends the last sentence and another begins at its end.
		add(cas, MED + "quality.CrossReference", 21, 29);
		add(cas, MED + "quality.CrossReference", 29, 35);
		ae.process(cas);
		// The reference at 0 marks 11-13 in the first sentence, and 21-29 marks 15-20 in the last.
		// The reference 29-35 starts exactly at that sentence's end offset and is processed
		// without error.
		assertEquals("[11-13 true, 15-20 true]", list(cas, MED + "QualityProperty", "isCrossReferenced").toString());
	}

	@Test
	public void crossReferenceWithoutAFeatureNameRemovesTheProperties() throws Exception {
		// With featureName null the annotator removes the properties of the referenced sentence
		// from the index instead of flagging them.
		AnalysisEngine ae = engine("CrossReferenceAnnotator.xml", "featureName", null);
		CAS cas = ae.newCAS();
		cas.setDocumentText("BP is high. See above: weight.");
		add(cas, SENTENCE, 0, 11);
		add(cas, SENTENCE, 12, 30);
		add(cas, MED + "QualityProperty", 0, 2);
		add(cas, MED + "QualityProperty", 23, 29);
		add(cas, MED + "quality.CrossReference", 12, 21);
		ae.process(cas);
		// Spans only: 23-29 has been removed and 0-2 remains.
		assertEquals("[0-2]", list(cas, MED + "QualityProperty", null).toString());
	}

	@Test
	public void crossReferenceBeforeTheFirstSentenceIsSkipped() throws Exception {
		AnalysisEngine ae = engine("CrossReferenceAnnotator.xml");
		CAS cas = ae.newCAS();
		cas.setDocumentText("See above: BP is high. Pulse ok.");
		// The first sentence starts at 11, after the reference at 0-9.
		add(cas, SENTENCE, 11, 22);
		add(cas, SENTENCE, 23, 32);
		add(cas, MED + "QualityProperty", 0, 3);
		add(cas, MED + "QualityProperty", 11, 13);
		add(cas, MED + "quality.CrossReference", 0, 9);
		ae.process(cas);
		// A reference that no sentence covers marks nothing, so both properties keep false,
		// including 0-3, which lies outside every sentence.
		assertEquals("[0-3 false, 11-13 false]", list(cas, MED + "QualityProperty", "isCrossReferenced").toString());
	}

	@Test
	public void xmiLoaderOutsideEclipseLeavesTheCasAsItIs() throws Exception {
		// In dev mode the case folder is looked up in the Eclipse workspace; without one nothing is loaded.
		AnalysisEngine ae = engine("XmiLoaderAE.xml", "isDevMode", true);
		CAS cas = ae.newCAS();
		// The text ends with the question id and XMI location lines that imported cases carry.
		cas.setDocumentText("Question text\n\nWatson Question Id: 42\nXMI Location: /proj/XMI/coll");
		ae.process(cas);
		// Only the document annotation created with the text remains, so nothing was copied in
		// from a case.
		assertEquals(1, cas.getAnnotationIndex().size());
	}

	@Test
	public void xmiLoaderInDevModeStartsWithoutWhitelistOrBlacklist() throws Exception {
		// With Whitelist and Blacklist null, the engine must still initialize and process a text
		// that has no id lines.
		AnalysisEngine ae = engine("XmiLoaderAE.xml", "isDevMode", true, "Whitelist", null, "Blacklist", null);
		CAS cas = ae.newCAS();
		cas.setDocumentText("Question text");
		ae.process(cas);
		assertEquals(1, cas.getAnnotationIndex().size());
	}

	@Test
	public void observedSiteTestWritesItsThreeReports() throws Exception {
		File out = tmp.newFolder("report");
		AnalysisEngine ae = engine("ObservedSiteTest.xml", "destination", out.getPath());
		CAS cas = ae.newCAS();
		cas.setDocumentText("Q7 bone met in liver, then in bone; lesion seen; lesion again");
		// The QuestionId value Q7 becomes case= in the report lines.
		add(cas, "com.ibm.langware.QuestionId", 0, 2, "value", "Q7");
		// R1 has a metastasis trigger and a bodyPart different from its location, R2's location
		// equals its bodyPart, and R3 has no bodyPart and appears twice.
		add(cas, MED + "ObservedSite", 3, 20, "location", "liver", "bodyPart", "bone", "ruleId", "R1", "metastasisTrigger", "met");
		add(cas, MED + "ObservedSite", 27, 34, "location", "bone", "bodyPart", "bone", "ruleId", "R2");
		add(cas, MED + "ObservedSite", 36, 47, "location", "skin", "ruleId", "R3");
		add(cas, MED + "ObservedSite", 49, 61, "location", "skin", "ruleId", "R3");
		ae.process(cas);
		assertEquals("case=Q7 count=1 - bone met bug detected: location=liver bodyPart=bone\n"
				+ "case=Q7 count=1 detected=1 - bone met detected\n", read(out, "bone-met-cases.txt"));
		// A rule id is reported once.
		assertEquals("case=Q7 - bodyPart not found: ruleId=R3\n", read(out, "bone-met-problem-cases.txt"));
		// no-bodypart.txt is still created, but left empty.
		assertEquals("", read(out, "no-bodypart.txt"));
	}

	/**
	 * Reads the whole file as a String in the platform's default charset.
	 */
	static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()));
	}
}
