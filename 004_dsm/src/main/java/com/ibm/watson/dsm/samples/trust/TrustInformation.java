/*
 * Keeps per-node trust scores and affiliations in two separate maps keyed by node name. Each
 * setter overwrites any earlier value for the same node. nodes() lists only the nodes that have a
 * trust score, not those with just an affiliation.
 */
package com.ibm.watson.dsm.samples.trust;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TrustInformation implements Serializable {
	
	private static final long serialVersionUID = 5485652632555039590L;
	Map<String,Double> trustScores = new HashMap<String,Double>();
	Map<String,String> affiliationMap = new HashMap<String,String>();

	public TrustInformation() {
		
	}
	
	public void setTrust(String nodeName, double trustScore) {
		trustScores.put(nodeName, trustScore);
	}
	
	public void setAffiliation(String nodeName, String affiliation) {
		affiliationMap.put(nodeName, affiliation);
	}
	
	/**
	 * A node with no trust score returns -1, so callers cannot tell an absent node from one
	 * explicitly set to -1.
	 */
	public double getTrust(String nodeName) {
		Double v = trustScores.get(nodeName);
		if (v == null)
			return -1;
		return v.doubleValue();
	}

	public Set<String> nodes() {
		return trustScores.keySet();
	}
	
	public String getAffiliation(String nodeName) {
		String v = affiliationMap.get(nodeName);
		return v;
	}
}
