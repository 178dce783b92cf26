/*
 * Serializable snapshot of camera settings, filled through Lombok setters and compared by value
 * via Lombok equals, hashCode and toString.
 */
package nl.galtatia.logging.data.mrzocr;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;
import nl.galtatia.logging.data.Dimension;

@Setter
@EqualsAndHashCode
@ToString
public class Camera implements Serializable {
    private static final long serialVersionUID = 154509L;

    private Float brightness;
    private Float frameRate;
    private Boolean portrait;
    private Integer previewRotation;
    private Dimension previewSize;
    /**
     * Lombok compares these array fields by content rather than by identity.
     */
    private String[] supportedFocusModes;
    private Dimension[] supportedPictureSizes;
    private Dimension[] supportedPreviewSizes;
    private Boolean torchUsed;
}
