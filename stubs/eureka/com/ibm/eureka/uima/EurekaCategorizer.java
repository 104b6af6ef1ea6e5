// Stand-in for the Eureka categorizer annotator (outside engine nobody serves; the old descriptor
// named it only). It scores the document against the category list in <EurekaModelPath>/categories.txt
// (a directory, or else a classpath folder): one category a line, "id|name|code|keyword keyword ...".
// A category's score is the share of the document's words that begin with one of its keywords.
// Categories without a code are written as EurekaCategory (EurekaIndex), those with a code as
// UserCategory (UserIndex), each with EurekaId/EurekaName or UserId/UserName/UserCode, and Score.
package com.ibm.eureka.uima;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.CasAnnotator_ImplBase;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.resource.ResourceInitializationException;

public class EurekaCategorizer extends CasAnnotator_ImplBase {
  private static final Pattern WORD = Pattern.compile("\\p{L}[\\p{L}\\p{N}]*");
  private final List<String[]> mCategories = new ArrayList<>();

  public void initialize(UimaContext aContext) throws ResourceInitializationException {
    super.initialize(aContext);
    mCategories.clear(); // reconfigure() initializes again
    String modelPath = (String) aContext.getConfigParameterValue("EurekaModelPath");
    File file = new File(modelPath, "categories.txt");
    try (InputStream in = file.isFile() ? new FileInputStream(file)
        : getClass().getResourceAsStream("/" + modelPath + "/categories.txt")) {
      if (in == null) {
        throw new ResourceInitializationException(new IOException("No categories.txt in " + modelPath));
      }
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        if (!line.trim().isEmpty() && !line.startsWith("#")) {
          mCategories.add(line.split("\\|", 4));
        }
      }
    } catch (IOException e) {
      throw new ResourceInitializationException(e);
    }
  }

  public void process(CAS aCAS) throws AnalysisEngineProcessException {
    List<String> words = new ArrayList<>();
    Matcher m = WORD.matcher(aCAS.getDocumentText());
    while (m.find()) {
      words.add(m.group().toLowerCase(Locale.ROOT));
    }
    for (String[] cat : mCategories) {
      String[] keywords = cat[3].trim().toLowerCase(Locale.ROOT).split("\\s+");
      int hits = 0;
      for (String w : words) {
        for (String k : keywords) {
          if (w.startsWith(k)) {
            hits++;
            break;
          }
        }
      }
      if (hits == 0) {
        continue;
      }
      boolean user = !cat[2].trim().isEmpty();
      Type type = aCAS.getTypeSystem().getType(user ? "UserCategory" : "EurekaCategory");
      FeatureStructure fs = aCAS.createFS(type);
      fs.setIntValue(type.getFeatureByBaseName(user ? "UserId" : "EurekaId"), Integer.parseInt(cat[0].trim()));
      fs.setStringValue(type.getFeatureByBaseName(user ? "UserName" : "EurekaName"), cat[1].trim());
      if (user) {
        fs.setStringValue(type.getFeatureByBaseName("UserCode"), cat[2].trim());
      }
      fs.setFloatValue(type.getFeatureByBaseName("Score"), (float) hits / words.size());
      aCAS.getIndexRepository().addFS(fs);
    }
  }
}
