/*
 * Records, for one session, the version strings of the core, NFC and OCR parts, a mobile country
 * code, and the chip reader and scanner settings in use. Every field starts null and is filled
 * through plain setters. The creation time comes from Timestamped at construction, so toString
 * gives Lib followed by that time.
 */
package nl.galtatia.mrtd.model;

/**
 * Versions and configuration of the library parts used in a session.
 */
public class Lib extends Timestamped<Lib> {

    private static final long serialVersionUID = 1L;

    private String coreVersion;
    private String mobileCountryCode;
    private String NFCVersion;
    private String OCRVersion;
    /**
     * Each held configuration is Timestamped itself and keeps its own creation time, apart from
     * this object's. The setters store the given reference, so later changes to that object show
     * here too.
     */
    private MRTDConfiguration mrtdConfiguration;
    private OCRConfiguration ocrConfiguration;

    public Lib() {
        super(Lib.class);
    }

    public String getCoreVersion() {
        return coreVersion;
    }

    public void setCoreVersion(String coreVersion) {
        this.coreVersion = coreVersion;
    }

    public String getMobileCountryCode() {
        return mobileCountryCode;
    }

    public void setMobileCountryCode(String mobileCountryCode) {
        this.mobileCountryCode = mobileCountryCode;
    }

    public String getNFCVersion() {
        return NFCVersion;
    }

    public void setNFCVersion(String NFCVersion) {
        this.NFCVersion = NFCVersion;
    }

    public String getOCRVersion() {
        return OCRVersion;
    }

    public void setOCRVersion(String OCRVersion) {
        this.OCRVersion = OCRVersion;
    }

    public MRTDConfiguration getMRTDConfiguration() {
        return mrtdConfiguration;
    }

    public void setMRTDConfiguration(MRTDConfiguration mrtdConfiguration) {
        this.mrtdConfiguration = mrtdConfiguration;
    }

    public OCRConfiguration getOCRConfiguration() {
        return ocrConfiguration;
    }

    public void setOCRConfiguration(OCRConfiguration ocrConfiguration) {
        this.ocrConfiguration = ocrConfiguration;
    }
}
