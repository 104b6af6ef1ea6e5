package com.ibm.watson.CatSum;

import com.ibm.uima.cas.text.TCAS;
import com.ibm.watson.ModelCategorizer.CategoryResults;
import com.ibm.watson.sumit.summary.BaseSummarizerResults;

/**
 * Categorization and summary results read from one TCAS.
 */
public interface CatSumResults
{
    public TCAS                     getTCAS();
    public BaseSummarizerResults    getSummaryInfo();
    public CategoryResults          getCategories();
}
