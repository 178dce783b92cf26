package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;
import nl.galtatia.logging.data.lds.datagroups.icao.dg7.Image;

/**
 * ICAODG2
 *
 * Summary of the face images.
 */
@Setter
@EqualsAndHashCode
@ToString
public class ICAODG2 implements Serializable {

    private static final long serialVersionUID = 439022L;

    /**
     * Integer representing the number of face infos.
     */
    private Integer faceInfoCount;

    /**
     * Array of the face images, without their content.
     */
    private Image[] images;
}
