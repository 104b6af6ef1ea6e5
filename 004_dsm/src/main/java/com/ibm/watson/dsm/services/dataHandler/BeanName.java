package com.ibm.watson.dsm.services.dataHandler;

/**
 * A simple helper that builds the data, directory and name mapping bean names.
 *
 */
class BeanName {
    /**
     * Produces names like "data/<name>", the same prefixes DataSharingBeanName uses for data,
     * directory and mapping beans.
     */
    public static String getDataBeanName(String name) {
        return (new StringBuilder("data/").append(name)).toString();
    }

    public static String getDirDataName(String name) {
        return (new StringBuilder("dir/").append(name)).toString();
    }

    public static String getNameMappingName(String name) {
        return (new StringBuilder("mapping/").append(name)).toString();
    }
}
