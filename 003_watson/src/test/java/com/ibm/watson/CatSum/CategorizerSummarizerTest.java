/*
 * Tests the Categorizer and the combined CategorizerSummarizer for English, on a short security
 * text and on an HTML page parsed by a stemmed English parser. The names helper drains a
 * CategoryResults cursor into name:code strings, so a category without a code shows as its name
 * followed by a colon. The tests check category order, the one-sentence summary and the title,
 * parameter handling in each engine mode, the Uncategorized fallback and the refusal of an unknown
 * language code.
 */
package com.ibm.watson.CatSum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.hrl.juru.StemmedLanguage;
import com.ibm.watson.ModelCategorizer.Categorizer;
import com.ibm.watson.ModelCategorizer.CategoryResults;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.Test;

public class CategorizerSummarizerTest {
  /**
   * The page has a title and two paragraphs; the summary expected below is the first sentence of
   * the first paragraph.
   */
  static final String HTML = "<html><head><title>Securing the office network</title></head><body>"
      + "<h1>Why a firewall matters</h1>"
      + "<p>A firewall filters the traffic that enters the office network. Without a firewall every"
      + " machine is open to attack from outside. Administrators review the firewall rules each month.</p>"
      + "<p>Weak passwords are a common way into a network. Encryption protects the data on laptops.</p>"
      + "</body></html>";
  static final String TEXT = "Network security starts with a firewall at the edge of the network. "
      + "An intrusion detection system warns the team about attacks on the network traffic. "
      + "Users should change every password twice a year.";

  /**
   * Calls next until it returns false and collects each row in order as name:code.
   */
  static List<String> names(CategoryResults res) {
    List<String> names = new ArrayList<>();
    while (res.next()) {
      names.add(res.getName() + ":" + res.getCode());
    }
    return names;
  }

  @Test
  public void categorizerGivesTheCategoriesOfTheText() throws Exception {
    CategoryResults res = new Categorizer("en").getCategories(TEXT);
    List<String> names = names(res);
    // The first category, Network security, has an empty code.
    assertEquals("Network security:", names.get(0));
    assertTrue(names.contains("Security policy:SEC-POL"));
    assertTrue(!names.toString().contains("Office life"));
  }

  @Test
  public void categorizerSummarizerGivesCategoriesAndSummary() throws Exception {
    CategorizerSummarizer catSum = new CategorizerSummarizer("en");
    Properties props = new Properties();
    // Limits the summary to one sentence, which the text-summary assertion below depends on.
    props.setProperty("NumSentencesInSummary", "1");
    catSum.setBaseSummarizerParameters(props);
    CatSumResults res = catSum.processDoc(new StemmedLanguage("STEMMED: ENGLISH").parseHTML(HTML));
    // the first model category, then the user categories; setting parameters re-initializes the engines
    assertEquals("[Network security:, Security policy:SEC-POL]", names(res.getCategories()).toString());
    assertEquals("Securing the office network", res.getSummaryInfo().getDocTitle());
    assertEquals("A firewall filters the traffic that enters the office network.",
        res.getSummaryInfo().getTextSummary().trim());
  }

  @Test
  public void parametersAreSetValidatedAndRefusedForCategorizerOnly() throws Exception {
    // With SUMMARIZER_ONLY, summarizer parameters are stored, read back unchanged and pass
    // validation.
    CategorizerSummarizer catSum = new CategorizerSummarizer("en", CategorizerSummarizer.SUMMARIZER_ONLY);
    Properties props = new Properties();
    props.setProperty("SummaryType", "2");
    catSum.setBaseSummarizerParameters(props);
    assertEquals("2", catSum.getBaseSummarizerParameters().getProperty("SummaryType"));
    assertTrue(catSum.validateBaseSummarizerParameters());

    CategorizerSummarizer catOnly = new CategorizerSummarizer("en", CategorizerSummarizer.CATEGORIZER_ONLY);
    try {
      // The same properties make a CATEGORIZER_ONLY engine throw IllegalArgumentException.
      catOnly.setBaseSummarizerParameters(props);
      fail("summarizer parameters were accepted by a categorizer-only engine");
    } catch (IllegalArgumentException expected) {
      // refused: CATEGORIZER_ONLY has no summarizer
    }
  }

  @Test
  public void unmatchedTextIsUncategorizedAndUnknownLanguageRefused() throws Exception {
    // Text that matches no category yields the single Uncategorized row with an empty code.
    CategoryResults res = new Categorizer("en").getCategories("Nothing in this line fits a category.");
    assertEquals("[Uncategorized:]", names(res).toString());
    try {
      // The unknown code fails in the constructor itself, with InvalidLanguageCodeException.
      new CategorizerSummarizer("xx", CategorizerSummarizer.SUMMARIZER_ONLY);
      fail("language xx was accepted");
    } catch (InvalidLanguageCodeException expected) {
      // no stemmer for xx
    }
  }
}
