package nl.galtatia.mrtd;

/**
 * Lets a key holder outside the reader (e.g. a server) drive EAC Chip Authentication.
 */
public interface EACCACallbacks {

    /** Called with the raw DG14 as soon as it has been read. */
    void handleDG14(byte[] dg14);

    /**
     * Gives the blinded CA parameters for the chip with this DG14, or null to leave EAC-CA
     * unchecked.
     */
    BlindedCAParameters getCAChallenge(byte[] dg14);
}
