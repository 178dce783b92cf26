/*
 * Decodes the body of an image response part into an Android Bitmap, choosing the decoder by its
 * Content-Type without parameters: JPEG 2000 goes through the JJ2000 decoder, WSQ through the
 * JNBIS decoder, and any other type through BitmapFactory. Pixels from the first two decoders are
 * copied into ARGB_8888 bitmaps, and a failed JPEG 2000 or WSQ decode is logged and leaves the
 * image null.
 */
package nl.galtatia.iddoc.connector.http.response;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jmrtd.jj2000.JJ2000Decoder;
import org.jnbis.WSQDecoder;

public class BitmapResponsePart extends MimeResponsePart {
  public static final String JPEG2000_MIME_TYPE = "image/jp2";
  public static final String JPEG2000_ALT_MIME_TYPE = "image/jpeg2000";
  public static final String JPEG_MIME_TYPE = "image/jpeg";
  public static final String WSQ_MIME_TYPE = "image/x-wsq";

  private static final Logger logger = Logger.getLogger("nl.galtatia");

  Bitmap image;

  protected BitmapResponsePart(@NonNull Map<String, List<String>> headers, @NonNull InputStream inputStream) {
    super(headers);
    String contentType = getContentType();

    // If WSQ or J2K fails to decode, set image to null
    if (JPEG2000_MIME_TYPE.equalsIgnoreCase(contentType)
            || JPEG2000_ALT_MIME_TYPE.equalsIgnoreCase(contentType)) {
      try {
        image = fromJ2kBitmap(JJ2000Decoder.decode(inputStream));
      } catch (Throwable t) {
        logger.log(Level.SEVERE, "Caught during J2K decode", t);
      }
    } else if (WSQ_MIME_TYPE.equalsIgnoreCase(contentType)) {
      try {
        image = fromWsqBitmap(WSQDecoder.decode(inputStream));
      } catch (Throwable t) {
        logger.log(Level.SEVERE, "Caught during WSQ decode", t);
      }
    } else {
      // BitmapFactory returns null when it cannot decode the stream, so the image can be null on
      // this path too.
      image = BitmapFactory.decodeStream(inputStream);
    }
  }

  @NonNull
  private static Bitmap fromJ2kBitmap(@NonNull org.jmrtd.jj2000.Bitmap j2kBitmap) {
    int height = j2kBitmap.getHeight();
    int width = j2kBitmap.getWidth();
    int[] pixels = j2kBitmap.getPixels();

    // The pixel array is read with stride equal to width, so its rows must lie back to back with
    // no padding.
    return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
  }

  @NonNull
  private static Bitmap fromWsqBitmap(@NonNull org.jnbis.Bitmap wsqBitmap) {
    byte[] wsqPixels = wsqBitmap.getPixels();
    int[] pixels = new int[wsqPixels.length];
    // Each grey byte is masked with 0xFF to undo sign extension, then copied into red, green and
    // blue under full alpha; for example the byte -128 (0x80) becomes 0xFF808080.
    for (int i = 0; i < wsqPixels.length; ++i) {
      // Greyscale -> ARGB
      pixels[i] = 0xFF << 24 | (wsqPixels[i] & 0xFF) << 16 | (wsqPixels[i] & 0xFF) << 8 | wsqPixels[i] & 0xFF;
    }
    int height = wsqBitmap.getHeight();
    int width = wsqBitmap.getWidth();

    return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
  }

  @Nullable
  public Bitmap getImage() {
    return image;
  }
}
