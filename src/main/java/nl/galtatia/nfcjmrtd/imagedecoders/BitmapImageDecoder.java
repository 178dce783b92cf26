package nl.galtatia.nfcjmrtd.imagedecoders;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.ImageDecoder;
import nl.galtatia.mrtd.util.Completable;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;
import nl.galtatia.nfcjmrtd.utils.ImageUtils;

/**
 * Decodes images to Bitmap instances.
 */
public class BitmapImageDecoder implements ImageDecoder<Bitmap> {

  private static final Logger logger = java.util.logging.Logger.getLogger("nl.galtatia");

  /**
   * Return Type Specification
   *
   * @return The Class of the type this ImageDecoder returns from it's {@link #decodeImage(Image)} method
   */
  @NonNull
  @Override
  public Class<Bitmap> getReturnType() {
    return Bitmap.class;
  }

  /**
   * Given an {@link Image}, decodes it and returns a {@link Completable} which delivers
   * the decoded Bitmap or the decoding error.
   *
   * @param image the image to decode
   * @return A Completable
   */
  @NonNull
  @Override
  public Completable<Bitmap> decodeImage(@NonNull Image image) {
    return new DecodeCompletable(image);
  }

  /**
   * Decodes eagerly in the constructor, so the work runs on the thread that calls decodeImage.
   * andThen only hands over the stored outcome and may be called more than once.
   */
  private class DecodeCompletable implements Completable<Bitmap> {
    private boolean cancelled = false;
    private Bitmap bitmap = null;
    private Exception failure = null;

    public DecodeCompletable(@NonNull Image image) {
      try {
        // A null from ImageUtils.read (no decoder accepted the data) leaves failure null, so it
        // reaches onSuccess as a null Bitmap.
        bitmap = ImageUtils.read(image.getImageData(), image.getMimeType());
      } catch (IOException ioe) {
        logger.log(Level.SEVERE, "Exception decoding image", ioe);
        failure = ioe;
      }
    }

    /**
     * Passes the decoded image or the decoding error to the given handlers, unless cancelled.
     *
     * @param success The Success Handler that the image must be passed to when the image has been decoded.
     * @param failure The Error Handler where errors must be passed.
     */
    @Override
    public void andThen(@NonNull SuccessHandler<Bitmap> success, @NonNull ErrorHandler failure) {
      // Cancelling only suppresses delivery to both handlers, because decoding has already
      // finished by this point.
      if (!cancelled) {
        if (this.failure == null) {
          success.onSuccess(bitmap);
        } else {
          // The parameter shadows the field, so this.failure is the stored IOException.
          failure.onError(this.failure);
        }
      }
    }

    /**
     * Signals that this operation must be cancelled.
     */
    @Override
    public void cancel() {
      cancelled = true;
    }
  }
}
