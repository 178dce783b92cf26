/*
 * Holds the result of reading a machine-readable zone: the recognised text, its layout type and an
 * optional image. Instances come only from the withMRZ factory, which checks the text length
 * against the type before filling the fields, because there are no setters.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class OCRSession implements Serializable {

    private static final long serialVersionUID = -1L;
    private Image mrzImage;
    private String mrz;
    /**
     * Package-private, unlike the other fields, so code in the same package can read or set it
     * directly.
     */
    MRZType mrzType;

    public enum MRZType {
        TD1, TD2, TD3, CUSTOM, EDL
    }

    public MRZType getMRZType() {
        return this.mrzType;
    }

    public String getMRZ() {
        return mrz;
    }

    public Image getMRZImage() {
        return this.mrzImage;
    }

    public static OCRSession withMRZ(MRZType type, String mrz, Image mrzImage) {
        // These checks run only when the JVM has assertions enabled; otherwise a null type fails
        // at the switch and a null mrz fails at the first length() call.
        assert (type != null) : "Type cannot be null";
        assert (mrz != null) : "MRZ cannot be null";

        OCRSession session;
        session = new OCRSession();
        switch(type) {
            case TD1:
                // The required lengths count newline separators as characters, so an extra or
                // missing line break fails the check. CUSTOM accepts any length, including zero.
                if(mrz.length() != 92) {
                    throw new IllegalArgumentException("MRZ type TD1 should be 92 characters long including 2 newlines");
                }
                break;
            case TD2:
                if(mrz.length() != 73) {
                    throw new IllegalArgumentException("MRZ type TD2 should be 73 characters long including 1 newline");
                }
                break;
            case TD3:
                if(mrz.length() != 89) {
                    throw new IllegalArgumentException("MRZ type TD3 should be 89 characters long including 1 newline");
                }
                break;
            case EDL:
                if(mrz.length() != 30) {
                    throw new IllegalArgumentException("MRZ type EDL should be 30 characters long");
                }
                break;
            case CUSTOM:
                break;
            default:
                throw new IllegalArgumentException("Unknown MRZ type");
        }
        session.mrzType = type;
        session.mrz = mrz;
        session.mrzImage = mrzImage;
        return session;
    }
}
