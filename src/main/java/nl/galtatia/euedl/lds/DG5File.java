/*
 * Reads and writes DG5. The constructor unwraps the outer 0x67 TLV and scans the inner TLVs for
 * the image type and the image bytes. writeContent rebuilds the group from those two fields, and
 * getEncoded, inherited from DataGroup, returns the bytes that writeContent produces.
 */
package nl.galtatia.euedl.lds;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;

/**
 * DG5 of an EU driving licence (tag 0x67): the holder's signature or usual mark, an image type
 * (0x89: 3 = JPEG, 4 = JPEG 2000) and the image (0x5F43).
 */
public class DG5File extends DataGroup {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger("nl.galtatia.euedl.lds");

    private static final int DG5_TAG = 0x67;
    private static final int IMAGE_TYPE_TAG = 0x89;
    private static final int IMAGE_TAG = 0x5F43;
    private static final int TYPE_JPEG = 3;
    private static final int TYPE_JPEG2000 = 4;

    /**
     * Defaults to JPEG when the data group has no usable 0x89 entry. getMimeType answers image/jp2
     * only for the value 4 and image/jpeg for every other value.
     */
    private int imageType = TYPE_JPEG;
    private byte[] image;

    public DG5File(InputStream in) throws IOException {
        TLVInputStream content = readContent(in, DG5_TAG);
        int tag;
        try {
            while (true) {
                tag = content.readTag();
                content.readLength();
                byte[] value = content.readValue();
                // An empty 0x89 value does not set the type; it falls through to the last branch,
                // where it is logged as an unknown tag.
                if (tag == IMAGE_TYPE_TAG && value.length > 0) {
                    imageType = value[0] & 0xFF;
                } else if (tag == IMAGE_TAG) {
                    image = value;
                } else {
                    logger.warning("Skipping unknown tag " + Integer.toHexString(tag) + " in DG5");
                }
            }
        } catch (EOFException e) {
            // End of the DG5 content
        }
    }

    /** The image bytes, or null if the data group holds none. */
    public byte[] getImage() {
        return image;
    }

    public String getMimeType() {
        return imageType == TYPE_JPEG2000 ? "image/jp2" : "image/jpeg";
    }

    @Override
    public int getTag() {
        return DG5_TAG;
    }

    @Override
    public void writeContent(OutputStream out) throws IOException {
        TLVOutputStream tlvOut = out instanceof TLVOutputStream ? (TLVOutputStream) out : new TLVOutputStream(out);
        tlvOut.writeTag(DG5_TAG);
        tlvOut.writeTag(IMAGE_TYPE_TAG);
        // The type is always written as a single byte, even when the source had none, so the
        // default 3 appears in the encoding.
        tlvOut.writeValue(new byte[] { (byte) imageType });
        if (image != null) {
            tlvOut.writeTag(IMAGE_TAG);
            tlvOut.writeValue(image);
        }
        // Closes the 0x67 tag, whose length then covers the inner entries.
        tlvOut.writeValueEnd();
        tlvOut.flush();
    }

    @Override
    public String toString() {
        return "DG5File [" + getMimeType() + ", " + (image == null ? 0 : image.length) + " bytes]";
    }
}
