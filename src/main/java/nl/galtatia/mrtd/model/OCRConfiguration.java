/*
 * Records the scanner settings of one session: the allowed image sizes, whether the default
 * correctness criterion was used, a diligence value, and the focus and scale modes as free text.
 * Every field starts null, and the creation time comes from Timestamped.
 */
package nl.galtatia.mrtd.model;

import java.util.Set;

/**
 * Settings the MRZ scanner ran with.
 */
public class OCRConfiguration extends Timestamped<OCRConfiguration> {

    private static final long serialVersionUID = 1L;

    /**
     * The set is stored by reference, and how it detects duplicates depends on the equals and
     * hashCode of Dimension.
     */
    private Set<Dimension> allowedSizes;
    private Boolean defaultCorrectnessCriterionUsed;
    private Integer diligence;
    /**
     * The focus and scale modes are plain strings, so no value is checked against a fixed list.
     */
    private String focusMode;
    private String scaleMode;

    public OCRConfiguration() {
        super(OCRConfiguration.class);
    }

    public Set<Dimension> getAllowedSizes() {
        return allowedSizes;
    }

    public void setAllowedSizes(Set<Dimension> allowedSizes) {
        this.allowedSizes = allowedSizes;
    }

    public Boolean getDefaultCorrectnessCriterionUsed() {
        return defaultCorrectnessCriterionUsed;
    }

    public void setDefaultCorrectnessCriterionUsed(Boolean defaultCorrectnessCriterionUsed) {
        this.defaultCorrectnessCriterionUsed = defaultCorrectnessCriterionUsed;
    }

    public Integer getDiligence() {
        return diligence;
    }

    public void setDiligence(Integer diligence) {
        this.diligence = diligence;
    }

    public String getFocusMode() {
        return focusMode;
    }

    public void setFocusMode(String focusMode) {
        this.focusMode = focusMode;
    }

    public String getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(String scaleMode) {
        this.scaleMode = scaleMode;
    }
}
