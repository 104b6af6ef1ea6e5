package com.ibm.watson.common;

import com.ibm.watson.sumit.summary.LanguageLookup;

/** Maps a language code to the name of its stemmer, as LanguageLookup does. */
public class StemmerByLanguage {
  private StemmerByLanguage() {
  }

  /** The stemmer name for aLanguageCode, or ":NoStemmerAvailable:" for an unsupported code. */
  public static String getCode(String aLanguageCode) {
    return new LanguageLookup().getStemmerName(aLanguageCode);
  }
}
