package nl.galtatia.logging;

/**
 * The phases of an NFC read, in the order the reader runs them. Performance metrics and status word
 * counts are logged per phase.
 */
public enum NFCReaderPhase {
    ACCESS_CONTROL,
    LDS_BUFFERING,
    VERIFICATION,
    DOCUMENT
}
