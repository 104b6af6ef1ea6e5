// Stand-in for the old IBM UIMA base class com.ibm.uima.analysis_engine.annotator.TextAnnotator_ImplBase,
// which Apache UIMA does not serve. It runs the old-style annotators under Apache UIMA's
// Annotator_ImplBase/TextAnnotator: initialize(CAS, AnnotatorContext), a no-arg typeSystemInit()
// run once a CAS is at hand, process(ResultSpecification) and getTCAS() for the current CAS.
package com.ibm.uima.analysis_engine.annotator;

import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.analysis_engine.annotator.AnnotatorConfigurationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorContext;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import org.apache.uima.analysis_engine.annotator.Annotator_ImplBase;
import org.apache.uima.analysis_engine.annotator.TextAnnotator;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.TypeSystem;

public abstract class TextAnnotator_ImplBase extends Annotator_ImplBase implements TextAnnotator {
  private CAS mCAS;
  private boolean mTypeSystemPending = true;

  public void initialize(AnnotatorContext aContext)
      throws AnnotatorInitializationException, AnnotatorConfigurationException {
    initialize(null, aContext);
  }

  public void initialize(CAS aCAS, AnnotatorContext aContext)
      throws AnnotatorInitializationException, AnnotatorConfigurationException {
    super.initialize(aContext);
  }

  public void typeSystemInit(TypeSystem aTypeSystem) {
    mTypeSystemPending = true;
  }

  public void typeSystemInit() throws AnnotatorInitializationException, AnnotatorConfigurationException {
  }

  /** Apache UIMA calls this after parameters changed; the old API passed the changed names. */
  public void reconfigure() throws AnnotatorConfigurationException, AnnotatorInitializationException {
    if (mCAS == null) {
      destroy();
      initialize(null, getContext());
      mTypeSystemPending = true;
    } else {
      reconfigure(null);
    }
  }

  public void reconfigure(String[] aChangedParams)
      throws AnnotatorConfigurationException, AnnotatorInitializationException {
    destroy();
    initialize(mCAS, getContext());
    typeSystemInit();
  }

  public void process(CAS aCAS, ResultSpecification aResultSpec) throws AnnotatorProcessException {
    mCAS = aCAS;
    try {
      if (mTypeSystemPending) {
        mTypeSystemPending = false;
        typeSystemInit();
      }
    } catch (Exception e) {
      throw new AnnotatorProcessException(e);
    }
    process(aResultSpec);
  }

  public abstract void process(ResultSpecification aResultSpec) throws AnnotatorProcessException;

  /** The CAS being processed (the old API's TCAS). */
  public CAS getTCAS() {
    return mCAS;
  }
}
