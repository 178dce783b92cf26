/*
 * Immutable holder for one driving category with its issuance and expiry dates. Each date is kept
 * three ways: the raw string, a full Date and an interpreted display string. All values are set
 * once in the constructor and nothing is derived or checked here, so the three forms of a date
 * agree only if the caller makes them agree.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One driving licence category with its dates: as on the document, as full dates and as
 * display text.
 */
public class CategoryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String drivingCategory;
    private final String dateOfIssuance;
    /**
     * Date is mutable and the getters return the stored object, so a caller can change this holder
     * through them.
     */
    private final Date fullDateOfIssuance;
    private final String interpretedDateOfIssuance;
    private final String dateOfExpiry;
    private final Date fullDateOfExpiry;
    private final String interpretedDateOfExpiry;

    /**
     * The order is raw, full and interpreted for issuance, then the same for expiry. Swapping two
     * of the strings still compiles.
     */
    public CategoryInfo(String drivingCategory, String dateOfIssuance, Date fullDateOfIssuance, String interpretedDateOfIssuance,
                        String dateOfExpiry, Date fullDateOfExpiry, String interpretedDateOfExpiry) {
        this.drivingCategory = drivingCategory;
        this.dateOfIssuance = dateOfIssuance;
        this.fullDateOfIssuance = fullDateOfIssuance;
        this.interpretedDateOfIssuance = interpretedDateOfIssuance;
        this.dateOfExpiry = dateOfExpiry;
        this.fullDateOfExpiry = fullDateOfExpiry;
        this.interpretedDateOfExpiry = interpretedDateOfExpiry;
    }

    public String getDrivingCategory() {
        return drivingCategory;
    }

    public String getDateOfIssuance() {
        return dateOfIssuance;
    }

    public Date getFullDateOfIssuance() {
        return fullDateOfIssuance;
    }

    public String getInterpretedDateOfIssuance() {
        return interpretedDateOfIssuance;
    }

    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

    public Date getFullDateOfExpiry() {
        return fullDateOfExpiry;
    }

    public String getInterpretedDateOfExpiry() {
        return interpretedDateOfExpiry;
    }
}
