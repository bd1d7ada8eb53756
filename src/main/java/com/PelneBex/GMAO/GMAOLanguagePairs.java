package com.PelneBex.GMAO;

import java.util.Enumeration;
import java.util.Hashtable;

// Class responsible for keeping track of +1s given to
// a given language and annotator
public class GMAOLanguagePairs {
	/**
	 * Total +1s per language, over all annotators.
	 */
	Hashtable<String, Integer> languageCounts;
	/**
	 * Per annotator, +1s per language. Every increment updates both tables, so for each language
	 * the annotators' counts add up to the global count.
	 */
	Hashtable<String, Hashtable<String, Integer>> annotatorCounts;

	// Constructor
	public GMAOLanguagePairs() {
		languageCounts		= new Hashtable<>();
		annotatorCounts	= new Hashtable<>();
	}

	// Clear all the counters...
	public void clear() {
		languageCounts.clear();
		annotatorCounts.clear();
	}

	// Increment the annotation count for this language and 
	// annotator...
	public void incrementAnnotationCount(String annotatorID, String language) {
		// Increment global count
		if (languageCounts.get(language) == null) {
			// The first +1 stores 1. Hashtable allows no null keys, so a null annotator or
			// language throws NullPointerException.
			languageCounts.put(language, 1);
		} else {
			languageCounts.put(language, languageCounts.get(language) + 1);
		}

		// Increment specific annotator count...  Including language count...
		if (annotatorCounts.get(annotatorID) == null) {
			// The first +1 from this annotator creates its language table.
			Hashtable<String, Integer> newHash = new Hashtable<>();
			newHash.put(language, 1);
			annotatorCounts.put(annotatorID, newHash);
		} else {
			Hashtable<String, Integer> annHash = annotatorCounts.get(annotatorID);
			if (annHash.get(language) == null) {
				annHash.put(language, 1);
			} else {
				annHash.put(language, annHash.get(language) + 1);
			}
		}
	}

	// What value is the count for a given language?  (global)
	public int getLanguageCount(String lang) {
		if (languageCounts.get(lang) != null) {
			return languageCounts.get(lang);
		} else {
			// An unknown language reads as 0 rather than failing.
			return 0;
		}
	}


	// What value is the count for a given annotator/language pair?
	public int getAnnotatorLanguageCount(String annID, String lang) {
		if (annotatorCounts.get(annID) == null) {
			return 0;
		}
		if (annotatorCounts.get(annID).get(lang) == null) {
			return 0;
		} else {
			return annotatorCounts.get(annID).get(lang);
		}
	}

	// Return the number of annotations by a given annotator
	// (sum of annotations over languages)
	public int getAnnotatorCount(String annID) {
		if (annotatorCounts.get(annID) == null) {
			return 0;
		}

		// Sums over languages, e.g. {en=3, fr=2} gives 5.
		int sum = 0;
		Enumeration elements = annotatorCounts.get(annID).elements();
		while (elements.hasMoreElements()) {
			sum = sum + ((Integer) elements.nextElement()).intValue();
		}
		return sum;
	}

	// Returns the number of distinct annotators
	// (the number of elements in the annotatorCount hash table)
	public int getNumAnnotators() {
		return annotatorCounts.size();
	}

	// Returns the number of distinct languages
	// (the number of elements in the languageCount hashtable)
	public int getNumLanguages() {
		return languageCounts.size();
	}

	// Returns the number of (annotator, language) distinct pairings
	// (the sum of the number of languages tied to each annotator)
	public int getNumAnnotatorLanguagePairs() {
		// Counts pairs, not +1s: an annotator with {en=3, fr=2} adds 2.
		int sum = 0;
		Enumeration ans = annotatorCounts.elements();
		while (ans.hasMoreElements()) {
			sum = sum + ((Hashtable) ans.nextElement()).size();
		}
		return sum;
	}

	// Return languageCount debug info
	String getLanguageInfo() {
		return "Languages: " + languageCounts;
	}

	// Return annotatorCounts info
	String getAnnotatorInfo() {
		return "Annotators: " + annotatorCounts;
	}

	// Return an array of all the languages...
	String[] getLanguages() {
		int numLangs = getNumLanguages();
		// Order follows Hashtable enumeration, neither insertion order nor sorted.
		String[] langs = new String[numLangs];
		Enumeration langsEnum = languageCounts.keys();
		int i = 0;
		while (langsEnum.hasMoreElements()) {
			langs[i++] = (String) langsEnum.nextElement();
		}
		return langs;
	}

	// Return an array of all the annotators...
	String[] getAnnotators() {
		int numAnns = getNumAnnotators();
		String ans[] = new String[numAnns];
		Enumeration ansEnum = annotatorCounts.keys();
		int i = 0;
		while (ansEnum.hasMoreElements()) {
			ans[i++] = (String) ansEnum.nextElement();
		}
		return ans;
	}


	// Outputs an array of (annotator, language) pairs
	public String[]	getAnnotatorLanguagePairs() {
		int total = getNumAnnotatorLanguagePairs();
		// Sized by the pair count, so each pair fills exactly one slot, e.g. "id (en) 3".
		String[] ans = new String[total];
		Enumeration anKeys = annotatorCounts.keys();
		int i = 0;
		while (anKeys.hasMoreElements()) {
			String currentAnn = (String) anKeys.nextElement();
			Enumeration langs = annotatorCounts.get(currentAnn).keys();
			while (langs.hasMoreElements()) {
				String currLang = (String) langs.nextElement();
				ans[i++] = currentAnn + " (" + currLang + ") " + getAnnotatorLanguageCount(currentAnn, currLang);
			}
		}
		return ans;
	}

	// Some debugging info..
	void debugInfo() {
		System.out.println("Annotators: " + annotatorCounts);
		System.out.println("Languages: " + languageCounts);
	}
}
