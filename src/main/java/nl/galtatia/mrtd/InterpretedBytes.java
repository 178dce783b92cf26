package nl.galtatia.mrtd;

/**
 * The raw bytes of a file together with their parsed form (null when they could not be parsed).
 */
public class InterpretedBytes<T> {

    private final byte[] rawBytes;
    private final T interpretedObject;

    public InterpretedBytes(byte[] rawBytes, T interpretedObject) {
        this.rawBytes = rawBytes;
        this.interpretedObject = interpretedObject;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public T getInterpretedObject() {
        return interpretedObject;
    }
}
