package nl.galtatia.mrtd.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.galtatia.mrtd.util.Completable;

/**
 * An image held in a session: its size, MIME type and encoded data. Subclasses may fetch the data
 * elsewhere (the data is then null).
 */
public class Image implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Decoders registered for all images; getImage picks one by return type.
     */
    private static final List<ImageDecoder<?>> DECODERS = new CopyOnWriteArrayList<>();

    public enum ImageColorSpace {
        UNSPECIFIED,
        RGB24,
        YUV422,
        GRAY8,
        OTHER
    }

    public enum ImageDataType {
        TYPE_PNG("image/png"),
        TYPE_JPEG("image/jpeg");

        private final String mimeType;

        ImageDataType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    private final int width;
    private final int height;
    private final String mimeType;
    private final byte[] data;

    public Image(int width, int height, String mimeType) {
        this(width, height, mimeType, null);
    }

    public Image(int width, int height, ImageDataType type, byte[] data) {
        this(width, height, type.getMimeType(), data);
    }

    protected Image(int width, int height, String mimeType, byte[] data) {
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
        this.data = data;
    }

    public static void addDecoder(ImageDecoder<?> decoder) {
        DECODERS.add(decoder);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * A new stream over the data on each call (it supports mark/reset), or null when this image
     * holds no data.
     */
    public InputStream getImageData() {
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /**
     * Decodes this image with the first registered decoder for the requested type; null when
     * there is none.
     */
    @SuppressWarnings("unchecked")
    public <T> Completable<T> getImage(Class<T> type) {
        for (ImageDecoder<?> decoder : DECODERS) {
            if (decoder.getReturnType() == type) {
                return ((ImageDecoder<T>) decoder).decodeImage(this);
            }
        }
        return null;
    }
}
