/*
 * Lists the three access control kinds: BAC, PACE and EACTA.
 */
package nl.galtatia.mrtd.model;

public enum AccessControlType {
    BAC,
    PACE,
    EACTA
}
