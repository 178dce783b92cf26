package nl.galtatia.ocr.mrzocrview;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import nl.galtatia.ocr.engine.OCRResult;

/**
 * Decides whether an OCR result is good enough to be passed on to the listener of MRZOCRView,
 * which calls it on its OCR thread.
 */
@Keep
public interface CorrectnessCriterion {

    /**
     * @param result the OCR result of the latest frames.
     * @return true when the result is to be reported.
     */
    boolean isCorrect(@NonNull OCRResult result);
}
