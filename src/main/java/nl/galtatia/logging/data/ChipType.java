package nl.galtatia.logging.data;

/**
 * NFC technologies a tag reports. Arrays.sort and TreeSet order by declaration, so this order is
 * also the order in which chip types are logged. Gson writes the constant name.
 */
public enum ChipType {
    ISO_DEP,
    MIFARE_CLASSIC,
    MIFARE_ULTRA_LIGHT,
    NDEF,
    NDEF_FORMATABLE,
    NFC_A,
    NFC_B,
    NFC_BARCODE,
    NFC_F,
    NFC_V,
    UNKNOWN
}
