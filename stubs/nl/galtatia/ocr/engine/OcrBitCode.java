package nl.galtatia.ocr.engine;

/**
 * Stand-in for the compiled RenderScript bitcode of the "ocr" script that {@link OcrScript} binds. The real kernel
 * (binarisation, connected components, the angle sweep, box extraction and the OCR-B character classifier) is not
 * part of this project and can't be written from its callers, so this holds no bitcode: creating the script with it
 * fails at run time (in the OCR engine's threads), so the camera scan recognises nothing and manual input is the
 * way to enter the MRZ.
 */
final class OcrBitCode {

    private OcrBitCode() {
    }

    static byte[] getBitCode32() {
        return new byte[0];
    }

    static byte[] getBitCode64() {
        return new byte[0];
    }
}
