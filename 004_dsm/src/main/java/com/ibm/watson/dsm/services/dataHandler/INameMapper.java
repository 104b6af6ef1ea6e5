package com.ibm.watson.dsm.services.dataHandler;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.io.IOException;

/**
 * An interface of data object name mapping
 *
 */
public interface INameMapper {

    /**
     * Gets a DSM name for the given object. The definition of the name is, of course,
     * application-specific. When writing an application instance to be run over a DSM
     * application, you need to understand the mapping of the application data domain to
     * the DSM data domain.
     *
     * @param object the object to get the DSM name for
     * @param appDesc the app descriptor used for getting the DSM name
     * @return DSM name for the object
     * @throws IOException if an I/O related problem occurs during name mapping
     */
    String getDsmHashName(Object object, IApplicationDescriptor appDesc)
        throws IOException;
}
