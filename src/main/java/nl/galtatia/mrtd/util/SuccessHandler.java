/*
 * Receives the result of a pending operation once it has succeeded.
 */
package nl.galtatia.mrtd.util;

public interface SuccessHandler<T> {

    void onSuccess(T result);
}
