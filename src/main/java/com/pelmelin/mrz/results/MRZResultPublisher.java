/*
 * Wraps the outcome of an MRZ read in an MRZResult and hands it to ReadIDData.setResult in one
 * static call; every argument may be null and is passed through as given.
 */
package com.pelmelin.mrz.results;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.results.NFCAccessKey;

import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.ocr.engine.mrz.MRZData;

public class MRZResultPublisher {

    public static void publish(@Nullable ReadIDSession session, @Nullable MRZData data, @Nullable Bitmap mrzImage, @Nullable Bitmap vizImage, @Nullable NFCAccessKey accessKey) {
        MRZResult result = new MRZResult(session, data, mrzImage, vizImage, accessKey);

        ReadIDData.setResult(result);
    }

}
