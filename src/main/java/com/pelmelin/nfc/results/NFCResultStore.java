package com.pelmelin.nfc.results;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.pelmelin.core.ReadIDData;

import nl.galtatia.mrtd.model.ReadIDSession;

public class NFCResultStore {

    /**
     * Wraps the session and both images, nulls included, in one NFCResult and hands it to
     * ReadIDData.setResult.
     */
    public static void storeResult(@Nullable ReadIDSession session, @Nullable Bitmap faceImage, @Nullable Bitmap signatureImage) {
        NFCResult result = new NFCResult(session, faceImage, signatureImage);

        ReadIDData.setResult(result);
    }

}
