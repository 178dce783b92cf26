/*
 * Stand-in for org.jmrtd.jj2000.JJ2000Decoder (jmrtd's JPEG 2000 add-on, which has no served
 * artifact). It hands the decoding on to the JPEG 2000 ImageIO plug-in of
 * com.github.jai-imageio:jai-imageio-jpeg2000.
 */
package org.jmrtd.jj2000;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class JJ2000Decoder {

    private JJ2000Decoder() {
    }

    /**
     * Decodes a JPEG 2000 image (JP2 file or raw codestream).
     *
     * @throws IOException when the data is not a decodable JPEG 2000 image
     */
    public static Bitmap decode(InputStream in) throws IOException {
        ImageInputStream iis = ImageIO.createImageInputStream(in);
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg2000");
            if (!readers.hasNext()) {
                throw new IOException("No JPEG 2000 reader available");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis);
                BufferedImage image = reader.read(0);
                int width = image.getWidth();
                int height = image.getHeight();
                int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
                return new Bitmap(pixels, width, height);
            } catch (RuntimeException e) {
                throw new IOException("Could not decode JPEG 2000 image", e);
            } finally {
                reader.dispose();
            }
        } finally {
            iis.close();
        }
    }
}
