/*
 * Holds a snapshot of camera state and capabilities as a mutable bean, with boxed fields so that
 * null can mark a value that was never set. The constructor hands Camera.class to the Timestamped
 * superclass. Each setter stores the given reference as is, so a set passed in or read back out
 * stays shared with the caller.
 */
package nl.galtatia.mrtd.model.mrzocr;

import java.util.Set;

import nl.galtatia.mrtd.model.Dimension;
import nl.galtatia.mrtd.model.Timestamped;

public class Camera extends Timestamped<Camera> {
    private static final long serialVersionUID = 1L;

    /**
     * Float rather than float, so an unset brightness reads back as null and callers must check
     * for null before unboxing.
     */
    private Float brightness;
    private Float frameRate;
    private Dimension pictureSize;
    private Boolean portrait;
    /**
     * Stays null until its setter is called, so unboxing it straight into an int would throw.
     */
    private Integer previewRotation;
    private Dimension previewSize;
    /**
     * None of the three supported-value sets is created here, so each stays null until its setter
     * is called.
     */
    private Set<Dimension> supportedPictureSizes;
    private Set<Dimension> supportedPreviewSizes;
    private Set<String> supportedFocusModes;
    private Boolean torchUsed;

    public Camera() {
        // Passes its own class up to Timestamped, whose constructor takes the concrete type as an
        // argument.
        super(Camera.class);
    }

    public Float getBrightness() {
        return brightness;
    }

    public void setBrightness(Float brightness) {
        this.brightness = brightness;
    }

    public Float getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(Float frameRate) {
        this.frameRate = frameRate;
    }

    public Dimension getPictureSize() {
        return pictureSize;
    }

    public void setPictureSize(Dimension pictureSize) {
        this.pictureSize = pictureSize;
    }

    public Boolean getPortrait() {
        return portrait;
    }

    public void setPortrait(Boolean portrait) {
        this.portrait = portrait;
    }

    public Integer getPreviewRotation() {
        return previewRotation;
    }

    public void setPreviewRotation(Integer previewRotation) {
        this.previewRotation = previewRotation;
    }

    public Dimension getPreviewSize() {
        return previewSize;
    }

    public void setPreviewSize(Dimension previewSize) {
        this.previewSize = previewSize;
    }

    public Set<String> getSupportedFocusModes() {
        return supportedFocusModes;
    }

    public void setSupportedFocusModes(Set<String> supportedFocusModes) {
        this.supportedFocusModes = supportedFocusModes;
    }

    public Set<Dimension> getSupportedPictureSizes() {
        return supportedPictureSizes;
    }

    public void setSupportedPictureSizes(Set<Dimension> supportedPictureSizes) {
        this.supportedPictureSizes = supportedPictureSizes;
    }

    public Set<Dimension> getSupportedPreviewSizes() {
        return supportedPreviewSizes;
    }

    public void setSupportedPreviewSizes(Set<Dimension> supportedPreviewSizes) {
        this.supportedPreviewSizes = supportedPreviewSizes;
    }

    public Boolean getTorchUsed() {
        return torchUsed;
    }

    public void setTorchUsed(Boolean torchUsed) {
        this.torchUsed = torchUsed;
    }
}
