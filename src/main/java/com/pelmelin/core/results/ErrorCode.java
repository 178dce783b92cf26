package com.pelmelin.core.results;

import androidx.annotation.Keep;

/**
 * Errors that a transaction can end with, see {@link com.pelmelin.core.ReadID#getErrors()}.
 */
@Keep
public enum ErrorCode {
    /** The user or the flow cancelled the transaction. */
    CANCELED,
    /** The configuration is missing, the task changed, or the server session expired or was committed. */
    SESSION_EXPIRED,
    /** The app came back later than the configured background timeout. */
    BACKGROUND_TIMEOUT,
    /** The device is offline. */
    CONNECTION_ERROR,
    /** The server could not be reached in time or answered with a server error. */
    SERVER_ERROR,
    /** The server refused the credentials, or the TLS or pinning check failed. */
    AUTHORIZATION_ERROR,
    /** Any other server or session error. */
    UNKNOWN_ERROR,
    /** No access key is known or the document has no chip. */
    NO_CHIP,
    /** The camera permission was denied. */
    CAMERA_PERMISSION_DENIED,
    /** The document is not supported. Kept when another error is set. */
    NOT_SUPPORTED_DOCUMENT,
    /** The document is unknown. Kept when another error is set. */
    UNKNOWN_DOCUMENT,
    /** Reading the chip failed. */
    NFC_ERROR,
    /** Access control (BAC or PACE) with the chip failed. */
    NFC_ACCESS_CONTROL_ERROR,
    /** Passive authentication of the chip data failed. */
    PASSIVE_AUTHENTICATION_ERROR,
    /** Chip or active authentication failed, so the chip may be a clone. */
    CLONE_DETECTION_ERROR,
    /** The document has expired. */
    DOCUMENT_EXPIRED
}
