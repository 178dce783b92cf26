package com.pelmelin.core.configuration;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds a capsule of document information needed for NFC session.
 */
@Keep
public class DocumentInfo {

    /**
     * Every field may be null, both from the empty constructor and from any setter.
     */
    @Nullable
    private String documentCode;
    @Nullable
    private String issuingCountry;
    @Nullable
    private String dateOfBirth;
    @Nullable
    private String dateOfExpiry;

    /**
     * Leaves all four fields null; fill them with the chained setters.
     */
    public DocumentInfo() {}
    /**
     * <code>DocumentInfo</code> object constructor.
     *
     * @param documentCode     Document code.
     * @param issuingCountry   Three letter uppercase country code.
     * @param dateOfBirth      Date of birth in 'yyMMdd' format.
     * @param dateOfExpiry     Date of expiry in 'yyMMdd' format.
     */
    public DocumentInfo(
                        @Nullable String documentCode,
                        @Nullable String issuingCountry,
                        @Nullable String dateOfBirth,
                        @Nullable String dateOfExpiry) {
        // Values are stored as given, with no check of the 'yyMMdd' or country-code form. A birth
        // date of 19 June 1997 is "970619" and expiry uses the same layout.
        this.documentCode = documentCode;
        this.issuingCountry = issuingCountry;
        this.dateOfBirth = dateOfBirth;
        this.dateOfExpiry = dateOfExpiry;
    }

    /**
     * Defines the document code.
     *
     * @param documentCode Document code.
     * @return This <code>DocumentInfo</code> object (to allow for method chaining).
     */
    @NonNull
    public DocumentInfo setDocumentCode(@Nullable String documentCode) {
        this.documentCode = documentCode;
        return this;
    }

    /** @return Document code. */
    @Nullable
    public String getDocumentCode() {
        return documentCode;
    }

    /**
     * Defines the issuing country.
     *
     * @param issuingCountry Three letter uppercase country code.
     * @return This <code>DocumentInfo</code> object (to allow for method chaining).
     */
    @NonNull
    public DocumentInfo setIssuingCountry(@Nullable String issuingCountry) {
        this.issuingCountry = issuingCountry;
        return this;
    }

    /** @return Three letter uppercase country code. */
    @Nullable
    public String getIssuingCountry() {
        return issuingCountry;
    }

    /**
     * Defines the date of birth.
     *
     * @param dateOfBirth Date of birth in 'yyMMdd' format.
     * @return This <code>DocumentInfo</code> object (to allow for method chaining).
     */
    @NonNull
    public DocumentInfo setDateOfBirth(@Nullable String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
        return this;
    }

    /** @return Date of birth in 'yyMMdd' format. */
    @Nullable
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Defines the date of expiry.
     *
     * @param dateOfExpiry Date of expiry in 'yyMMdd' format.
     * @return This <code>DocumentInfo</code> object (to allow for method chaining).
     */
    @NonNull
    public DocumentInfo setDateOfExpiry(@Nullable String dateOfExpiry) {
        this.dateOfExpiry = dateOfExpiry;
        return this;
    }

    /** @return Date of expiry in 'yyMMdd' format. */
    @Nullable
    public String getDateOfExpiry() {
        return dateOfExpiry;
    }
}
