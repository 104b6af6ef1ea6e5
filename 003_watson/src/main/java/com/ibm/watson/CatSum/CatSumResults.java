/*
 * Exposes the source CAS together with its summary and a cursor over its categories.
 */
package com.ibm.watson.CatSum;

import org.apache.uima.cas.CAS;
import com.ibm.watson.ModelCategorizer.CategoryResults;
import com.ibm.watson.sumit.summary.BaseSummarizerResults;

public interface CatSumResults
{
    public CAS                     getTCAS();
    public BaseSummarizerResults    getSummaryInfo();
    public CategoryResults          getCategories();
}
