/*
 * Stand-in for com.github.windpapi4j.WinDPAPI off Windows (see the README): the program takes the
 * real package on Windows. Data is protected for the current OS user with AES-GCM under a random
 * key kept in a file that only this user can read, created on first use.
 */
package com.github.windpapi4j;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class WinDPAPI {

    public enum CryptProtectFlag {
        CRYPTPROTECT_UI_FORBIDDEN,
        CRYPTPROTECT_LOCAL_MACHINE,
        CRYPTPROTECT_AUDIT
    }

    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    private WinDPAPI(SecretKeySpec key) {
        this.key = key;
    }

    /**
     * The flags are ignored in this stub, so CRYPTPROTECT_LOCAL_MACHINE still ties data to the
     * current user's key file, unlike windpapi4j, which passes them to the Windows
     * CryptProtectData call.
     */
    public static WinDPAPI newInstance(CryptProtectFlag... flags) throws InitializationFailedException {
        try {
            return new WinDPAPI(new SecretKeySpec(userKey(), "AES"));
        } catch (IOException e) {
            throw new InitializationFailedException("The user key could not be read or created", e);
        }
    }

    /**
     * The output is the 12-byte IV followed by the AES-GCM ciphertext and tag, not a Windows DPAPI
     * blob, so data protected by this stub and by windpapi4j cannot be read by the other.
     */
    public byte[] protectData(byte[] data) throws WinAPICallFailedException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new WinAPICallFailedException("protectData failed", e);
        }
    }

    public byte[] unprotectData(byte[] data) throws WinAPICallFailedException {
        try {
            if (data.length < IV_LENGTH) {
                throw new GeneralSecurityException("data too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new WinAPICallFailedException("unprotectData failed", e);
        }
    }

    private static synchronized byte[] userKey() throws IOException {
        Path file = Paths.get(System.getProperty("user.home"), ".windpapi4j-stand-in", "user.key");
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            byte[] fresh = new byte[32];
            RANDOM.nextBytes(fresh);
            Path temp = Files.createTempFile(file.getParent(), "user", ".key");
            try {
                Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
                // not a POSIX file system: the folder's own rights apply
            }
            Files.write(temp, fresh);
            try {
                Files.move(temp, file);
            } catch (FileAlreadyExistsException e) {
                Files.delete(temp);
            }
        }
        return Files.readAllBytes(file);
    }
}
