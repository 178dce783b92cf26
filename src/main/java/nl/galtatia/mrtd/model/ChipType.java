package nl.galtatia.mrtd.model;

/**
 * Chip technologies. The names equal the simple class names of the Android tag technologies
 * (android.nfc.tech.*), so ChipType.valueOf(tech.getSimpleName()) works.
 */
public enum ChipType {
    IsoDep,
    MifareClassic,
    MifareUltralight,
    Ndef,
    NdefFormatable,
    NfcA,
    NfcB,
    NfcBarcode,
    NfcF,
    NfcV,
    Unknown
}
