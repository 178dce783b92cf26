package com.pelmelin.core.results;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.pelmelin.core.configuration.DocumentType;

import java.io.Serializable;

/**
 * This class supports scanning the NFC chip present in an ID document using the Card Access Number (CAN).
 *
 * Provide this class to the ReadID SDK to scan the NFC chip of an ID document:
 * <pre>{@code
 * CANNFCAccessKey nfcAccessKey = new CANNFCAccessKey(
 *     "123456",           // can
 *     DocumentType.ID_CARD // documentType
 * );
 * }</pre>
 */
@Keep
public class CANNFCAccessKey extends NFCAccessKey implements Serializable {

    /**
     * Public and mutable even though a getter exists; the constructor stores the CAN as given,
     * without any length or digit check.
     */
    @NonNull
    public String can;

    /**
     * This constructor will be used to supply arguments to start a NFC flow.
     *
     * @param can           The Card Access Number (CAN) of the ID document to use for scanning the NFC chip
     * @param documentType  The type of the ID document to scan (passport, ID card or driver's license)
     */
    public CANNFCAccessKey(@NonNull String can, @NonNull DocumentType documentType) {
        // Only passport, ID card and driver's license are accepted; any other type, including
        // null, throws before any field is assigned.
        if (documentType == DocumentType.PASSPORT || documentType == DocumentType.ID_CARD || documentType == DocumentType.DRIVERS_LICENSE) {
            this.can = can;
            this.documentType = documentType;
        } else {
            throw new IllegalArgumentException("Not allowed document type: " + documentType);
        }
    }

    /**
     * @return The Card Access Number (CAN)
     */
    @NonNull
    public String getCAN() {
        return can;
    }

}
