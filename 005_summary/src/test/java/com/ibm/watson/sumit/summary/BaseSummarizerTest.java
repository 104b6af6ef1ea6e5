package com.ibm.watson.sumit.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.hrl.juru.StemmedLanguage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.util.XMLInputSource;
import org.junit.Test;

public class BaseSummarizerTest {
  static final String HTML = "<html><head><title>Securing the office network</title></head><body>"
      + "<h1>Why a firewall matters</h1>"
      + "<p>A firewall filters the traffic that enters the office network. Without a firewall every"
      + " machine is open to attack from outside. Administrators review the firewall rules each month.</p>"
      + "<h2>Passwords and encryption</h2>"
      + "<p>Weak passwords are the most common way into a network. Encryption protects the data on"
      + " laptops that leave the building. Is your password longer than twelve characters?</p>"
      + "<p>The cafeteria serves lunch at noon. Staff meetings take place on Tuesday.</p>"
      + "</body></html>";
  static final String TEXT = "Network security starts with a good firewall at the edge of the network. "
      + "The firewall decides which connections may pass. "
      + "Encryption keeps stored data private even when a laptop is stolen. "
      + "Users should change every password twice a year. "
      + "An intrusion detection system warns the team about attacks. "
      + "The weather was pleasant during the whole week.";

  static BaseSummarizer summarizer(String... params) throws Throwable {
    BaseSummarizer sum = new BaseSummarizer("en");
    Properties props = new Properties();
    for (int i = 0; i < params.length; i += 2) {
      props.setProperty(params[i], params[i + 1]);
    }
    sum.setBaseSummarizerParameters(props);
    return sum;
  }

  @Test
  public void firstNCharactersSummaryIsTheStartOfTheText() throws Throwable {
    BaseSummarizerResults res = summarizer("SummaryType", "0", "NumCharsInFirstNCharsSummary", "40")
        .getSummary(TEXT, DocumentStructure.DOC_TYPE_PLAIN_TEXT);
    assertEquals(TEXT.substring(0, 40), res.getTextSummary());
  }

  @Test
  public void mostSalientSentencesComeFromTheDocument() throws Throwable {
    BaseSummarizerResults res = summarizer("SummaryType", "1", "NumSentencesInSummary", "2")
        .getSummary(HTML, DocumentStructure.DOC_TYPE_HTML);
    assertEquals("Securing the office network", res.getDocTitle());
    assertTrue(res.getTextSummary().contains("firewall"));
    assertFalse(res.getTextSummary().contains("cafeteria"));
  }

  @Test
  public void domainKeywordSummaryFindsGlossaryTerms() throws Throwable {
    BaseSummarizerResults res = summarizer("SummaryType", "2")
        .getSummary(TEXT, DocumentStructure.DOC_TYPE_PLAIN_TEXT);
    assertTrue(Arrays.asList(res.getKeywordList()).contains("firewall"));
  }

  @Test
  public void aChangedGlossaryIsLoaded() throws Throwable {
    BaseSummarizer sum = summarizer("SummaryType", "2");
    assertTrue(Arrays.asList(sum.getSummary(TEXT, DocumentStructure.DOC_TYPE_PLAIN_TEXT).getKeywordList()).contains("firewall"));
    File glossary = File.createTempFile("glossary", ".xml");
    glossary.deleteOnExit();
    Files.write(glossary.toPath(), "<GLOSSARY><ENTRY><TERM freq=\"5\" confidence=\"0.9\">weather</TERM></ENTRY></GLOSSARY>".getBytes());
    Properties props = new Properties();
    // Glossary is read relative to sumIt/resources/en
    props.setProperty("Glossary", Paths.get(getClass().getResource("/sumIt/resources/en").toURI())
        .relativize(glossary.toPath().toAbsolutePath()).toString());
    sum.setBaseSummarizerParameters(props);
    List<String> keywords = Arrays.asList(sum.getSummary(TEXT, DocumentStructure.DOC_TYPE_PLAIN_TEXT).getKeywordList());
    assertTrue(keywords.toString(), keywords.contains("weather"));
    assertFalse(keywords.toString(), keywords.contains("firewall"));
  }

  @Test
  public void summaryOfAParsedContext() throws Throwable {
    BaseSummarizerResults res = summarizer("NumSentencesInSummary", "1")
        .getSummary(new StemmedLanguage("STEMMED: ENGLISH").parseHTML(HTML));
    assertEquals("Securing the office network", res.getDocTitle());
    assertTrue(res.getTextSummary().length() > 0);
  }

  @Test
  public void parametersAreSetValidatedAndRejected() throws Throwable {
    BaseSummarizer sum = summarizer("NumSentencesInSummary", "5", "WeightH2", "0.5");
    assertEquals("5", sum.getBaseSummarizerParameters().getProperty("NumSentencesInSummary"));
    assertEquals("0.5", sum.getBaseSummarizerParameters().getProperty("WeightH2"));
    assertTrue(sum.validateBaseSummarizerParameters());
    Properties bad = new Properties();
    bad.setProperty("WeightH1", "1.5");
    try {
      sum.setBaseSummarizerParameters(bad);
      fail("WeightH1 above 1.0 was accepted");
    } catch (IllegalArgumentException expected) {
      // the code refuses weights outside 0.0 .. 1.0
    }
  }

  @Test
  public void searchMLDocumentIsSummarizedWithItsTitle() throws Throwable {
    String xml = "<document><title>Firewall basics</title><body><p>" + TEXT + "</p></body></document>";
    BaseSummarizerResults res = summarizer("NumSentencesInSummary", "1")
        .getSummary(xml, DocumentStructure.DOC_TYPE_OTHER);
    assertEquals("Firewall basics", res.getDocTitle());
    assertTrue(Arrays.asList(TEXT.split("(?<=\\.) ")).contains(res.getTextSummary().trim()));
  }

  @Test
  public void unsupportedLanguageIsRefused() throws Throwable {
    try {
      new BaseSummarizer("xx");
      fail("language xx was accepted");
    } catch (InvalidLanguageCodeException expected) {
      // no stemmer for xx (a Throwable, so the constructor's catch of Exception lets it through)
    }
  }

  @Test(timeout = 30000)
  public void aRefusedDocumentTypeLeavesTheSummarizerWorking() throws Throwable {
    BaseSummarizer sum = summarizer("SummaryType", "0", "NumCharsInFirstNCharsSummary", "40");
    try {
      sum.getSummary(TEXT, 7);
      fail("document type 7 was accepted");
    } catch (BaseSummarizerException expected) {
      // only DOC_TYPE_HTML, DOC_TYPE_PLAIN_TEXT and DOC_TYPE_OTHER are parsed
    }
    assertEquals(TEXT.substring(0, 40),
        sum.getSummary(TEXT, DocumentStructure.DOC_TYPE_PLAIN_TEXT).getTextSummary());
  }

  @Test
  public void theAggregateAnnotatesATypedCASItself() throws Throwable {
    AnalysisEngine ae = UIMAFramework.produceAnalysisEngine(UIMAFramework.getXMLParser()
        .parseResourceSpecifier(new XMLInputSource(
            getClass().getResource("/uima/taeDescriptors/AggregateSummarizerTAE.xml"))));
    CAS cas = ae.newCAS();
    cas.setDocumentText(TEXT);
    FeatureStructure docType = cas.createFS(cas.getTypeSystem().getType("TypeOfDocument"));
    docType.setIntValue(cas.getTypeSystem().getFeatureByFullName("TypeOfDocument:DocType"),
        DocumentStructure.DOC_TYPE_PLAIN_TEXT);
    cas.getIndexRepository().addFS(docType);
    ae.process(cas);
    FeatureStructure summary = cas.getIndexRepository().getIndex("DocSummaryIndex").iterator().get();
    assertTrue(summary.getStringValue(cas.getTypeSystem()
        .getFeatureByFullName("DocumentSummary:DocSummaryString")).contains("firewall"));
  }
}
