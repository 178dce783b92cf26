package nl.galtatia.nfcjmrtd.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * I/O Utilities
 */
public class IOUtils {

  private IOUtils() {
  }

  /**
   * Read all Bytes from an InputStream
   *
   * @param in The InputStream to read
   * @return All bytes from the stream as a ByteArray
   * @throws IOException If an I/O Error occurs during read
   */
  public static byte[] readBytes(InputStream in) throws IOException {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    byte[] buf = new byte[16 * 1024];
    int read;
    // Reads in 16 KiB chunks until end of stream. The stream stays open, and the caller must close
    // it.
    while ((read = in.read(buf, 0, buf.length)) != -1) {
      bOut.write(buf, 0, read);
    }
    bOut.flush();
    return bOut.toByteArray();
  }

}
