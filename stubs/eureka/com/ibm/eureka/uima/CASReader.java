// Stand-in for the Eureka categorizer's com.ibm.eureka.uima.CASReader (outside code nobody serves):
// walks the feature structures of a named CAS index and reads their features by short name.
package com.ibm.eureka.uima;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;

public class CASReader {
  private final FSIterator mIterator;
  private FeatureStructure mCurrent;

  public CASReader(CAS aCAS, String aIndexName) throws CASTypeException {
    FSIndex index = aCAS.getIndexRepository().getIndex(aIndexName);
    if (index == null) {
      throw new CASTypeException("No index " + aIndexName + " in the CAS");
    }
    mIterator = index.iterator();
  }

  /** Moves to the next feature structure of the index (the first one on the first call). */
  public boolean next() {
    if (!mIterator.isValid()) {
      mCurrent = null;
      return false;
    }
    mCurrent = mIterator.get();
    mIterator.moveToNext();
    return true;
  }

  private Feature feature(String aShortName) {
    Feature f = mCurrent.getType().getFeatureByBaseName(aShortName);
    if (f == null) {
      throw new IllegalArgumentException("No feature " + aShortName + " in " + mCurrent.getType().getName());
    }
    return f;
  }

  public int getInt(String aShortName) {
    return mCurrent.getIntValue(feature(aShortName));
  }

  public float getFloat(String aShortName) {
    return mCurrent.getFloatValue(feature(aShortName));
  }

  public String getString(String aShortName) {
    return mCurrent.getStringValue(feature(aShortName));
  }
}
