/*
 * An abstract base for document content whose fields are package-private. DocumentContentBuilder
 * and its subclasses in the same package write these fields directly, while code outside the
 * package can only read them through the getters. Subclasses add fields of their own. The builder
 * calls copy to hand out a snapshot, so the object it is filling is never the one returned. The
 * getters return the list fields themselves, so changing a returned list changes that content
 * object.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The holder and document data read from a document (chip or server), common to travel
 * documents and driving licences. Built with a {@link DocumentContentBuilder}.
 */
public abstract class DocumentContent implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private fields with no setters; the builders assign them directly.
     */
    String dateOfBirth;
    /**
     * Date is mutable, and copy is shallow for non-list fields, so built copies and the builder
     * share the same Date object.
     */
    Date fullDateOfBirth;
    String interpretedDateOfBirth;
    String dateOfExpiry;
    String interpretedDateOfExpiry;
    String dateOfIssue;
    String documentNumber;
    String issuingAuthority;
    String issuingCountry;
    String interpretedIssuingCountry;
    String nameOfHolder;
    String personalNumber;
    String primaryIdentifier;
    String secondaryIdentifier;
    String LDSVersion;
    /**
     * All three lists start out non-null. Copy relies on this, because new ArrayList of a null
     * list would throw a NullPointerException, and so do the builder's clear, addAll and add
     * calls.
     */
    List<Integer> dataGroupNumbers = new ArrayList<>();
    List<Image> faceImages = new ArrayList<>();
    List<Image> signatureImages = new ArrayList<>();

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public Date getFullDateOfBirth() {
        return fullDateOfBirth;
    }

    public String getInterpretedDateOfBirth() {
        return interpretedDateOfBirth;
    }

    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

    public String getInterpretedDateOfExpiry() {
        return interpretedDateOfExpiry;
    }

    public String getDateOfIssue() {
        return dateOfIssue;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getIssuingAuthority() {
        return issuingAuthority;
    }

    public String getIssuingCountry() {
        return issuingCountry;
    }

    public String getInterpretedIssuingCountry() {
        return interpretedIssuingCountry;
    }

    public String getNameOfHolder() {
        return nameOfHolder;
    }

    public String getPersonalNumber() {
        return personalNumber;
    }

    public String getPrimaryIdentifier() {
        return primaryIdentifier;
    }

    public String getSecondaryIdentifier() {
        return secondaryIdentifier;
    }

    public String getLDSVersion() {
        return LDSVersion;
    }

    /**
     * Numbers of the data groups the content was taken from.
     */
    public List<Integer> getDataGroupNumbers() {
        // Returns the live list, not a copy.
        return dataGroupNumbers;
    }

    public List<Image> getFaceImages() {
        return faceImages;
    }

    public List<Image> getSignatureImages() {
        return signatureImages;
    }

    /**
     * A copy with its own lists, so a builder can go on after build().
     */
    DocumentContent copy() {
        // Object.clone copies every field by reference. The three lists are then replaced with new
        // ones, so images added to the builder afterwards do not appear in an earlier copy. The
        // Image objects themselves are still shared.
        try {
            DocumentContent copy = (DocumentContent) super.clone();
            copy.dataGroupNumbers = new ArrayList<>(dataGroupNumbers);
            copy.faceImages = new ArrayList<>(faceImages);
            copy.signatureImages = new ArrayList<>(signatureImages);
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable; the checked exception is
            // wrapped in an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
