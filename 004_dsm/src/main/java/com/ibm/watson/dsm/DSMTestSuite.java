/*
 * Runs the DSM unit tests as one JUnit suite and gives tests two helpers for finding resource
 * files on disk.
 */
package com.ibm.watson.dsm;

import com.ibm.watson.dsm.engine.app.EngineTestSuite;
import com.ibm.watson.dsm.platform.beans.BeanExpressionConditionTest;
import com.ibm.watson.dsm.platform.beans.SharedBeanPlatformTest;
import com.ibm.watson.dsm.platform.jexl.JEXLConditionTest;
import com.ibm.watson.dsm.platform.messaging.DualModeMemTupleSenderReceiverTest;
import com.ibm.watson.dsm.platform.messaging.DualModeNetTupleSenderReceiverTest;
import com.ibm.watson.dsm.platform.messaging.MemoryTupleSenderReceiverTest;
import com.ibm.watson.dsm.platform.messaging.NetworkTupleSenderReceiverTest;
import com.ibm.watson.dsm.platform.topology.TopologyTestSuite;
import com.ibm.watson.dsm.platform.topology.star.FixedRegistryTest;
import com.ibm.watson.dsm.platform.tuples.TupleSetTest;
import com.ibm.watson.dsm.services.ServicesTestSuite;
import com.ibm.watson.dsm.util.UtilTestSuite;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
	UtilTestSuite.class,
	FixedRegistryTest.class,
    TopologyTestSuite.class,
    MemoryTupleSenderReceiverTest.class,
    NetworkTupleSenderReceiverTest.class,
    DualModeMemTupleSenderReceiverTest.class,
    DualModeNetTupleSenderReceiverTest.class,
    TupleSetTest.class,
    EngineTestSuite.class,
    JEXLConditionTest.class,
    SharedBeanPlatformTest.class,
    BeanExpressionConditionTest.class,
    ServicesTestSuite.class
})
public class DSMTestSuite {
	
    // Tries the name relative to the working directory, then under junit/. If neither exists it
    // prints the attempted path and user.dir to standard error. It still returns the junit/ path,
    // so callers may get a file that does not exist.
    public static String getTestResourceName(String filename) {
    	File f = new File(filename);
    	if (!f.exists()) {
    		filename = "junit/" + filename;
    		f = new File(filename);
    	if (!f.exists())
    		System.err.println("Could not find test resource " + filename + ". user.dir=" + System.getProperties().getProperty("user.dir"));
    	}
    	return filename;
    }

    // Turns the object's package into a path, so com.ibm.watson.dsm.engine becomes
    // com/ibm/watson/dsm/engine/, and asks the class loader for the file there. The URL path is
    // decoded as UTF-8, so escapes such as %20 become spaces. If that file is missing, every /bin/
    // segment is replaced with /junit/. Null is returned if the class loader finds nothing,
    // decoding fails, or the final path does not exist.
    public static String getTestResourceName(Object obj, String packageRelativeFileName) {
        String objPkg = obj.getClass().getPackage().getName();
        objPkg = objPkg.replaceAll("\\.", "/");
        URL url = obj.getClass().getClassLoader().getResource(objPkg + "/" + packageRelativeFileName);
        if (url == null) return null;
        String file = url.getFile();
        try {
            file = URLDecoder.decode(file, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;    
        }
        File f = new File(file);
        if (!f.exists())
            file = file.replace("/bin/", "/junit/");
        f = new File(file);
        if (f.exists()) return file;
        return null;        
    }

}
