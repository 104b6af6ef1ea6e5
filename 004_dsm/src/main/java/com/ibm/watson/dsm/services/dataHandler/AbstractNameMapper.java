package com.ibm.watson.dsm.services.dataHandler;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;

/**
 * Base name mapper that derives DSM names from a message digest of the serialized object.
 * Derived classes provide the digest and the algorithm name.
 */
abstract class AbstractNameMapper implements INameMapper {

    // The hash algorithm, provided by derived classes.
    protected MessageDigest md;
    /**
     * Set by derived classes together with md; holds the name of the digest algorithm.
     */
    protected String algorithm;

    /**
     * An accessor method to get the hash algorithm used in this mapper.
     * 
     * @return the hash algorithm name.
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Converts the result of the hash function into a string in a hexadecimal format.
     * 
     * @param digest
     * @return a string representing the MDn hash in hex format.
     */
    private static String digestToString(byte[] digest) {
        // Each byte is masked to 0..255 so negative bytes are not sign-extended; for example, byte
        // -1 becomes "ff".
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            hexString.append(String.format("%02x", 0xFF & digest[i]));
        }
        return hexString.toString();
    }

    /**
     * For the given object, returns a DSM name based on the application descriptor and the hash of the
     * object data. The returned name is presented as (app_name).(hash value).
     * 
     * @param object the object to get the DSM name for
     * @param appDesc the app descriptor used for getting the DSM name
     * @return DSM name for the object, formed from the application namespace
     *         and the object's hash value.
     * @throws IOException if an I/O related problem occurs during name mapping
     */
    @Override
    public String getDsmHashName(Object object, IApplicationDescriptor appDesc) throws IOException {
        // The application namespace becomes the prefix of every DSM name, so equal content under
        // different namespaces maps to different names.
        String appId = appDesc.getApplicationNamespace().toString();

        // Use a stream to serialize object. A byte array is then used as the
        // input for the hash function.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        // Java serialization means the hash covers the serialized form, including stream header
        // and class data, not just the raw bytes.
        out = new ObjectOutputStream(bos);
        out.writeObject(object);
        byte[] objectBytes = bos.toByteArray();

        // Digest and convert digest to hex string.
        byte[] outDigest = md.digest(objectBytes);
        out.close();
        bos.close();
        // The result looks like "<namespace>.<hex digest>".
        return new StringBuilder(appId).append(".").append(digestToString(outDigest)).toString();
    }
}
