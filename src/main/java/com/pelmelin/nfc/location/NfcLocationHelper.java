/*
 * Wraps the NFC location library's lookups: the document location is built from the stored
 * document info, and the device location is passed straight through.
 */
package com.pelmelin.nfc.location;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.DocumentInfo;

import nl.galtatia.nfcjmrtd.NFCLocation.NFCLocationManager;

/**
 * Helper class to get {@link NFCLocationManager.DeviceNFCLocation} and
 * {@link NFCLocationManager.DocumentNFCLocation} objects.
 */
public class NfcLocationHelper {

    @NonNull
    public static NFCLocationManager.DocumentNFCLocation getDocumentNfcLocation(@NonNull Context context) {
        // Without stored info an empty DocumentInfo is used, so the lookup still runs.
        DocumentInfo documentInfo = ReadIDData.getDocumentInfo() != null ? ReadIDData.getDocumentInfo() : new DocumentInfo();

        String documentCode = documentInfo.getDocumentCode();
        // Only the document code is replaced with an empty string when null; the other fields are
        // passed as they are.
        documentCode = documentCode != null ? documentCode : "";

        return NFCLocationManager.getDocumentNFCLocation(context,
                documentCode,
                documentInfo.getIssuingCountry(),
                documentInfo.getDateOfBirth(),
                documentInfo.getDateOfExpiry());
    }

    @NonNull
    public static NFCLocationManager.DeviceNFCLocation getDeviceNfcLocation(@NonNull Context context) {
        return NFCLocationManager.getDeviceNFCLocation(context);
    }
}
