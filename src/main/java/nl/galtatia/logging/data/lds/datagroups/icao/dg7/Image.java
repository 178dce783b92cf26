/*
 * Serializable value holding an image's height, width, MIME type and record length. There are no
 * setters, so fields are fixed once built through the factory, and Lombok equality compares all
 * four fields.
 */
package nl.galtatia.logging.data.lds.datagroups.icao.dg7;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class Image implements Serializable {
    private static final long serialVersionUID = 516624L;
    private Integer height;
    private String mimetype;
    private Long recordLength;
    private Integer width;


    private Image(Integer height, String mimetype, Long recordLength, Integer width) {
        this.height = height;
        this.mimetype = mimetype;
        this.recordLength = recordLength;
        this.width = width;
    }

    /**
     * Passes each argument through unchanged, and accepts nulls.
     */
    public static Image of(Integer height, String mimetype, Long recordLength, Integer width){
        return new Image(height, mimetype, recordLength, width);
    }


}
