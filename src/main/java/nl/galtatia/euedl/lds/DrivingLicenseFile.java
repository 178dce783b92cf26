package nl.galtatia.euedl.lds;

import java.io.Serializable;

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
     * @return the file as stored on the chip
     */
    public abstract byte[] getEncoded();
}
