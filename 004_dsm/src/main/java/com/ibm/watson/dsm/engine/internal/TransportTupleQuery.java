/*
 * Selects tuple sets for one requesting peer, with the DSMEngine passed as userQueryData doing the
 * work. The query method asks the engine for the transport tuples targeted at the stored peer id,
 * and isQueryMatch checks whether a single tuple set's descriptor is one of the engine's transport
 * descriptors.
 */
package com.ibm.watson.dsm.engine.internal;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.engine.app.DSMEngine;
import com.ibm.watson.dsm.platform.ISharedDataPlatform;
import com.ibm.watson.dsm.platform.tuples.ITupleQuery;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleSetDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * This query extracts all transport tuples that should be
 * sent to the requesting peer
 *
 */
public class TransportTupleQuery implements ITupleQuery {
    private static final long serialVersionUID = 7263231317868342987L;

    private String requestingPeer;

    public TransportTupleQuery(String peerID) {
        this.requestingPeer = peerID;
    }

    @Override
    public boolean isQueryMatch(ITupleSet datum, ISharedDataPlatform platform, Object userQueryData) {
        // Unlike query, a missing or non-engine userQueryData is an error here rather than an
        // empty result.
        if (userQueryData == null || !(userQueryData instanceof DSMEngine)) throw new RuntimeException("user query data not provided");
        DSMEngine engine = (DSMEngine) userQueryData;
        ITupleSetDescriptor datumDescriptor = datum.getDescriptor();
        List<ITupleSetDescriptor> desc = engine.getTransportDescriptors();
        // List.contains compares with equals, so the match depends on how descriptors define
        // equality.
        return desc.contains(datumDescriptor);
    }

    @Override
    public List<ITupleSet> query(ISharedDataPlatform platform, Object userQueryData) throws DSMException {
        // Without an engine there is nothing to ask, so an empty list is returned instead of
        // throwing.
        if (userQueryData == null || !(userQueryData instanceof DSMEngine)) {
            return new ArrayList<ITupleSet>(0);
        }
        DSMEngine engine = (DSMEngine) userQueryData;
        List<ITupleSet> result = engine.getTargetedTransportTuples(requestingPeer);
        return result;
    }

    @Override
    public String toString() {
        return requestingPeer;
    }
}
