package com.ibm.watson.dsm.services.gaian;

import java.util.Map;

/**
 * Supplies the neighbor IDs and addresses of a node.
 */
public interface INeighborProvider {
    /**
     * Get neighbors as a map of ID->IP address.
     */
    public Map<String,String> getNeighborInfo();
}
