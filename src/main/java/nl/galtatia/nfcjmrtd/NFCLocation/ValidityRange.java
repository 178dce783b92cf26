/*
 * One age band and year shift taken from the passport rules JSON.
 */
package nl.galtatia.nfcjmrtd.NFCLocation;

class ValidityRange {
    Integer maxValidity;
    Integer minAge;
    Integer maxAge;
}
