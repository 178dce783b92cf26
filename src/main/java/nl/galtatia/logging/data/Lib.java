package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lib
 *
 * Versions and configurations of the libraries used for the read. Only the OCR configuration has
 * a getter, so it can be fetched and filled in.
 */
@Setter
@EqualsAndHashCode
@ToString
public class Lib implements Serializable {

    private static final long serialVersionUID = 731592L;

    /**
     * String representing the version of the core library.
     */
    private String coreVersion;

    /**
     * String representing the ISO country code of the current mobile network.
     */
    private String mobileCountryCode;

    /**
     * MRTDConfiguration the NFC reader was configured with.
     */
    private MRTDConfiguration MRTDConfiguration;

    /**
     * String representing the version of the NFC library.
     */
    private String NFCVersion;

    /**
     * OCRConfiguration the OCR view was configured with.
     */
    @Getter
    private OCRConfiguration OCRConfiguration;

    /**
     * String representing the version of the OCR library.
     */
    private String OCRVersion;
}
