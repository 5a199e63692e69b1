/*
 * Stand-in written for this project: no published Lucene artifact contains
 * org.apache.lucene.store.FileEncryptingDirectory, so this small replacement was written from
 * scratch to provide the API the application uses.
 *
 * What it does: a FilterDirectory that encrypts every file written through createOutput and
 * createTempOutput with AES-256 in CTR mode (AES/CTR/NoPadding). Each file starts with a random
 * 16-byte IV stored in plain text, followed by the ciphertext. openInput decrypts, with random
 * access: the counter for logical position p is IV + floor(p / 16) (128-bit big-endian add) and
 * p mod 16 keystream bytes are skipped. Lengths and file pointers are logical (header excluded),
 * and IndexOutput.getChecksum() is the CRC32 of the plaintext, so Lucene's codec footers validate
 * through the decrypting input. Locks, listing, deletes, renames and syncs pass through.
 *
 * Key contract: KeySupplier.getKey(name) is called with the file name when a file is created and
 * when it is opened. Because IndexWriter renames files (pending_segments_N -> segments_N), the
 * supplier MUST return the same 32-byte key for every file name.
 */
package org.apache.lucene.store;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.zip.CRC32;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.apache.lucene.index.CorruptIndexException;

public class FileEncryptingDirectory extends FilterDirectory {

    public interface KeySupplier {
        byte[] getKey(String fileName);
    }

    /** Size of the plaintext header (the IV) at the start of every encrypted file. */
    private static final int HEADER_LENGTH = 16;
    private static final String TRANSFORMATION = "AES/CTR/NoPadding";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final KeySupplier keySupplier;

    public FileEncryptingDirectory(Directory delegate, KeySupplier keySupplier) {
        super(delegate);
        if (keySupplier == null) {
            throw new IllegalArgumentException("keySupplier must not be null");
        }
        this.keySupplier = keySupplier;
    }

    @Override
    public IndexOutput createOutput(String name, IOContext context) throws IOException {
        return encrypting(in.createOutput(name, context));
    }

    @Override
    public IndexOutput createTempOutput(String prefix, String suffix, IOContext context) throws IOException {
        return encrypting(in.createTempOutput(prefix, suffix, context));
    }

    @Override
    public IndexInput openInput(String name, IOContext context) throws IOException {
        SecretKeySpec key = keyFor(name);
        IndexInput raw = in.openInput(name, context);
        try {
            long length = raw.length() - HEADER_LENGTH;
            if (length < 0) {
                throw new CorruptIndexException("file too short for encryption header", raw);
            }
            byte[] iv = new byte[HEADER_LENGTH];
            raw.readBytes(iv, 0, HEADER_LENGTH);
            return new DecryptingIndexInput("FileEncryptingIndexInput(" + raw + ")",
                    BufferedIndexInput.bufferSize(context), raw, 0L, length, key, iv);
        } catch (IOException | RuntimeException e) {
            raw.close();
            throw e;
        }
    }

    @Override
    public long fileLength(String name) throws IOException {
        return Math.max(0L, in.fileLength(name) - HEADER_LENGTH);
    }

    private IndexOutput encrypting(IndexOutput raw) throws IOException {
        try {
            byte[] iv = new byte[HEADER_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = cipherAt(null, keyFor(raw.getName()), iv, 0L);
            raw.writeBytes(iv, 0, HEADER_LENGTH);
            return new EncryptingIndexOutput(raw, cipher);
        } catch (IOException | RuntimeException e) {
            raw.close();
            throw e;
        }
    }

    private SecretKeySpec keyFor(String name) {
        byte[] key = keySupplier.getKey(name);
        if (key == null || key.length != 32) {
            throw new IllegalArgumentException("KeySupplier must return a 32-byte AES-256 key");
        }
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Initialises {@code cipher} (or a new AES/CTR cipher if null) so that its keystream starts at
     * logical byte {@code pos}, and returns it.
     */
    private static Cipher cipherAt(Cipher cipher, SecretKeySpec key, byte[] iv, long pos) {
        // counter = IV + floor(pos / 16), as a 128-bit big-endian addition
        byte[] counter = iv.clone();
        long carry = pos >>> 4;
        for (int i = counter.length - 1; i >= 0 && carry != 0; i--) {
            long sum = (counter[i] & 0xFFL) + (carry & 0xFFL);
            counter[i] = (byte) sum;
            carry = (carry >>> 8) + (sum >>> 8);
        }
        try {
            if (cipher == null) {
                cipher = Cipher.getInstance(TRANSFORMATION);
            }
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(counter)); // CTR: same both ways
            int skip = (int) (pos & 15);
            if (skip > 0) {
                cipher.update(new byte[skip]); // discard pos mod 16 keystream bytes
            }
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES/CTR is not available", e);
        }
    }

    private static int crypt(Cipher cipher, byte[] buf, int off, int len) throws IOException {
        try {
            int n = cipher.update(buf, off, len, buf, off); // in place; Cipher.update is copy-safe
            if (n != len) {
                throw new IOException("unexpected AES/CTR output length " + n + " != " + len);
            }
            return n;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Encrypts sequentially; tracks the plaintext length and CRC32. */
    private static final class EncryptingIndexOutput extends IndexOutput {
        private final IndexOutput out;
        private final Cipher cipher;
        private final BufferedChecksum crc = new BufferedChecksum(new CRC32());
        private final byte[] buffer = new byte[8192];
        private int used;
        private long written;
        private boolean closed;

        EncryptingIndexOutput(IndexOutput out, Cipher cipher) {
            super("FileEncryptingIndexOutput(" + out + ")", out.getName());
            this.out = out;
            this.cipher = cipher;
        }

        @Override
        public void writeByte(byte b) throws IOException {
            buffer[used++] = b;
            crc.update(b);
            written++;
            if (used == buffer.length) {
                flushBuffer();
            }
        }

        @Override
        public void writeBytes(byte[] b, int offset, int length) throws IOException {
            crc.update(b, offset, length);
            written += length;
            while (length > 0) {
                int chunk = Math.min(length, buffer.length - used);
                System.arraycopy(b, offset, buffer, used, chunk);
                used += chunk;
                offset += chunk;
                length -= chunk;
                if (used == buffer.length) {
                    flushBuffer();
                }
            }
        }

        private void flushBuffer() throws IOException {
            if (used > 0) {
                out.writeBytes(buffer, 0, crypt(cipher, buffer, 0, used));
                used = 0;
            }
        }

        @Override
        public long getFilePointer() {
            return written;
        }

        @Override
        public long getChecksum() {
            return crc.getValue();
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            try {
                flushBuffer();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Decrypts a buffer at a time. {@code offset}/{@code length} delimit this (slice's) logical
     * range within the file; clones and slices get their own raw input clone and cipher.
     */
    private static final class DecryptingIndexInput extends BufferedIndexInput {
        private final SecretKeySpec key;
        private final byte[] iv;
        private final long offset;
        private final long length;
        private IndexInput raw;
        private Cipher cipher; // created lazily, per instance
        private long cipherPos = -1; // absolute logical position the cipher's keystream is at
        private byte[] scratch = new byte[0];
        private boolean isClone;

        DecryptingIndexInput(String desc, int bufferSize, IndexInput raw, long offset, long length,
                SecretKeySpec key, byte[] iv) {
            super(desc, bufferSize);
            this.raw = raw;
            this.offset = offset;
            this.length = length;
            this.key = key;
            this.iv = iv;
        }

        @Override
        protected void readInternal(ByteBuffer b) throws IOException {
            int n = b.remaining();
            long pos = offset + getFilePointer(); // absolute logical position in the file
            if (getFilePointer() + n > length) {
                throw new EOFException("read past EOF: " + this);
            }
            if (scratch.length < n) {
                scratch = new byte[n];
            }
            raw.seek(HEADER_LENGTH + pos);
            raw.readBytes(scratch, 0, n);
            if (cipher == null || cipherPos != pos) {
                cipher = cipherAt(cipher, key, iv, pos); // reuses this instance's Cipher object
            }
            crypt(cipher, scratch, 0, n);
            cipherPos = pos + n;
            b.put(scratch, 0, n);
        }

        @Override
        protected void seekInternal(long pos) throws IOException {
            if (pos > length) {
                throw new EOFException("seek past EOF: pos=" + pos + " length=" + length + ": " + this);
            }
        }

        @Override
        public long length() {
            return length;
        }

        @Override
        public DecryptingIndexInput clone() {
            DecryptingIndexInput clone = (DecryptingIndexInput) super.clone();
            clone.raw = raw.clone();
            clone.cipher = null;
            clone.cipherPos = -1;
            clone.scratch = new byte[0];
            clone.isClone = true;
            return clone;
        }

        @Override
        public IndexInput slice(String sliceDescription, long off, long len) throws IOException {
            if (off < 0 || len < 0 || off + len > length) {
                throw new IllegalArgumentException("slice() " + sliceDescription + " out of bounds: offset="
                        + off + ",length=" + len + ",fileLength=" + length + ": " + this);
            }
            DecryptingIndexInput slice = new DecryptingIndexInput(
                    getFullSliceDescription(sliceDescription), getBufferSize(), raw.clone(),
                    offset + off, len, key, iv);
            slice.isClone = true;
            return slice;
        }

        @Override
        public void close() throws IOException {
            if (!isClone) {
                raw.close();
            }
        }
    }
}
