package com.ibm.watson.langware.featurenormalizers;

import com.ibm.talent.jfst.norm.AbstractStringNormalizer;
import com.ibm.talent.jfst.norm.JFSTNormalizerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class LungDrugNormalizer extends AbstractStringNormalizer 
{

	// the known treatments and their drugs, rebuilt whenever the combination list changes
	private static String cached = null;
	private static List<Treatment> treatments = null;
	private static List<String> drugFilter = null;
	
    /**
     * value[0] is a comma-separated list of known combinations with drugs joined by "/"; the rest
     * are candidate drug names.
     */
    @Override
	public String normalize(String language, String[] value)	throws JFSTNormalizerException {
		
		
		// Rebuilds the static lookup only when the list changes; these statics are shared across
		// instances without synchronisation.
		if (!value[0].equals(cached)) {
			cached = value[0];
			String []combinations = value[0].split(",");
			treatments = treatments(combinations);
			drugFilter = filterDrugs();
		}
		String treatment = "";
		for (int i=1;i<value.length;++i) {
			String drug = value[i];
			if (drugFilter.contains(drug.toLowerCase())) {
				// Builds a "/"-joined string from matching drugs in input order; Treatment then
				// lowercases and sorts them, so the order does not matter.
				treatment = (treatment.length()==0?drug:treatment+"/"+drug);
			}
		}
        return getValue(new Treatment(treatment));

	}
	
   // tries every drug subset from the last generated one backwards and keeps the matching known treatment with the most drugs
   private String getValue(Treatment treatment) {
	    Permutations<String> combos = new Permutations <String> (new ArrayList<String>(treatment.getDrugs()));                    
	    // The last subset is the full set; with no matching drugs, Treatment("") yields a single
	    // empty-string drug, so a list always exists.
	    int offset = combos.getPermutations().size()-1;
	    
    	String key = combos.getPermutations().get(offset).toString();
    	Treatment best = null;
    	while (key != null) {
    		for (Treatment t : treatments) {
    			// Compared through the sorted TreeSet string form, so "B/A" and "a/b" match the
    			// same known treatment.
    			if (t.getDrugs().toString().equals(key)) {
    				if (best == null || t.getDrugs().size() > best.getDrugs().size()) best = t;
    				break;
    			}
    		} 
		    // Walking backwards goes to lower bit patterns, not strictly to smaller subsets; null
		    // ends the search and the method returns null if nothing matched.
		    key = ((offset>0)?combos.getPermutations().get(--offset).toString():null);
	   }
	   return(best==null?null:best.toString());
	}

   private List<String> filterDrugs() {
	   List<String> applicable = new ArrayList<String>();
	   for (Treatment treatment : treatments) {
		   Set<String> drugs = treatment.getDrugs();
		   for (String drug : drugs) {
			   if (!applicable.contains(drug.toLowerCase())) applicable.add(drug.toLowerCase());
		   }
	   }
	   return(applicable);
   }
      
   public List<Treatment> treatments(String[] combinations) {
	   List<Treatment> treatments = new ArrayList<Treatment>();
	   for (String combination : combinations) {
		   treatments.add(new Treatment(combination));
	   }
	   return(treatments);
   }
   
   public class Treatment {
		private String drugs;
		
	   	public Treatment(String combination) {
	   		drugs = combination;
	   	}
	   	
		public Set<String> getDrugs() {
			String []drugs = this.drugs.toLowerCase().split("/");
			return(new TreeSet<String>(Arrays.asList(drugs)));
		}
		
		public String toString() { 
			return(drugs);
		}
	}
}
