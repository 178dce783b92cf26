/*
 * Checked exception that carries only a caller-supplied message, with no cause or status.
 */
package nl.galtatia.iddoc.connector.http;

import androidx.annotation.NonNull;

public class NoResultException extends Exception {
    public NoResultException(@NonNull String message) {
        super(message);
    }
}
