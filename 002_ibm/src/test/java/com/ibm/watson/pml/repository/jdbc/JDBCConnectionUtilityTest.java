/*
 * Tests that JDBCConnectionUtility builds the URL from protocol, host, port and database
 * properties, and leaves out both the port and its colon while jdbc.port is unset.
 */
package com.ibm.watson.pml.repository.jdbc;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class JDBCConnectionUtilityTest
{
	@Test
	public void urlFromPartsWithoutAPortKeepsTheDriversDefault()
	{
		Properties props = new Properties();
		props.setProperty("jdbc.protocol", "derby");
		props.setProperty("jdbc.host", "localhost");
		props.setProperty("jdbc.database", "pml");
		assertEquals("jdbc:derby://localhost/pml", new JDBCConnectionUtility(props).getURLString());
		props.setProperty("jdbc.port", "1527");
		assertEquals("jdbc:derby://localhost:1527/pml", new JDBCConnectionUtility(props).getURLString());
	}
}
