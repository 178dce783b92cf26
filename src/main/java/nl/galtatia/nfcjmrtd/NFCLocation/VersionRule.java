/*
 * One location rule for an issuer, with optional dates, from the rules JSON.
 */
package nl.galtatia.nfcjmrtd.NFCLocation;

class VersionRule {
    String location;
    String firstIssuedDate;
    String invalidDate;
    ValidityRange[] validity;
}
