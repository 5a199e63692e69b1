/*
 * Computes an MD5 checksum of a file by streaming it through a MessageDigest in fixed-size blocks,
 * so the whole file never sits in memory at once. Read errors, a missing algorithm and a malformed
 * path string all become the application's own exception.
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class Md5Util {

    private Md5Util() {
    }

    /**
     * The MD5 of the file's content as 32 lower-case hex digits. A file that can't be read raises
     * MD5_GENERATE_FAILED.
     */
    public static String getMD5(String filePath) {
        try (InputStream in = Files.newInputStream(Path.of(filePath))) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Blocks are 8 KiB. A 20,000-byte file is fed as 8192, 8192 and 3616 bytes, and only
            // the bytes actually read into each block are hashed.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException | InvalidPathException e) {
            // Path.of throws InvalidPathException on a malformed string, so bad paths and
            // unreadable files share one error code; the cause is kept.
            throw new ApplicationBaseException(ExceptionEnum.MD5_GENERATE_FAILED, e);
        }
    }
}
