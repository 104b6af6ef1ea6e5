/*
 * Builds shared bean names by prefixing a name with data/, dir/ or mapping/; DataHandler passes
 * hashed DSM names except for mapping names.
 */
package com.ibm.watson.dsm.services.dataHandler;

class DataSharingBeanName {
    public static String getDataBeanName(String name) {
        return new StringBuilder("data/").append(name).toString();
    }


    public static String getDirDataName(String name) {
        return new StringBuilder("dir/").append(name).toString();
    }


    public static String getNameMappingName(String name) {
        return new StringBuilder("mapping/").append(name).toString();
    }
}
