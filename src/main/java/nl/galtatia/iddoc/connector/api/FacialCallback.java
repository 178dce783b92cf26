package nl.galtatia.iddoc.connector.api;

import nl.galtatia.iddoc.connector.data.VerifyToken;
import nl.galtatia.iddoc.connector.data.VerifyTokenValidation;

/**
 * Results of polling for a facial verification token and for its validation. Every call arrives
 * on the main thread.
 */
public interface FacialCallback {
    void onVerifyTokenResult(VerifyToken verifyToken);

    void onVerifyTokenError(Throwable throwable);

    void onVerifyTokenValidationResult(VerifyTokenValidation verifyTokenValidation);

    void onVerifyTokenValidationError(Throwable throwable);
}
