package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The hash of one data group as stored in the SOD and as computed over the bytes read.
 */
public class HashMatchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] storedHash;
    private final byte[] computedHash;

    public HashMatchResult(byte[] storedHash, byte[] computedHash) {
        this.storedHash = storedHash;
        this.computedHash = computedHash;
    }

    public byte[] getStoredHash() {
        return storedHash;
    }

    public byte[] getComputedHash() {
        return computedHash;
    }

    /**
     * False when either hash is missing.
     */
    public boolean isMatch() {
        return storedHash != null && computedHash != null && Arrays.equals(storedHash, computedHash);
    }
}
