package com.ibm.watson.dsm.services.dataHandler;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.io.IOException;

public interface IDataHandler {
    /**
     * Putting a name that already exists is silently ignored; errors are thrown as DataHandlerException.
     */
    void putData(String name, byte[] object) throws DataHandlerException;


    /**
     * Returns null when the name is unmapped or no reachable peer holds the data.
     */
    byte[] getData(String name) throws DSMException, IOException, DataHandlerException;


    IApplicationDescriptor getApplicationDescriptor();


    boolean hasData(String name)
        throws DSMException;


    String getRepositoryListing()
        throws DSMException;
}
