// Stand-in for the old IBM UIMA pool com.ibm.uima.reference_impl.util.TextAnalysisEnginePool:
// Apache UIMA's pool (org.apache.uima.internal.util.TextAnalysisEnginePool) with the old calls
// getConfigParameterValue/setConfigParameterValue added, handing out old-style engine handles.
package com.ibm.uima.reference_impl.util;

import com.ibm.uima.analysis_engine.TextAnalysisEngine;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import org.apache.uima.resource.ResourceConfigurationException;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.ResourceSpecifier;

public class TextAnalysisEnginePool {
  private final org.apache.uima.internal.util.TextAnalysisEnginePool mPool;
  private final Map<org.apache.uima.analysis_engine.TextAnalysisEngine, TextAnalysisEngine> mHandles =
      new IdentityHashMap<>();

  public TextAnalysisEnginePool(String aName, int aNumInstances, ResourceSpecifier aSpecifier)
      throws ResourceInitializationException {
    mPool = new org.apache.uima.internal.util.TextAnalysisEnginePool(aName, aNumInstances, aSpecifier);
  }

  /** Takes an engine, waiting up to aTimeout ms (0 = no limit); null when none came free. */
  public TextAnalysisEngine getTAE(long aTimeout) {
    org.apache.uima.analysis_engine.TextAnalysisEngine engine = mPool.getTAE(aTimeout);
    if (engine == null) {
      return null;
    }
    synchronized (mHandles) {
      return mHandles.computeIfAbsent(engine, TextAnalysisEngine::new);
    }
  }

  public void releaseTAE(TextAnalysisEngine aEngine) {
    mPool.releaseTAE(aEngine.getEngine());
  }

  public void reconfigure() throws ResourceConfigurationException {
    mPool.reconfigure();
  }

  public Object getConfigParameterValue(String aName) {
    org.apache.uima.analysis_engine.TextAnalysisEngine engine = mPool.getTAE(0);
    try {
      return engine.getConfigParameterValue(aName);
    } finally {
      mPool.releaseTAE(engine);
    }
  }

  /** Sets the value on every engine of the pool; reconfigure() makes the engines use it. */
  public void setConfigParameterValue(String aName, Object aValue) {
    List<org.apache.uima.analysis_engine.TextAnalysisEngine> engines = new ArrayList<>();
    for (int i = 0; i < mPool.getSize(); i++) {
      engines.add(mPool.getTAE(0));
    }
    for (org.apache.uima.analysis_engine.TextAnalysisEngine engine : engines) {
      engine.setConfigParameterValue(aName, aValue);
      mPool.releaseTAE(engine);
    }
  }
}
