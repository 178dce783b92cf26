package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;
import nl.galtatia.logging.data.lds.datagroups.icao.dg7.Image;

/**
 * ICAODG7
 *
 * Summary of the displayed signature or usual mark images.
 */
@Setter
@EqualsAndHashCode
@ToString
public class ICAODG7 implements Serializable {

    private static final long serialVersionUID = 439023L;

    /**
     * Array of the displayed images, without their content.
     */
    private Image[] images;
}
