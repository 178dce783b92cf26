/*
 * Serializable OCR settings with Lombok setters, equals, hashCode and toString but no getters;
 * every field stays null until set.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@EqualsAndHashCode
public class OCRConfiguration implements Serializable {
    private static final long serialVersionUID = 546890L;

    private Dimension[] allowedSizes;
    private Boolean defaultCorrectnessCriterionUsed;
    private Integer diligence;
    private String focusMode;
    private String scaleMode;
}
