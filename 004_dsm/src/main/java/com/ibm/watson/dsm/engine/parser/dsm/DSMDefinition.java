package com.ibm.watson.dsm.engine.parser.dsm;

import com.ibm.watson.dsm.engine.parser.dsm.internal.StatementAggregator;
import com.ibm.watson.dsm.engine.parser.sql.DSMParseException;

/**
 * Represents a parsed representation of a DSM program
 *
 */
public class DSMDefinition {
    /**
     * Every conversion is handed to this aggregator, so parse errors show up only when a string
     * form is asked for.
     */
    private StatementAggregator aggregator;

    /**
     * Protected so that instances come from the parser in this package.
     */
    protected DSMDefinition(StatementAggregator agg) {
        aggregator = agg;
    }

    /**
     * Return the SQL rule form of the DSM program
     * @throws DSMParseException
     */
    public String toSQLRuleString() throws DSMParseException {
        return aggregator.toSQLRuleString();
    }

    /**
     * Return the DSM program
     * @throws DSMParseException
     */
    public String toRuleString() throws DSMParseException {
        return aggregator.toRuleString();
    }
}
