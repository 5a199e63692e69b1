/*
 * Supplies the 32-byte encryption key for a Lucene file-encrypting directory. The constructor
 * reads the stored password into a static field that all instances share, so a later construction
 * replaces it for every instance. getKey then turns that password into the key.
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

import com.github.windpapi4j.InitializationFailedException;
import com.github.windpapi4j.WinAPICallFailedException;

import java.util.Random;

import org.apache.lucene.store.FileEncryptingDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptingFormatUtil implements FileEncryptingDirectory.KeySupplier{
    private static final Logger log = LoggerFactory.getLogger(EncryptingFormatUtil.class);
    private static String LUCENE_ENC;

    public EncryptingFormatUtil() throws InitializationFailedException, WinAPICallFailedException {
        LUCENE_ENC = RegisterUtil.getPassword("vector.db.password", 12);
    }


    // derives a deterministic 32-byte key from the stored password
    public byte[] getKey(String fileName) {
        // The key does not depend on fileName: seeding Random with the password's hashCode makes
        // every call return the same 32 bytes for the same password, so files written earlier can
        // be read back.
        byte[] key = new byte[32];
        new Random(LUCENE_ENC.hashCode()).nextBytes(key);
        return key;
    }

}
