/*
 * JUnit suite that runs DataHandlerTest; further test classes are added to the SuiteClasses list.
 */
package com.ibm.watson.dsm.services;

import com.ibm.watson.dsm.services.dataHandler.DataHandlerTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({ //
		DataHandlerTest.class, //
})
public class ServicesTestSuite {
	
}
