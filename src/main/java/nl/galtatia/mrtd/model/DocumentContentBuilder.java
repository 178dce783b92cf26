/*
 * A builder that owns one content object, given to it by a subclass constructor, and fills it step
 * by step. Each with-method assigns a field on that object and returns the builder so calls can be
 * chained. Build returns content.copy(), so every build is a separate snapshot while the builder
 * keeps its state. The base methods are declared to return DocumentContentBuilder, so after
 * calling one of them, subclass-only methods need a cast or must be called earlier in the chain.
 */
package nl.galtatia.mrtd.model;

import java.util.Collection;
import java.util.Date;

/**
 * Fills a {@link DocumentContent}; build() hands out a copy, so the builder can be filled further
 * and built again (as the interpreters do after each data group).
 */
public abstract class DocumentContentBuilder {

    /**
     * The single object that all with-calls change. It is final, so the subclasses can cast it
     * once and rely on its type.
     */
    protected final DocumentContent content;

    protected DocumentContentBuilder(DocumentContent content) {
        this.content = content;
    }

    /**
     * Each scalar with-method overwrites the field. Passing null stores null, and a later call
     * replaces an earlier one.
     */
    public DocumentContentBuilder withDateOfBirth(String dateOfBirth) {
        content.dateOfBirth = dateOfBirth;
        return this;
    }

    public DocumentContentBuilder withFullDateOfBirth(Date fullDateOfBirth) {
        content.fullDateOfBirth = fullDateOfBirth;
        return this;
    }

    public DocumentContentBuilder withInterpretedDateOfBirth(String interpretedDateOfBirth) {
        content.interpretedDateOfBirth = interpretedDateOfBirth;
        return this;
    }

    public DocumentContentBuilder withDateOfExpiry(String dateOfExpiry) {
        content.dateOfExpiry = dateOfExpiry;
        return this;
    }

    public DocumentContentBuilder withInterpretedDateOfExpiry(String interpretedDateOfExpiry) {
        content.interpretedDateOfExpiry = interpretedDateOfExpiry;
        return this;
    }

    public DocumentContentBuilder withDocumentNumber(String documentNumber) {
        content.documentNumber = documentNumber;
        return this;
    }

    public DocumentContentBuilder withIssuingCountry(String issuingCountry) {
        content.issuingCountry = issuingCountry;
        return this;
    }

    public DocumentContentBuilder withInterpretedIssuingCountry(String interpretedIssuingCountry) {
        content.interpretedIssuingCountry = interpretedIssuingCountry;
        return this;
    }

    public DocumentContentBuilder withNameOfHolder(String nameOfHolder) {
        content.nameOfHolder = nameOfHolder;
        return this;
    }

    public DocumentContentBuilder withPersonalNumber(String personalNumber) {
        content.personalNumber = personalNumber;
        return this;
    }

    public DocumentContentBuilder withPrimaryIdentifier(String primaryIdentifier) {
        content.primaryIdentifier = primaryIdentifier;
        return this;
    }

    public DocumentContentBuilder withSecondaryIdentifier(String secondaryIdentifier) {
        content.secondaryIdentifier = secondaryIdentifier;
        return this;
    }

    public DocumentContentBuilder withLDSVersion(String LDSVersion) {
        content.LDSVersion = LDSVersion;
        return this;
    }

    /**
     * Replaces the list rather than adding to it, and duplicates are kept. A null argument makes
     * addAll throw a NullPointerException after clear has already run, which leaves the list
     * empty.
     */
    public DocumentContentBuilder withDataGroupNumbers(Collection<Integer> dataGroupNumbers) {
        content.dataGroupNumbers.clear();
        content.dataGroupNumbers.addAll(dataGroupNumbers);
        return this;
    }

    /**
     * Adds a face image; null (an image that could not be made) is skipped.
     */
    public DocumentContentBuilder withFaceImage(FaceImage faceImage) {
        // The parameter is a FaceImage, although the list holds the wider Image type.
        if (faceImage != null) {
            content.faceImages.add(faceImage);
        }
        return this;
    }

    /**
     * Adds a signature image; null is skipped.
     */
    public DocumentContentBuilder withSignatureImage(Image signatureImage) {
        if (signatureImage != null) {
            content.signatureImages.add(signatureImage);
        }
        return this;
    }

    /**
     * Example: a build made after the first data group returns object A. Adding a face image and
     * building again returns object B. A's face image list is not changed, because copy gave it
     * its own list.
     */
    public DocumentContent build() {
        return content.copy();
    }
}
