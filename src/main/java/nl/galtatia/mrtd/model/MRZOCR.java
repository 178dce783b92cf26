/*
 * Carries the MRZ capture details of one session: the camera, the scanned document type as text,
 * whether OCR or manual entry was used, the screen size and two scan durations. It is not
 * Timestamped, so it has no creation time, and every field starts null.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

import nl.galtatia.mrtd.model.mrzocr.Camera;

/**
 * How the MRZ was obtained (camera scan or typed in) and scan statistics.
 */
public class MRZOCR implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Serialising this object throws NotSerializableException if camera or screenResolution holds
     * an instance of a type that is not Serializable.
     */
    private Camera camera;
    private String documentType;
    /**
     * The two flags are set independently. Nothing keeps them mutually exclusive, and nothing
     * requires either one to be set.
     */
    private Boolean manualkeyUsed;
    private Boolean ocrUsed;
    private Dimension screenResolution;
    private Long seenLettersScanTime;
    private Long totalScanTime;

    public Camera getCamera() {
        return camera;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public Boolean getManualkeyUsed() {
        return manualkeyUsed;
    }

    public void setManualkeyUsed(Boolean manualkeyUsed) {
        this.manualkeyUsed = manualkeyUsed;
    }

    public Boolean getOcrUsed() {
        return ocrUsed;
    }

    public void setOcrUsed(Boolean ocrUsed) {
        this.ocrUsed = ocrUsed;
    }

    public Dimension getScreenResolution() {
        return screenResolution;
    }

    public void setScreenResolution(Dimension screenResolution) {
        this.screenResolution = screenResolution;
    }

    public Long getSeenLettersScanTime() {
        return seenLettersScanTime;
    }

    public void setSeenLettersScanTime(Long seenLettersScanTime) {
        this.seenLettersScanTime = seenLettersScanTime;
    }

    public Long getTotalScanTime() {
        return totalScanTime;
    }

    public void setTotalScanTime(Long totalScanTime) {
        this.totalScanTime = totalScanTime;
    }
}
