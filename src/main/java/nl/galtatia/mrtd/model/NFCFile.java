package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One file read from the chip: its file id and its raw content. Two files are equal when fid and
 * content are equal.
 */
public class NFCFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private short fid;
    private byte[] content;

    public short getFid() {
        return fid;
    }

    public void setFid(short fid) {
        this.fid = fid;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NFCFile)) {
            return false;
        }
        NFCFile other = (NFCFile) o;
        return fid == other.fid && Arrays.equals(content, other.content);
    }

    @Override
    public int hashCode() {
        return 31 * fid + Arrays.hashCode(content);
    }
}
