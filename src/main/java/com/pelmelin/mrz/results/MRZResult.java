/*
 * Holds the outcome of one MRZ read: the parsed MRZData, the MRZ and VIZ bitmaps and an NFC access
 * key, with the session passed to BaseResult. Fields are set once in the package-private
 * constructor and only read afterwards.
 */
package com.pelmelin.mrz.results;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.pelmelin.core.results.BaseResult;
import com.pelmelin.core.results.NFCAccessKey;

import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.ocr.engine.mrz.MRZData;

@Keep
public class MRZResult extends BaseResult {

    private MRZData mrzData;
    private Bitmap mrzImage;
    private Bitmap vizImage;
    private NFCAccessKey nfcAccessKey;

    MRZResult(@Nullable ReadIDSession session, @Nullable MRZData data, @Nullable Bitmap mrzImage, @Nullable Bitmap vizImage, @Nullable NFCAccessKey accessKey) {
        super(session);

        this.mrzData = data;
        this.mrzImage = mrzImage;
        this.vizImage = vizImage;
        this.nfcAccessKey = accessKey;
    }

    /**
     * Each getter returns exactly what the constructor received, so any of them may be null.
     */
    @Nullable
    public MRZData getMRZData() {
        return mrzData;
    }

    @Nullable
    public Bitmap getMRZImage() {
        return mrzImage;
    }

    @Nullable
    public Bitmap getVIZImage() {
        return vizImage;
    }

    @Nullable
    public NFCAccessKey getNfcAccessKey() {
        return nfcAccessKey;
    }

}
