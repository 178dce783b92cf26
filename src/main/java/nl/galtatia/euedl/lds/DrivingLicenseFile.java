package nl.galtatia.euedl.lds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import net.sf.scuba.tlv.TLVInputStream;

/**
 * Base of the files of an EU driving licence (ISO/IEC 18013-2 LDS).
 */
public abstract class DrivingLicenseFile implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The file identifier of a data group: DGn lives in EF 0x000n.
     *
     * @throws NumberFormatException for numbers outside 1 to 16
     */
    public static short lookupFIDByDataGroupNumber(int dataGroupNumber) {
        if (dataGroupNumber < 1 || dataGroupNumber > 16) {
            throw new NumberFormatException("Unknown data group number " + dataGroupNumber);
        }
        return (short) dataGroupNumber;
    }

    /**
     * Reads the file's outer TLV and returns its value as a TLV stream.
     *
     * @throws IllegalArgumentException when the outer tag is not {@code expectedTag}
     */
    protected static TLVInputStream readContent(InputStream in, int expectedTag) throws IOException {
        TLVInputStream tlvIn = in instanceof TLVInputStream ? (TLVInputStream) in : new TLVInputStream(in);
        int tag = tlvIn.readTag();
        if (tag != expectedTag) {
            throw new IllegalArgumentException("Wrong tag, expected " + Integer.toHexString(expectedTag) + ", found " + Integer.toHexString(tag));
        }
        tlvIn.readLength();
        return new TLVInputStream(new ByteArrayInputStream(tlvIn.readValue()));
    }

    /**
     * @return the file as stored on the chip
     */
    public abstract byte[] getEncoded();
}
