package nl.galtatia.mrtd.model;

/**
 * The kind of document on the chip: an ICAO 9303 travel document or an EU driving licence.
 */
public enum DocumentType {
    ICAO_MRTD,
    EU_EDL
}
