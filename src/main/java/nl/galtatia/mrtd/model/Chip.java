/*
 * Timestamped record of what is known about the detected chip: its technology types, whether it
 * was read and whether extended-length APDUs are supported.
 */
package nl.galtatia.mrtd.model;

import java.util.Set;

/**
 * What is known about the chip found.
 */
public class Chip extends Timestamped<Chip> {

    private static final long serialVersionUID = 1L;

    private Set<ChipType> chipTypes;
    /**
     * These are boxed Booleans, so each stays null until set, and null is distinct from false.
     * Unboxing a null value throws an exception.
     */
    private Boolean chipRead;
    private Boolean extendedLengthAPDUSupported;

    public Chip() {
        super(Chip.class);
    }

    public Set<ChipType> getChipTypes() {
        return chipTypes;
    }

    public void setChipTypes(Set<ChipType> chipTypes) {
        this.chipTypes = chipTypes;
    }

    public Boolean getChipRead() {
        return chipRead;
    }

    public void setChipRead(Boolean chipRead) {
        this.chipRead = chipRead;
    }

    public Boolean getExtendedLengthAPDUSupported() {
        return extendedLengthAPDUSupported;
    }

    public void setExtendedLengthAPDUSupported(Boolean extendedLengthAPDUSupported) {
        this.extendedLengthAPDUSupported = extendedLengthAPDUSupported;
    }
}
