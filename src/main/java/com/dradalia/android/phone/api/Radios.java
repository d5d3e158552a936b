/*
 * Holds the recommended radios and lists their names in the same order.
 */
package com.dradalia.android.phone.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Radio Lists which contain: Radios The recommended radios
 */
public class Radios implements Serializable {

	private static final long serialVersionUID = -8293752416708186060L;

	public ArrayList<RadioBrief> recommendationRadios = null;

	public ArrayList<String> getRecommendRadioNamelist() {
		ArrayList<String> radiosNameList = null;
		// Returns null rather than an empty list when there are no radios, so callers must check
		// for null.
		if (recommendationRadios == null || recommendationRadios.size() == 0)
			return radiosNameList;
		radiosNameList = new ArrayList<String>();
		int radioCount = recommendationRadios.size();
		for (int i = 0; i < radioCount; i++) {
			radiosNameList.add(recommendationRadios.get(i).name);
		}
		return radiosNameList;
	}

}
