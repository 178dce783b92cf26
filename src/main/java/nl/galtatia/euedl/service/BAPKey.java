package nl.galtatia.euedl.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * BAP configuration 1 key of an EU driving licence, from its single MRZ line (e.g. 30
 * characters, "D1NLD1..." with the check digit last). The key seed is the first 16 bytes of the
 * SHA-1 hash of the MRZ without its first character and its check digit; from there the BAC
 * protocol derives the session keys unchanged.
 */
public class BAPKey implements BAPKeySpec {

    private static final long serialVersionUID = 1L;

    private final String mrz;

    public BAPKey(String mrz) {
        this.mrz = mrz;
    }

    @Override
    public String getMRZString() {
        return mrz;
    }

    @Override
    public String getAlgorithm() {
        return "BAP";
    }

    /**
     * @return the 16-byte key seed
     */
    @Override
    public byte[] getKey() {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(mrz.substring(1, mrz.length() - 1).getBytes(StandardCharsets.US_ASCII));
            return Arrays.copyOf(hash, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 not available", e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BAPKey && mrz.equals(((BAPKey) other).mrz);
    }

    @Override
    public int hashCode() {
        return mrz.hashCode();
    }
}
