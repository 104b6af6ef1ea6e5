/*
 * Loads application registrations from a text file into an in-memory Hashtable keyed by
 * application descriptor, and answers lookups and namespace queries from that map. The file path
 * comes from the constructor argument or, when that is null, from a DSMProperties property with a
 * default file name. storeRegistration overwrites the entry for the same descriptor and returns
 * the descriptor as the cookie, while clear and deregister leave the map unchanged. instance()
 * lazily creates one shared registry that reads the property-based file.
 */
package com.ibm.watson.dsm.platform.topology.registry.fixed;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.DSMProperties;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.TopologyLogger;
import com.ibm.watson.dsm.platform.topology.registry.AbstractApplicationRegistry;
import com.ibm.watson.dsm.platform.topology.registry.ApplicationRegistration;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *         This class represents a fixed set of topology registrations.
 */
public class FixedRegistry extends AbstractApplicationRegistry {

    // The registrations file holds one registration per line, each parsed
    // by ApplicationRegistration.parseRegistration(); lines that cannot be
    // parsed are logged and skipped.

    public final String FIXED_REGISTRATIONS_FILE_PROPERTY = "fixed.registrations.file";

    public final String DEFAULT_REGISTRATIONS_FILE = "fixed.registry";

    /**
     * Created lazily by instance(); the synchronized getter keeps two threads from each building a
     * registry and reading the file twice.
     */
    private static FixedRegistry instance = null;

    /**
     * A later registration with an equal descriptor replaces the earlier one, so if the file lists
     * the same application twice, the last line wins.
     */
    Map<IApplicationDescriptor, IApplicationRegistration> registrations = new Hashtable<IApplicationDescriptor, IApplicationRegistration>();

    public static synchronized FixedRegistry instance()
            throws IOException {
        // If the constructor throws IOException, instance stays null and the next call tries to
        // load the file again.
        if (instance == null)
            instance = new FixedRegistry();

        return instance;
    }

    protected FixedRegistry()
            throws IOException {

        loadFixedRegistrations(null);
    }

    public FixedRegistry(String regsFile)
            throws IOException {

        loadFixedRegistrations(regsFile);
    }

    private void loadFixedRegistrations(String regFile)
            throws IOException {

        if (regFile == null)
            regFile = DSMProperties.instance().getProperty(FIXED_REGISTRATIONS_FILE_PROPERTY, DEFAULT_REGISTRATIONS_FILE);

        // A missing file raises FileNotFoundException, an IOException, which leaves the
        // constructor and yields no registry.
        FileReader fr = new FileReader(regFile);
        BufferedReader br = new BufferedReader(fr);

        String line;
        int lineNum = 0;
        while ((line = br.readLine()) != null) {
            lineNum++;
            IApplicationRegistration appReg = null;
            try {
                appReg = ApplicationRegistration.parseRegistration(line);
            }
            catch (UnknownHostException e) {
                TopologyLogger.logger.severe("Ignoring entry with bad inet address at line " + lineNum + ": " + e.getMessage());
            }
            catch (URISyntaxException e) {
                TopologyLogger.logger.severe("Ignoring entry with URI syntax error at line " + lineNum + ": " + e.getMessage());
            }
            // appReg stays null when either exception was caught, so that line adds nothing to the
            // map.
            if (appReg != null)
                registrations.put(appReg.getApplicationDescriptor(), appReg);

        }
        br.close();
    }

    /** Stores the registration, warning if its application was not
     *  among the loaded registrations.
     * @param reg
     * @return cookie
     */
    protected Object storeRegistration(IApplicationRegistration reg)
            throws DSMException {
        // The warning only flags a descriptor absent from the map; the registration is stored
        // either way.
        if (registrations.get(reg.getApplicationDescriptor()) == null)
            TopologyLogger.logger.warning(new Object[]{"Storing registration for unexpected application: ", reg.getApplicationDescriptor()});
        registrations.put(reg.getApplicationDescriptor(), reg);
        return reg.getApplicationDescriptor();
    }

    public void clear()
            throws DSMException {

    }

    public boolean deregister(Object cookie)
            throws DSMException {
        // Reports success for any cookie without removing anything, so lookup still finds every
        // loaded or stored registration.
        return true;
    }

    public Collection<IApplicationRegistration> getRegistrations(String appNamespace) {
        List<IApplicationRegistration> regs = new ArrayList<IApplicationRegistration>();
        // Copying the keys first lets the loop run over a snapshot, so a concurrent put does not
        // cause a ConcurrentModificationException.
        Iterator<IApplicationDescriptor> iter = new ArrayList<IApplicationDescriptor>(registrations.keySet()).iterator();

        while (iter.hasNext()) {
            IApplicationDescriptor appDesc = iter.next();
            // Exact, case-sensitive match; a null argument matches no descriptor.
            if (appDesc.getApplicationNamespace().equals(appNamespace))
                regs.add(registrations.get(appDesc));
        }
        return regs;
    }

    public IApplicationRegistration lookup(IApplicationDescriptor app) {
        // Returns null for an unknown descriptor; Hashtable throws NullPointerException for a null
        // key.
        return registrations.get(app);
    }

}
