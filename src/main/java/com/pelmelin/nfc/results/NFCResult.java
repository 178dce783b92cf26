package com.pelmelin.nfc.results;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.pelmelin.core.results.BaseResult;

import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * Holds one finished chip read: the session and the face and signature images read from the chip.
 * Any of them may be null.
 */
@Keep
public class NFCResult extends BaseResult {

    private Bitmap faceImage;
    private Bitmap signatureImage;

    /**
     * Package-private, so instances are built only in this package, as NFCResultStore does.
     */
    NFCResult(@Nullable ReadIDSession session, @Nullable Bitmap faceImage, @Nullable Bitmap signatureImage) {
        super(session);

        this.faceImage = faceImage;
        this.signatureImage = signatureImage;
    }

    @Nullable
    public Bitmap getFaceImage() {
        return faceImage;
    }

    @Nullable
    public Bitmap getSignatureImage() {
        return signatureImage;
    }

}
