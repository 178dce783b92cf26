package nl.galtatia.euedl.lds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A data group of an EU driving licence. {@link #writeContent(OutputStream)} writes the complete
 * TLV, outer tag included.
 */
public abstract class DataGroup extends DrivingLicenseFile {

    private static final long serialVersionUID = 1L;

    public DataGroup() {
    }

    /** The outer tag of the data group. */
    public abstract int getTag();

    public abstract void writeContent(OutputStream out) throws IOException;

    @Override
    public byte[] getEncoded() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeContent(out);
            out.flush();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Could not encode data group", e);
        }
    }
}
