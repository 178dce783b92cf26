package nl.galtatia.logging.data.lds.datagroups.edl;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * EDLDG5
 *
 * Summary of the signature or usual mark image of the holder, without its content.
 */
@Setter
@EqualsAndHashCode
@ToString
public class EDLDG5 implements Serializable {

    private static final long serialVersionUID = 528302L;

    /**
     * Integer representing the length of the image in bytes.
     */
    private Integer imageLength;

    /**
     * String representing the MIME type of the image.
     */
    private String mimeType;

    /**
     * Boolean indicating whether an image is present.
     */
    private Boolean signaturePresent;
}
