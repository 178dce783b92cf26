/*
 * Parses and re-encodes EF.COM. The constructor unwraps the outer 0x60 TLV through readContent and
 * reads the inner TLVs until the content runs out, keeping the version string and the raw data
 * group tag list. getDGNumbers maps each tag byte of that list to a data group number through
 * DG_TAGS. getEncoded rebuilds the file from the same two fields, so a parsed file encodes back
 * with the version first and the tag list second. toString goes through getDGNumbers, so it logs
 * the same warnings for unknown tags.
 */
package nl.galtatia.euedl.lds;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;

/**
 * EF.COM of an EU driving licence (FID 0x001E, tag 0x60): the version and the list of data group
 * tags (0x5C).
 */
public class COMFile extends DrivingLicenseFile {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger("nl.galtatia.euedl.lds");

    private static final int COM_TAG = 0x60;
    private static final int VERSION_TAG = 0x5F01;
    private static final int TAG_LIST_TAG = 0x5C;

    /** Data group tags by data group number (ISO/IEC 18013-2); 0 where none is defined. */
    private static final int[] DG_TAGS = { 0, 0x61, 0x6B, 0x6C, 0x65, 0x67, 0x75, 0x63, 0x76, 0x70, 0x6A, 0x6D, 0x71, 0x6F, 0x6E };

    private String version;
    /**
     * Starts empty, so a file without a 0x5C entry yields no data group numbers and still encodes
     * an empty tag list instead of failing on null.
     */
    private byte[] tagList = new byte[0];

    public COMFile(InputStream in) throws IOException {
        TLVInputStream content = readContent(in, COM_TAG);
        int tag;
        try {
            // readTag throws EOFException once the unwrapped content is used up, and that
            // exception is the loop's only normal exit. A tag that appears twice keeps its last
            // value.
            while (true) {
                tag = content.readTag();
                content.readLength();
                byte[] value = content.readValue();
                if (tag == VERSION_TAG) {
                    // ISO-8859-1 maps each byte to one char, so getEncoded writes back exactly the
                    // bytes that were read.
                    version = new String(value, StandardCharsets.ISO_8859_1);
                } else if (tag == TAG_LIST_TAG) {
                    tagList = value;
                } else {
                    logger.warning("Skipping unknown tag " + Integer.toHexString(tag) + " in EF.COM");
                }
            }
        } catch (EOFException e) {
            // End of the EF.COM content
        }
    }

    public String getVersion() {
        return version;
    }

    /**
     * The data group numbers of the listed tags, in list order. Tags that belong to no data group
     * are logged and left out.
     */
    public List<Integer> getDGNumbers() {
        List<Integer> result = new ArrayList<>();
        for (byte tagByte : tagList) {
            int tag = tagByte & 0xFF;
            int number = -1;
            // Index 0 is skipped, so a tag byte of 0x00 never matches and is reported as unknown.
            // For example, a byte 0x61 matches at index 1 and adds 1 to the result.
            for (int i = 1; i < DG_TAGS.length; i++) {
                if (DG_TAGS[i] == tag) {
                    number = i;
                }
            }
            if (number < 0) {
                logger.warning("Unknown data group tag " + Integer.toHexString(tag) + " in EF.COM");
            } else {
                result.add(number);
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public byte[] getEncoded() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TLVOutputStream tlvOut = new TLVOutputStream(out);
            tlvOut.writeTag(COM_TAG);
            if (version != null) {
                tlvOut.writeTag(VERSION_TAG);
                tlvOut.writeValue(version.getBytes(StandardCharsets.ISO_8859_1));
            }
            tlvOut.writeTag(TAG_LIST_TAG);
            tlvOut.writeValue(tagList);
            // Closes the 0x60 tag opened first, so its length covers the version and tag list TLVs
            // written inside it.
            tlvOut.writeValueEnd();
            tlvOut.flush();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Could not encode EF.COM", e);
        }
    }

    @Override
    public String toString() {
        return "COMFile [" + version + ", " + getDGNumbers() + "]";
    }
}
