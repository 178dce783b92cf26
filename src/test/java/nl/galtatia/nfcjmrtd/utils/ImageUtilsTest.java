/*
 * Encodes a 16x24 image of a single colour as JPEG 2000 with ImageIO, decodes it through
 * ImageUtils.read while announcing it as image/jpeg, and checks its size and colour.
 */
package nl.galtatia.nfcjmrtd.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Face images on chips are often JPEG 2000; they are decoded whatever MIME type they are announced with.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void decodesJpeg2000Image() throws Exception {
        BufferedImage image = new BufferedImage(16, 24, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, 0x2060C0);
            }
        }
        ByteArrayOutputStream jp2 = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg2000", jp2);

        Bitmap bitmap = ImageUtils.read(new ByteArrayInputStream(jp2.toByteArray()), "image/jpeg");

        assertEquals(16, bitmap.getWidth());
        assertEquals(24, bitmap.getHeight());
        int pixel = bitmap.getPixel(8, 12);
        // getPixel returns ARGB, so red is bits 16 to 23 and blue bits 0 to 7; each is allowed to
        // be off by up to 4 to absorb lossy coding.
        assertEquals(0x20, (pixel >> 16) & 0xFF, 4);
        assertEquals(0xC0, pixel & 0xFF, 4);
    }
}
