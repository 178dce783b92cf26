package nl.galtatia.mrtd.util;

/**
 * A result that arrives later: it is handed to the success handler, or its failure to the error
 * handler.
 *
 * @param <T> the type of the result
 */
public interface Completable<T> extends Cancellable {

    void andThen(SuccessHandler<T> successHandler, ErrorHandler errorHandler);

    @Override
    void cancel();
}
