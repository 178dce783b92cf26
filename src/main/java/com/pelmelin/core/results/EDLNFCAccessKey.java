package com.pelmelin.core.results;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.pelmelin.core.configuration.DocumentType;

import java.io.Serializable;

/**
 * This class supports scanning the NFC chip present in an eDL card using the Machine Readable Zone (MRZ).
 *
 * Provide this class to the ReadID SDK to scan the NFC chip of an ID document:
 * <pre>{@code
 * EDLNFCAccessKey nfcAccessKey = new EDLNFCAccessKey(
 *     "123456" // mrz
 * );
 * }</pre>
 */
@Keep
public class EDLNFCAccessKey extends NFCAccessKey implements Serializable {

    /**
     * Stored exactly as given; no length or format check is made on the MRZ.
     */
    @NonNull
    public String mrz;

    /**
     * This constructor will be used to supply arguments to start a NFC flow.
     * <pre>{@code
     * EDLNFCAccessKey nfcAccessKey = new EDLNFCAccessKey(
     *     "123456" // mrz
     * );
     * }</pre>
     *
     * @param mrz          All the data from the MRZ as one string
     */
    public EDLNFCAccessKey(@NonNull String mrz) {
        this.mrz = mrz;
        // The type is fixed to driver's license, so this key has no type argument to validate.
        this.documentType = DocumentType.DRIVERS_LICENSE;
    }

    /**
     * This method returns the complete MRZ as supplied to the constructor.
     *
     * @return (String) The complete MRZ.
     */
    @NonNull
    public String getMRZ() {
        return mrz;
    }


}
