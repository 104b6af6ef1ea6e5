/*
 * Maps two-letter language codes to a stemmer label, a Locale, a default summary type and a set of
 * allowed summary types, all built once by the constructor into a Hashtable. Each getter first
 * checks whether the code is present. getStemmerName answers an unknown code with the reserved key
 * string itself. The other three getters fall back to the entry stored under that reserved key, so
 * an unknown code gets the en_US locale, default type 0 and allowed types {0}. A null code throws
 * NullPointerException, since Hashtable rejects null keys.
 */
package com.ibm.watson.sumit.summary;

import java.util.Hashtable;
import java.util.Locale;

public class LanguageLookup {

	/**
	 * Raw table from language code String to LanguageInfo, so each getter must cast what it reads
	 * back.
	 */
	private Hashtable langLookup = new Hashtable();
	/**
	 * Serves both as the key of the fallback entry and as the value getStemmerName returns for
	 * codes it does not know.
	 */
	public static final String mUnsupportedLanguageLookupCode = ":NoStemmerAvailable:";

	public LanguageLookup() {
	String languageCode;

	// Stemmed languages allow types 0, 1 and 2 and default to 1. The fallback allows only 0 and
	// defaults to 0. Each array is stored by reference, so every stemmed entry holds this same
	// array.
	int [] stemmerSummaryTypes = {0,1,2};
	int [] nonStemmerSummaryTypes = {0};

	LanguageInfo aLanguageInfo = new LanguageInfo("STEMMED: ENGLISH", new Locale("en", "US"), 1, stemmerSummaryTypes);
	languageCode = "en";
	langLookup.put(languageCode, aLanguageInfo);
	aLanguageInfo = new LanguageInfo("Danish", new Locale("da", "DK"), 1, stemmerSummaryTypes);
	languageCode = "da";
	langLookup.put(languageCode, aLanguageInfo);
	aLanguageInfo = new LanguageInfo("Dutch", new Locale("nl", "NL"), 1, stemmerSummaryTypes);
	languageCode = "nl";
	langLookup.put(languageCode, aLanguageInfo);
	aLanguageInfo = new LanguageInfo("French", new Locale("fr", "FR"), 1, stemmerSummaryTypes);
	languageCode = "fr";
	langLookup.put(languageCode, aLanguageInfo);
	aLanguageInfo = new LanguageInfo("German", new Locale("de", "DE"), 1, stemmerSummaryTypes);
	languageCode = "de";
	langLookup.put(languageCode, aLanguageInfo);
	aLanguageInfo = new LanguageInfo("Italian", new Locale("it", "IT"), 1, stemmerSummaryTypes);
	languageCode = "it";
	langLookup.put(languageCode, aLanguageInfo);
	aLanguageInfo = new LanguageInfo("Norwegian", new Locale("no", "NO"), 1, stemmerSummaryTypes);
	languageCode = "no";
	langLookup.put(languageCode, aLanguageInfo);
	aLanguageInfo = new LanguageInfo("Portuguese", new Locale("pt", "PT"), 1, stemmerSummaryTypes);
	languageCode = "pt";
	langLookup.put(languageCode, aLanguageInfo);
	aLanguageInfo = new LanguageInfo("Russian", new Locale("ru", "RU"), 1, stemmerSummaryTypes);
	languageCode = "ru";
	langLookup.put(languageCode, aLanguageInfo);
	aLanguageInfo = new LanguageInfo("Spanish", new Locale("es", "ES"), 1, stemmerSummaryTypes);
	languageCode = "es";
	langLookup.put(languageCode, aLanguageInfo);
	aLanguageInfo = new LanguageInfo("Swedish", new Locale("sv", "SE"), 1, stemmerSummaryTypes);
	languageCode = "sv";
	langLookup.put(languageCode, aLanguageInfo);
	// The getLocale, getDefaultSummaryType and getAllowedSummaryTypes methods dereference this
	// entry for unknown codes, so without it they would throw NullPointerException instead of
	// falling back.
	aLanguageInfo = new LanguageInfo("", new Locale("en", "US"), 0, nonStemmerSummaryTypes);
	languageCode = mUnsupportedLanguageLookupCode;
	langLookup.put(languageCode, aLanguageInfo);

	}

	/**
	 * Unlike the other getters, this does not read the fallback entry. For "ja" it returns
	 * ":NoStemmerAvailable:", while passing ":NoStemmerAvailable:" itself returns the fallback's
	 * empty name.
	 */
	public String getStemmerName(String aLanguageCode) {
		if (langLookup.containsKey(aLanguageCode)) {
			LanguageInfo thisLanguageInfo = (LanguageInfo) langLookup.get(aLanguageCode);
			return thisLanguageInfo.getStemmer();
		}
		else return mUnsupportedLanguageLookupCode;
	}

	/**
	 * For example "ja" is not a key, so the fallback entry yields Locale en_US.
	 */
	public Locale getLocale(String aLanguageCode) {
		LanguageInfo thisLanguageInfo;
		if (langLookup.containsKey(aLanguageCode))
			thisLanguageInfo = (LanguageInfo) langLookup.get(aLanguageCode);
		else
			thisLanguageInfo = (LanguageInfo) langLookup.get(mUnsupportedLanguageLookupCode);

		return thisLanguageInfo.getLocale();
	}

	public int getDefaultSummaryType(String aLanguageCode) {
		LanguageInfo thisLanguageInfo;
		if (langLookup.containsKey(aLanguageCode))
			thisLanguageInfo = (LanguageInfo) langLookup.get(aLanguageCode);
		else
			thisLanguageInfo = (LanguageInfo) langLookup.get(mUnsupportedLanguageLookupCode);

		return thisLanguageInfo.getDefaultSummaryType();
	}

	/**
	 * Returns the stored array itself, so a change made by a caller shows up for every language
	 * built from the same array.
	 */
	public int[] getAllowedSummaryTypes(String aLanguageCode) {
		LanguageInfo thisLanguageInfo;
		if (langLookup.containsKey(aLanguageCode))
			thisLanguageInfo = (LanguageInfo) langLookup.get(aLanguageCode);
		else
			thisLanguageInfo = (LanguageInfo) langLookup.get(mUnsupportedLanguageLookupCode);

		return thisLanguageInfo.getAllowedSummaryTypes();
	}



	/*   Inner Class Section:   */

	private class LanguageInfo {
		private String stemmer;
		private Locale localeUsed;
		private int defaultSummaryType;
		private int[] allowedSummaryTypes;

		public LanguageInfo(String aStemmer, Locale aLocale, int aDefaultSummaryType, int[] theAllowedSummaryTypes) {
			stemmer = aStemmer;
			localeUsed = aLocale;
			defaultSummaryType = aDefaultSummaryType;

		allowedSummaryTypes = new int[theAllowedSummaryTypes.length];
		// The field ends up referring to the caller's array, replacing the one allocated just
		// above.
		allowedSummaryTypes = theAllowedSummaryTypes;

		}

		public String getStemmer() {
			return stemmer;
		}

		public Locale getLocale() {
			return localeUsed;
		}

		public int getDefaultSummaryType() {
			return defaultSummaryType;
		}

		public int[] getAllowedSummaryTypes() {
			return allowedSummaryTypes;
		}


	}

}
