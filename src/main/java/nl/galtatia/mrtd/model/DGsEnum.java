/*
 * Names the sixteen data groups DG1 to DG16 as constants.
 */
package nl.galtatia.mrtd.model;

/**
 * ICAO data groups.
 */
public enum DGsEnum {
    DG1, DG2, DG3, DG4, DG5, DG6, DG7, DG8, DG9, DG10, DG11, DG12, DG13, DG14, DG15, DG16
}
