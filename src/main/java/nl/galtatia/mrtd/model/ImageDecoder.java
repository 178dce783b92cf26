package nl.galtatia.mrtd.model;

import nl.galtatia.mrtd.util.Completable;

/**
 * Turns the data of an {@link Image} into an object of one type (e.g. an Android Bitmap).
 *
 * @param <T> the type produced
 */
public interface ImageDecoder<T> {

    Class<T> getReturnType();

    Completable<T> decodeImage(Image image);
}
