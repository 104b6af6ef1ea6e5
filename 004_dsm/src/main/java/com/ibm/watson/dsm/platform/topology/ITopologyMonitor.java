/*
 * Joins the physical monitor with the ledger's relationship queries and adds no members of its
 * own.
 */
package com.ibm.watson.dsm.platform.topology;

public interface ITopologyMonitor extends IPhysicalTopologyMonitor, ITopologyLedger 
{
}
