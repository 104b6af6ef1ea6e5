/*
 * Runs the inherited registry test suite against a WPMLRepAppRegistry, built with no arguments
 * each time getRegistry is called.
 */
package com.ibm.watson.dsm.platform.topology.star;

import com.ibm.watson.dsm.platform.topology.IDistributedApplicationRegistry;
import com.ibm.watson.dsm.platform.topology.registry.wpml.WPMLRepAppRegistry;

/**
 * Runs the registry tests against
 * <b>WPMLRepAppRegistry</b>
 */
public class WPMLRepTupleAppRegistryTest extends AbstractRegistryTest {

	@Override
	protected IDistributedApplicationRegistry getRegistry() {
		return new WPMLRepAppRegistry();
	}

}
