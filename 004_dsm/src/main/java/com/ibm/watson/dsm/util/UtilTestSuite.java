/*
 * Runs the listed utility-package JUnit test classes together as one suite.
 */
package com.ibm.watson.dsm.util;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({
    HierarchicalNameTest.class
    })public class UtilTestSuite {

}
