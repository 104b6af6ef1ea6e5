/*
 * Builds the platform's pluggable services from DSM properties: a physical topology monitor, an
 * application registry and a tuple storage. Each factory reads one string property and compares it
 * case-insensitively with the names it recognizes. Any other value raises DSMException. The
 * registry is created once and cached, and the star monitor reuses that cached registry. Each
 * monitor or storage call builds a new object. All three factories are synchronized on the class,
 * so concurrent first calls still produce a single registry.
 */
package com.ibm.watson.dsm;

import com.ibm.watson.dsm.platform.topology.IDistributedApplicationRegistry;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.physical.bcast.BcastTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.physical.centralized.CentralizedTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.physical.mcast.McastTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.physical.star.StarTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.registry.InternalRegistry;
import com.ibm.watson.dsm.platform.topology.registry.fixed.FixedRegistry;
import com.ibm.watson.dsm.platform.topology.registry.wpml.WPMLRepAppRegistry;
import com.ibm.watson.dsm.platform.tuples.ITupleStorage;
import com.ibm.watson.dsm.platform.tuples.storage.JDBCTupleStorage;
import com.ibm.watson.dsm.util.DSMLibraryInitializer;

import java.io.IOException;

public class DSMConfig {

    static { DSMLibraryInitializer.Initialize(); }

    /**
     * Holds the monitor built by the most recent newConfiguredPhysicalTopologyMonitor call, and
     * each call replaces it.
     */
    private static IPhysicalTopologyMonitor physTopoMonitor = null;

    public static String PHYSICAL_TOPO_MONITOR_CONFIG_PROPERTY = "application.physical.topo.monitor";
    public static String PHYSICAL_TOPO_MONITOR_DEFAULT = "mcast-global";
    /**
     * Defaults to mcast-global when the property is unset. The -neighbors names pass true and the
     * -global names pass false to the multicast or broadcast monitor constructor.
     */
    public static synchronized IPhysicalTopologyMonitor newConfiguredPhysicalTopologyMonitor() throws DSMException {
        String cfg = DSMProperties.instance().getProperty(PHYSICAL_TOPO_MONITOR_CONFIG_PROPERTY, PHYSICAL_TOPO_MONITOR_DEFAULT);
        if (cfg.equalsIgnoreCase("mcast-neighbors")) {
            physTopoMonitor = new McastTopologyMonitor(true);
        } else if (cfg.equalsIgnoreCase("mcast-global")) {
            physTopoMonitor = new McastTopologyMonitor(false);
        } else if (cfg.equalsIgnoreCase("bcast-neighbors")) {
            physTopoMonitor = new BcastTopologyMonitor(true);
        } else if (cfg.equalsIgnoreCase("bcast-global")) {
            physTopoMonitor = new BcastTopologyMonitor(false);                
        } else if (cfg.equalsIgnoreCase("central")) {
            // If the host is unset it is passed as null. Port and heartbeat fall back to 32761 and
            // 5 seconds. The heartbeat is converted to milliseconds, so the default 5 becomes
            // 5000.
            String centralHost = DSMProperties.instance().getProperty("central.topology.monitor.host", null);
            int centralPort = DSMProperties.instance().getProperty("central.topology.monitor.port", CENTRAL_MONITOR_PORT_DEFAULT);
            int heartbeat = DSMProperties.instance().getProperty("central.topology.monitor.seconds", CENTRAL_MONITOR_SECONDS_DEFAULT);
            physTopoMonitor = new CentralizedTopologyMonitor(centralHost, centralPort, heartbeat * 1000);
        } else if (cfg.equalsIgnoreCase("star")) {
            // Creating the star monitor may create and cache the registry as a side effect. A bad
            // registry setting therefore surfaces here as DSMException.
            physTopoMonitor = new StarTopologyMonitor(getConfiguredApplicationRegistry(), 1000, 5000);                
        } else {
            throw new DSMException("Unrecognized " + PHYSICAL_TOPO_MONITOR_CONFIG_PROPERTY + " value: " + cfg);
        }
        return physTopoMonitor;
    }
    
    /**
     * Stays null until a getConfiguredApplicationRegistry call succeeds. A call that throws leaves
     * it null, so the next call tries again.
     */
    private static IDistributedApplicationRegistry registry = null;

    public static String REGISTRY_CONFIG_PROPERTY = "application.registry";
    public static String REGISTRY_CONFIG_DEFAULT = "internal";
    public static synchronized IDistributedApplicationRegistry getConfiguredApplicationRegistry() throws DSMException {
        if (registry == null) {
            String cfg = DSMProperties.instance().getProperty(REGISTRY_CONFIG_PROPERTY, REGISTRY_CONFIG_DEFAULT);
            if (cfg.equalsIgnoreCase("wpml")) {
                registry = new WPMLRepAppRegistry();
            } else if (cfg.equalsIgnoreCase("internal")) {
                registry = InternalRegistry.instance();
            } else if (cfg.equalsIgnoreCase("fixed")) {
                try {
                    registry = FixedRegistry.instance();
                } catch (IOException e) {
                    throw new DSMException("Couldn't create fixed registry", e);
                }          
            } else {
                throw new DSMException("Unrecognized " + REGISTRY_CONFIG_PROPERTY + " value: " + cfg);
            }
        }
        return registry;
    }

    public static final String TUPLE_STORAGE_PROPERTY = "storage";
    public static final String JDBC_TUPLE_STORAGE = "jdbc";
    public static final String DEFAULT_TUPLE_STORAGE = JDBC_TUPLE_STORAGE;
    /**
     * A null prefix reads the plain storage property, while the prefix app reads app.storage. Only
     * jdbc is accepted. The same prefix and the full DSM property set go to JDBCTupleStorage.
     */
    public static synchronized ITupleStorage newConfiguredTupleStorage(String propertyPrefix) throws DSMException {
        ITupleStorage ts = null;
        String propName; 
        if (propertyPrefix == null) {
            propName = TUPLE_STORAGE_PROPERTY;
        } else {
            propName = propertyPrefix + "." + TUPLE_STORAGE_PROPERTY;
        }
        String cfg = DSMProperties.instance().getProperty(propName, DEFAULT_TUPLE_STORAGE);
        if (cfg.equalsIgnoreCase(JDBC_TUPLE_STORAGE)) {
            ts = new JDBCTupleStorage(propertyPrefix, DSMProperties.instance().getProperties());
        } else {
        	throw new DSMException("Unrecognized tuple storage property value : "+ cfg);
        }
        return ts;
    }
    
   	/**
   	 * Keys and defaults for the central monitor, and the central branch above reads these same
   	 * keys.
   	 */
   	public static final String CENTRAL_MONITOR_HOST_PROPERTY = "central.topology.monitor.host"; 
   	public static final String CENTRAL_MONITOR_PORT_PROPERTY  = "central.topology.monitor.port";
   	public static final String CENTRAL_MONITOR_SECONDS_PROPERTY = "central.topology.monitor.seconds";
   	public static final int CENTRAL_MONITOR_PORT_DEFAULT = 32761;
   	public static final int CENTRAL_MONITOR_SECONDS_DEFAULT = 5;

}
