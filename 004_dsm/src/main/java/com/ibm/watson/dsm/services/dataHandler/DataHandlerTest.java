package com.ibm.watson.dsm.services.dataHandler;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test the DataHandler class
 *
 */
public class DataHandlerTest {

    /**
     * Ensures the handler returns the application descriptor it was created with
     * 
     * @throws DSMException
     */
    @Test
    public void testGetApplicationDescriptor()
        throws DSMException {

        // Each handler built in these tests starts a bean platform and a timer, and these are not
        // stopped explicitly.
        IApplicationDescriptor ad = new ApplicationDescriptor("junitest");

        DataHandler dh = new DataHandler(ad);

        IApplicationDescriptor sr = dh.getApplicationDescriptor();
        Assert.assertTrue(sr != null);
        Assert.assertTrue(sr.equals(ad));
    }


    /**
     * Tests that saved data is found and that the same content can be put under a second name
     *
     * @throws DSMException
     * @throws DataHandlerException
     */
    @Test
    public void testDuplicateExists()
        throws DSMException, DataHandlerException {

        IApplicationDescriptor ad = new ApplicationDescriptor("junitest");
        IApplicationDescriptor ad2 = new ApplicationDescriptor("junitest");

        DataHandler dh = new DataHandler(ad);

        boolean b = dh.hasData("alpha.pdf");
        Assert.assertTrue(!b);

        String foo = "foo";
        // putData throws I/O and DSM errors as DataHandlerException, which fails the test.
        dh.putData("alpha.pdf", "foo".getBytes());

        b = dh.hasData("alpha.pdf");
        Assert.assertTrue(b);

        // A second handler with an equal descriptor is created only to share the platform. The
        // second put reuses the same bytes, so it should add only a mapping to the existing DSM
        // name.
        new DataHandler(ad2);
        dh.putData("beta.pdf", "foo".getBytes());

    }


    /**
     * Tests that missing data returns null and that put data is read back unchanged
     * 
     * @throws DSMException
     * @throws IOException
     * @throws DataHandlerException
     */
    @Test
    public void testPutData()
        throws DSMException, IOException, DataHandlerException {

        IApplicationDescriptor ad = new ApplicationDescriptor("junitest");

        DataHandler dh = new DataHandler(ad);

        // An unmapped name returns null rather than throwing.
        byte[] b = dh.getData("c");
        Assert.assertTrue(b == null);

        String foo = "foo";
        dh.putData("a", "foo".getBytes());

        b = dh.getData("a");
        Assert.assertTrue(b != null);

        String s = new String(b);
        // Converting bytes to and from strings uses the platform default charset on both sides, so
        // ASCII text such as "foo" round-trips.
        Assert.assertTrue(s.equals("foo"));

    }


    /**
     * Tests getting a set of data from the repository
     * 
     * @throws DSMException
     * @throws IOException
     * @throws DataHandlerException
     */
    @Test
    public void testGetData()
        throws DSMException, IOException, DataHandlerException {

        IApplicationDescriptor ad = new ApplicationDescriptor("junitest");

        DataHandler dh = new DataHandler(ad);

        byte[] b = dh.getData("b");
        Assert.assertTrue(b == null);

        String foo = "foo";
        dh.putData("a", "foo".getBytes());

        b = dh.getData("a");
        Assert.assertTrue(b != null);

    }


    /**
     * Tests getting the contents of the repository
     * 
     * @throws DSMException
     */
    @Test
    public void testGetRepositoryListing()
        throws DSMException {

        IApplicationDescriptor ad = new ApplicationDescriptor("junitest");

        DataHandler dh = new DataHandler(ad);

        String sr = dh.getRepositoryListing();
        Assert.assertTrue(sr != null);
    }


    /**
     * Tests that a cleanup over the storage limit, with only primary copies stored, removes nothing
     *
     * @throws DSMException
     * @throws DataHandlerException
     */
    @Test
    public void testCleanupWithOnlyPrimaryCopies()
        throws DSMException, DataHandlerException {

        IApplicationDescriptor ad = new ApplicationDescriptor("junitest");

        DataHandler dh = new DataHandler(ad, 1, 0);
        dh.putData("lfu-1.txt", "lfu-1".getBytes());
        dh.putData("lfu-2.txt", "lfu-2".getBytes());

        // Two items are over the limit of one, but primary copies are never removed.
        dh.run();
        Assert.assertTrue(dh.repositoryItemCount == 2);
    }

}
