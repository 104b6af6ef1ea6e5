package com.ibm.watson.pml.policy;

import com.ibm.watson.pml.policy.groovy.GroovyPolicyFactory;
import com.ibm.watson.pml.policy.spl.SPLPolicyFactory;
import com.ibm.watson.pml.policy.template.PolicyTemplateFactory;
import com.ibm.watson.pml.util.LibraryInitializer;
import com.ibm.watson.pml.util.PMLProperties;

import java.util.HashMap;

/**
 * Global registry of policy factories for specified policy formats.
 * 
 * This registry is managed at the global level so that only one factory is registered
 * for each policy format.
 * 
 * All policy repositories should have access to the same policy factories for a given type.
 */
public class PolicyFactoryRegistry {
    
    static { LibraryInitializer.Initialize(); }
    
    public final static String FACTORY_CLASSES_PROPERTY_SHORT = "factoryClasses";
    public final static String FACTORY_CLASSES_PROPERTY = PolicyFactoryRegistry.class.getName() + "." + FACTORY_CLASSES_PROPERTY_SHORT;
    /**
     * The single global policy factory registry used to map policy format identifiers to their associated policy factory
     */
    private static volatile PolicyFactoryRegistry globalRegistry;
    
    private static Object globalMutex = new Object();
    
    /**
     * Returns the global instance of the policy factory registry
     */
    public static PolicyFactoryRegistry instance() {
        // Double-checked locking. The field is volatile and set only after initialization, so the
        // unlocked read sees either null or a fully initialized registry.
        PolicyFactoryRegistry pfg = globalRegistry;
        if ( pfg == null ) {
            synchronized (globalMutex) {
                if ( globalRegistry == null ) {
                    Policy.logger.fine("Creating global registry");
                    // The field is set only after initializeRegistry has registered every
                    // factory into the new instance.
                    PolicyFactoryRegistry registry = new PolicyFactoryRegistry();
                    registry.initializeRegistry();
                    globalRegistry = registry;
                    Policy.logger.fine("Global registry initilization complete");
                }
                pfg = globalRegistry;
            }
        }
            
        return pfg;
    }

    /**
     * Reset the registry back to its initial state.
     */
    public static void reset() {
        // After a reset, the next instance() call builds a new registry and reloads every factory.
        // Callers that still hold the old registry keep using it.
        if ( globalRegistry != null ) {
            synchronized (globalMutex) {
                globalRegistry = null;
            }
        }
    }
    
    /**
     * Returns null when no factory is registered for the format.
     */
    public static IPolicyFactory getGlobalFactory(String policyStringFormat) {
        return instance().getFactory(policyStringFormat);
    }
    
    /**
     * Initialize the global registry with the pre-defined factories
     */
    private void initializeRegistry() {
        
        // register the factories that come with this implementation
         
        registerFactory(new SPLPolicyFactory());
        // The built-in factories go in first, so a configured factory with the same format
        // replaces a built-in one.
        registerFactory(new PolicyTemplateFactory());
        registerFactory(new GroovyPolicyFactory());
        
        // look up a configured list of comma-separated user factory classes and load them
        String factoryClasses = PMLProperties.instance().getProperty(PolicyFactoryRegistry.class, FACTORY_CLASSES_PROPERTY_SHORT);
        if ( factoryClasses != null ) {
            loadFactories(factoryClasses);
        }
    }
    
    private void loadFactories(String factoryClasses) {
        // Entries are trimmed, so "a.B, c.D" works. An empty entry fails Class.forName and is
        // logged and skipped.
        String[] factories = factoryClasses.split(",");
        for (int i=0; i<factories.length; i++) {
            factories[i] = factories[i].trim();
            try {
                // Each class needs a public no-argument constructor. Any failure skips only that
                // class.
                Class clazz = Class.forName(factories[i]);
                Object o = clazz.newInstance();
                if ( o instanceof IPolicyFactory ) {
                    registerFactory((IPolicyFactory)o);
                } else {
                    Policy.logger.warning("Policy factory class " + factories[i] + " does not implement " + IPolicyFactory.class.getName() + ". Skipping.");
                }
            } catch(Exception e) {
                Policy.logger.warning("Policy factory could not be loaded for factory class " + factories[i] + ". Skipping.  Stack trace follows...");
                e.printStackTrace();
            }
            
        }
       
    }

    // map of the factories by their policy format string
    private HashMap<String,IPolicyFactory> registeredFactories;
    
    private PolicyFactoryRegistry() {
        registeredFactories = new HashMap<String,IPolicyFactory>();
    }

    /**
     * A null name is a valid HashMap key, so it returns whatever was registered under a null
     * format.
     */
    private IPolicyFactory getFactory(String policyTypeName) {
        return registeredFactories.get(policyTypeName);
    }

    public void registerFactory(IPolicyFactory factory) {
        Policy.logger.fine("Registering factory class ", factory.getClass().getName(), " for policy format ", factory.getPolicyStringFormat());
        // Registering a second factory for the same format replaces the first one.
        registeredFactories.put(factory.getPolicyStringFormat(), factory);
    }

}
