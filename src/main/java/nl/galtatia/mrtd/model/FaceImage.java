/*
 * An Image that also records colour space and source type. These two values are final and set only
 * in the constructor, while width, height, mime type and data go to the Image constructor.
 */
package nl.galtatia.mrtd.model;

/**
 * A portrait of the holder, with where it came from.
 */
public class FaceImage extends Image {

    private static final long serialVersionUID = 1L;

    public enum SourceType {
        UNSPECIFIED,
        STATIC_PHOTO_UNKNOWN_SOURCE,
        STATIC_PHOTO_DIGITAL_CAM,
        STATIC_PHOTO_SCANNER,
        VIDEO_FRAME_UNKNOWN_SOURCE,
        VIDEO_FRAME_ANALOG_CAM,
        VIDEO_FRAME_DIGITAL_CAM,
        UNKNOWN
    }

    private final ImageColorSpace colorSpace;
    private final SourceType sourceType;

    /**
     * No argument is checked here, so colorSpace and sourceType may be null.
     */
    public FaceImage(int width, int height, String mimeType, ImageColorSpace colorSpace, SourceType sourceType, byte[] data) {
        super(width, height, mimeType, data);
        this.colorSpace = colorSpace;
        this.sourceType = sourceType;
    }

    public ImageColorSpace getColorSpace() {
        return colorSpace;
    }

    public SourceType getSourceType() {
        return sourceType;
    }
}
