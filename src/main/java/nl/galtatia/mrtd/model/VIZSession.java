package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Images of the visual inspection zone (front and back of the document).
 */
public class VIZSession implements Serializable {

    private static final long serialVersionUID = 1L;

    private Image frontImage;
    private Image backImage;

    public Image getFrontImage() {
        return frontImage;
    }

    public void setFrontImage(Image frontImage) {
        this.frontImage = frontImage;
    }

    public Image getBackImage() {
        return backImage;
    }

    public void setBackImage(Image backImage) {
        this.backImage = backImage;
    }
}
