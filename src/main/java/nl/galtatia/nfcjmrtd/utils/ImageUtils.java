package nl.galtatia.nfcjmrtd.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jmrtd.jj2000.JJ2000Decoder;
import org.jnbis.WSQDecoder;

/**
 * Image Utilities
 */
public class ImageUtils {

  private static final Logger logger = java.util.logging.Logger.getLogger("nl.galtatia");

  private ImageUtils() {
  }

  /**
   * Reads an image from a {@link InputStream}.
   *
   * @param in       the image data
   * @param mimeType the MIME type.
   * @return a {@link Bitmap} instance or {@code null} if the image was not readable.
   * @throws IOException on I/O Errors during reading.
   */
  public static Bitmap read(@NonNull InputStream in, @NonNull String mimeType) throws IOException {
    // Every decode attempt rewinds to this mark, so the stream must support mark/reset after a
    // full read. An IOException from reset propagates to the caller.
    in.mark(0);

    // Copied into an ArrayList because the list from Arrays.asList cannot shrink or grow.
    List<String> mimeTypes = new ArrayList<>(Arrays.asList(
      "image/jpeg",
      "image/jp2",
      "image/jpeg2000",
      "image/x-wsq"
    ));
    // Try the given MIME type first, then the others
    mimeTypes.remove(mimeType);
    // Removing first keeps a known type from being tried twice. An unknown type such as
    // "image/png" stays first and goes to BitmapFactory. The removal is case-sensitive, so
    // "IMAGE/JP2" is tried first and "image/jp2" again later.
    mimeTypes.add(0, mimeType);

    for (String mt : mimeTypes) {
      in.reset();
      if ("image/jp2".equalsIgnoreCase(mt) || "image/jpeg2000".equalsIgnoreCase(mt)) {
        // Throwable is caught so that a failing decoder moves on to the next type instead of
        // ending the loop.
        try {
          Bitmap bitmap = convertJ2kBitmap(JJ2000Decoder.decode(in));
          if (bitmap != null) {
            return bitmap;
          }
        } catch (Throwable t) {
          logger.log(Level.SEVERE, "Caught during J2K decode", t);
        }
      } else if ("image/x-wsq".equalsIgnoreCase(mt)) {
        try {
          Bitmap bitmap = convertWsqBitmap(WSQDecoder.decode(in));
          if (bitmap != null) {
            return bitmap;
          }
        } catch (Throwable t) {
          logger.log(Level.SEVERE, "Caught during WSQ decode", t);
        }
      } else {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap != null) {
          return bitmap;
        }
      }
    }

    // Reached only when every type was tried and none produced a Bitmap.
    return null;
  }

  /**
   * Converts a JJ2000Bitmap to a {@link Bitmap}.
   *
   * @param bitmap the JJ2000Bitmap instance.
   * @return a {@link Bitmap} instance.
   */
  private static Bitmap convertJ2kBitmap(@NonNull org.jmrtd.jj2000.Bitmap bitmap) {
    // Pixels are taken as packed ARGB ints, row by row, with the stride equal to the width.
    return Bitmap.createBitmap(bitmap.getPixels(), 0, bitmap.getWidth(), bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
  }

  /**
   * Converts a org.jnbis.Bitmap to a {@link Bitmap}.
   *
   * @param bitmap the org.jnbis.Bitmap instance.
   * @return a {@link Bitmap} instance.
   */
  private static Bitmap convertWsqBitmap(@NonNull org.jnbis.Bitmap bitmap) {
    byte[] px = bitmap.getPixels();
    int[] ints = new int[px.length];
    for (int i = 0; i < px.length; i++) {
      // Each grey byte is masked to 0–255 and copied into R, G and B with full alpha, so 0x80
      // becomes 0xFF808080.
      ints[i] = (255 << 24) | ((int) ((px[i]) & 255) << 16) | ((int) ((px[i]) & 255) << 8) | ((int) ((px[i]) & 255));
    }
    return Bitmap.createBitmap(ints, 0, bitmap.getWidth(), bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
  }

  /**
   * Returns a JPEG image as byte array.
   *
   * @param bitmap the image.
   * @return the JPEG encoded bytes, or {@code null} if the conversion failed.
   */
  public static byte[] toJPEGBytes(@NonNull Bitmap bitmap) {
    try {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bOut);
      // Closing a ByteArrayOutputStream has no effect, and the bytes stay readable afterwards.
      bOut.close();
      return bOut.toByteArray();
    } catch (IOException ioe) {
      logger.log(Level.WARNING, "Could not convert to JPEG", ioe);
      return null;
    }
  }
}
