/*
 * Gathers category entries and summary information from a UIMA CAS when constructed. The
 * constructor fills a Vector of CatEntry records with at most one EurekaIndex entry and then every
 * UserIndex entry. If both yield nothing, it falls back to a single static "Uncategorized"
 * placeholder. Each getCategories call returns a fresh cursor over that Vector, and getSummaryInfo
 * may return null.
 */
package com.ibm.watson.CatSum;

import com.ibm.eureka.uima.CASReader;
import com.ibm.eureka.uima.CASTypeException;
import org.apache.uima.cas.CASException;
import org.apache.uima.cas.CAS;
import com.ibm.watson.ModelCategorizer.CategoryResults;
import com.ibm.watson.sumit.summary.BaseSummarizerResults;

import java.util.Iterator;
import java.util.Vector;

// Collects the categorization results ("EurekaIndex", "UserIndex") and the
// summary information from a CAS produced by the UIMA pipeline.
public class CASResults implements CatSumResults
{

    /**
     * Cursor over mCatResults; call next() before any getter, because current starts out null.
     */
    class CatResultsIterator implements CategoryResults
    {
        Iterator iterator;
        CatEntry current;
        
        CatResultsIterator()
        {
            iterator = mCatResults.iterator();
        }

        /**
         * Once exhausted this returns false and points current at mNoScore, so getters then give
         * id 0, score 0, "Uncategorized" and an empty code.
         */
        public boolean next()
        {
            boolean isMore = iterator.hasNext();
            if (isMore)
                current = (CatEntry) iterator.next();
            else
                current = mNoScore;
            return isMore;
        }

        public int size()
        {
            int size = mCatResults.size();
            // Reports at least 1, matching the placeholder the constructor adds when no category
            // was found.
            if (size == 0) 
                size = 1;
            return size;
        }

        public int getId() { return current.id; }
        public float getScore() { return current.score; }
        public String getName() { return current.name; }
        public String getCode() { return current.code; }
    }
    class CatEntry {
        int id = 0;
        float score = 0;
        String name = "Uncategorized";
        String code = "";
    }
    
    /**
     * Shared by all instances and created by the first constructor; it both fills an empty result
     * list and marks the end of iteration.
     */
    static CatEntry mNoScore = null;
    private CAS mTcas;
    Vector mCatResults = new Vector();
    private BaseSummarizerResults mSummarizerResults;
    
    protected CASResults(CAS aTcas) throws CASException
    {
        mTcas = aTcas;
        if (mNoScore == null)
            mNoScore = new CatEntry();
        // Order matters: the Eureka entry, if any, comes before the user entries during iteration.
        loadEureka();
        loadUser();
        if (mCatResults.size() == 0)
            mCatResults.add(mNoScore);
        loadSummaryInfo();
    }
    
    private void loadUser() throws CASException
    {
        CASReader casReader = null;
        try
        {
            casReader =  new CASReader(mTcas, "UserIndex");
        } catch (CASTypeException e)
        {
            // A CAS without this type contributes no user categories.
            return;
        }
        
        while (casReader.next()) {
            CatEntry res = new CatEntry();
            res.id = casReader.getInt("UserId");
            res.name = casReader.getString("UserName");
            res.score = casReader.getFloat("Score");
            res.code = casReader.getString("UserCode");
            mCatResults.add(res);
        }
   }

    private void loadEureka() throws CASException
    {
        CASReader casReader = null;
        try
        {
            casReader =  new CASReader(mTcas, "EurekaIndex");
        } catch (CASTypeException e)
        {
            return;
        }
        // Only the first EurekaIndex annotation is read, whereas loadUser reads all of them.
        if (casReader.next()) {
            CatEntry res = new CatEntry();
            res.id = casReader.getInt("EurekaId");
            res.name = casReader.getString("EurekaName");
            res.score = casReader.getFloat("Score");
            mCatResults.add(res);
        }
    }

    public CategoryResults getCategories()
    {
        return (CategoryResults) new CatResultsIterator();
    }

    public BaseSummarizerResults getSummaryInfo()
    {
        return mSummarizerResults;
    }

    public CAS getTCAS()
    {
        return (CAS) mTcas;
    }

    private void loadSummaryInfo()
    {
        try
        {
            mSummarizerResults = new SummarizerResults(mTcas);
        } catch (NullPointerException e)
        {
            // mSummarizerResults stays null, which getSummaryInfo then returns.
            ;    // ends up null
        }
    }
}
