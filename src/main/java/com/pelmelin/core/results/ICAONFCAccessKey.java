package com.pelmelin.core.results;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.pelmelin.core.configuration.DocumentType;

import java.io.Serializable;

/**
 * This class supports scanning the NFC chip present in an ID document using the Machine Readable Zone (MRZ).
 *
 * Provide this class to the ReadID SDK to scan the NFC chip of an ID document:
 * <pre>{@code
 * ICAONFCAccessKey nfcAccessKey = new ICAONFCAccessKey(
 *     "L898902C<",   // documentNumber
 *     "690806",      // dateOfBirth
 *     "940623",      // dateOfExpiry
 *     DocumentType.PASSPORT // documentType
 * );
 * }</pre>
 */
@Keep
public class ICAONFCAccessKey extends NFCAccessKey implements Serializable {

    /**
     * Kept as given, including filler '<' characters like those in the example.
     */
    @NonNull
    private String documentNumber;
    /**
     * Expected as YYMMDD, for example 690806; the constructor does not check the format or length.
     */
    @NonNull
    private String dateOfBirth;
    /**
     * Same YYMMDD rule as the date of birth, for example 940623; this value is also left
     * unchecked.
     */
    @NonNull
    private String dateOfExpiry;

    /**
     * This constructor will be used to supply arguments to start a NFC flow.
     * <pre>{@code
     * ICAONFCAccessKey nfcAccessKey = new ICAONFCAccessKey(
     *     "L898902C<",   // documentNumber
     *     "690806",      // dateOfBirth
     *     "940623",      // dateOfExpiry
     *     DocumentType.PASSPORT // documentType
     * );
     * }</pre>
     *
     * @param documentNumber The document number of the ID document to use for scanning the NFC chip
     * @param dateOfBirth    The date of birth of the ID document to use for scanning the NFC chip
     *                       in format YYMMDD
     * @param dateOfExpiry   The date of expiry of the ID document to use for scanning the NFC chip
     *                       in format YYMMDD
     * @param documentType   The type of the ID document to scan (passport or ID card)
     */
    public ICAONFCAccessKey(@NonNull String documentNumber, @NonNull String dateOfBirth, @NonNull String dateOfExpiry, @NonNull DocumentType documentType) {
        // Only passport and ID card are allowed here, so a driver's license is rejected, unlike
        // CANNFCAccessKey. Null or any other type throws before any field is set.
        if (documentType == DocumentType.PASSPORT || documentType == DocumentType.ID_CARD) {
            this.documentNumber = documentNumber;
            this.dateOfBirth = dateOfBirth;
            this.dateOfExpiry = dateOfExpiry;
            this.documentType = documentType;
        } else {
            throw new IllegalArgumentException("Not allowed document type: " + documentType);
        }
    }

    /**
     * This method returns the document number as provided to the constructor.
     *
     * @return The document number.
     */
    @NonNull
    public String getDocumentNumber() {
        return documentNumber;
    }

    /**
     * This method returns the date of birth as provided to the constructor.
     *
     * @return The date of birth.
     */
    @NonNull
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * This method returns the date of expiry as provided to the constructor.
     *
     * @return The date of expiry.
     */
    @NonNull
    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

}
