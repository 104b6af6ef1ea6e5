// Stand-in for the old IBM UIMA engine handle com.ibm.uima.analysis_engine.TextAnalysisEngine:
// keeps one CAS per Apache UIMA engine and gives the old calls getTCAS(), process() and reset()
// over Apache's newCAS(), process(CAS) and CAS.reset().
package com.ibm.uima.analysis_engine;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.resource.ResourceInitializationException;

public class TextAnalysisEngine {
  private final org.apache.uima.analysis_engine.TextAnalysisEngine mEngine;
  private CAS mCAS;

  public TextAnalysisEngine(org.apache.uima.analysis_engine.TextAnalysisEngine aEngine) {
    mEngine = aEngine;
  }

  public org.apache.uima.analysis_engine.TextAnalysisEngine getEngine() {
    return mEngine;
  }

  public synchronized CAS getTCAS() {
    if (mCAS == null) {
      try {
        mCAS = mEngine.newCAS();
      } catch (ResourceInitializationException e) {
        throw new IllegalStateException(e);
      }
    }
    return mCAS;
  }

  public void process() throws AnalysisEngineProcessException {
    mEngine.process(getTCAS());
  }

  public void reset() {
    getTCAS().reset();
  }
}
