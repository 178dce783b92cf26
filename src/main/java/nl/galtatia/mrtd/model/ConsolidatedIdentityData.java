/*
 * Keeps, for each identity field and each check status, one winning ConsolidatedValue that carries
 * the value together with its confidence and source. Every field has a getter and a contributeTo
 * method, and each contributeTo method passes the stored candidate and the new one to best. Best
 * decides whether the new candidate replaces the stored one. Because ties go to the newer
 * candidate, the order in which sources contribute decides the result when their confidences are
 * equal. A getter returns null until a contribution with a non-null value has arrived for that
 * field.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * The identity of the holder as pieced together from all sources of a session (MRZ, chip,
 * server). Each field keeps the contribution with the highest confidence; on equal confidence the
 * later contribution wins. A contribution without a value is ignored.
 */
public class ConsolidatedIdentityData implements Serializable {

    /**
     * Every field type can be serialized: ConsolidatedValue and its Source implement Serializable,
     * T is bounded by Serializable, and the enums are serializable by the language.
     */
    private static final long serialVersionUID = 1L;

    /**
     * UNKNOWN is a real value, not an absent one, so best treats it like any other value. A
     * contribution of UNKNOWN at confidence 0.9 replaces a stored SUCCEEDED at 0.5.
     */
    public enum Status {
        SUCCEEDED,
        FAILED,
        UNKNOWN
    }

    /**
     * Used for chipCloneDetection; it adds NOT_SUPPORTED as an outcome next to success and
     * failure.
     */
    public enum OptionalStatus {
        SUCCEEDED,
        FAILED,
        NOT_SUPPORTED,
        UNKNOWN
    }

    /**
     * Used for visualVerification; PENDING is an ordinary value and follows the same confidence
     * rule.
     */
    public enum ApprovalStatus {
        APPROVED,
        REJECTED,
        PENDING,
        UNKNOWN
    }

    /**
     * Used for selfieVerificationStatus; NOT_PERFORMED is a value that a source contributes,
     * unlike a null field, which means no source has reported.
     */
    public enum MandatoryStatus {
        SUCCEEDED,
        FAILED,
        NOT_PERFORMED,
        UNKNOWN
    }

    /**
     * Each field stays null until the first contribution that carries a value; after that it is
     * never reset to null.
     */
    private ConsolidatedValue<String> documentCode;
    private ConsolidatedValue<String> documentNumber;
    private ConsolidatedValue<String> dateOfExpiry;
    private ConsolidatedValue<String> issuingCountry;
    private ConsolidatedValue<String> primaryIdentifier;
    private ConsolidatedValue<String> secondaryIdentifier;
    private ConsolidatedValue<String> nameOfHolder;
    private ConsolidatedValue<String> personalNumber;
    private ConsolidatedValue<String> placeOfBirth;
    private ConsolidatedValue<String> dateOfBirth;
    /**
     * Uses the gender enum of ICAODocumentContent, so MRZ and chip sources contribute the same
     * type.
     */
    private ConsolidatedValue<ICAODocumentContent.Gender> gender;
    private ConsolidatedValue<String> nationality;
    private ConsolidatedValue<Status> chipVerification;
    private ConsolidatedValue<OptionalStatus> chipCloneDetection;
    private ConsolidatedValue<ApprovalStatus> visualVerification;
    private ConsolidatedValue<MandatoryStatus> selfieVerificationStatus;
    private ConsolidatedValue<String> selfieVerificationProfile;

    public ConsolidatedValue<String> getDocumentCode() {
        return documentCode;
    }

    /**
     * Example: a stored MRZ value "P" at 0.5 is replaced by a chip value at 0.9, and a later MRZ
     * value at 0.5 does not bring it back. The other contributeTo methods work the same way.
     */
    public void contributeToDocumentCode(ConsolidatedValue<String> value) {
        documentCode = best(documentCode, value);
    }

    public ConsolidatedValue<String> getDocumentNumber() {
        return documentNumber;
    }

    public void contributeToDocumentNumber(ConsolidatedValue<String> value) {
        documentNumber = best(documentNumber, value);
    }

    public ConsolidatedValue<String> getDateOfExpiry() {
        return dateOfExpiry;
    }

    public void contributeToDateOfExpiry(ConsolidatedValue<String> value) {
        dateOfExpiry = best(dateOfExpiry, value);
    }

    public ConsolidatedValue<String> getIssuingCountry() {
        return issuingCountry;
    }

    public void contributeToIssuingCountry(ConsolidatedValue<String> value) {
        issuingCountry = best(issuingCountry, value);
    }

    public ConsolidatedValue<String> getPrimaryIdentifier() {
        return primaryIdentifier;
    }

    public void contributeToPrimaryIdentifier(ConsolidatedValue<String> value) {
        primaryIdentifier = best(primaryIdentifier, value);
    }

    public ConsolidatedValue<String> getSecondaryIdentifier() {
        return secondaryIdentifier;
    }

    public void contributeToSecondaryIdentifier(ConsolidatedValue<String> value) {
        secondaryIdentifier = best(secondaryIdentifier, value);
    }

    public ConsolidatedValue<String> getNameOfHolder() {
        return nameOfHolder;
    }

    public void contributeToNameOfHolder(ConsolidatedValue<String> value) {
        nameOfHolder = best(nameOfHolder, value);
    }

    public ConsolidatedValue<String> getPersonalNumber() {
        return personalNumber;
    }

    public void contributeToPersonalNumber(ConsolidatedValue<String> value) {
        personalNumber = best(personalNumber, value);
    }

    public ConsolidatedValue<String> getPlaceOfBirth() {
        return placeOfBirth;
    }

    public void contributeToPlaceOfBirth(ConsolidatedValue<String> value) {
        placeOfBirth = best(placeOfBirth, value);
    }

    public ConsolidatedValue<String> getDateOfBirth() {
        return dateOfBirth;
    }

    public void contributeToDateOfBirth(ConsolidatedValue<String> value) {
        dateOfBirth = best(dateOfBirth, value);
    }

    public ConsolidatedValue<ICAODocumentContent.Gender> getGender() {
        return gender;
    }

    public void contributeToGender(ConsolidatedValue<ICAODocumentContent.Gender> value) {
        gender = best(gender, value);
    }

    public ConsolidatedValue<String> getNationality() {
        return nationality;
    }

    public void contributeToNationality(ConsolidatedValue<String> value) {
        nationality = best(nationality, value);
    }

    public ConsolidatedValue<Status> getChipVerification() {
        return chipVerification;
    }

    public void contributeToChipVerification(ConsolidatedValue<Status> value) {
        chipVerification = best(chipVerification, value);
    }

    public ConsolidatedValue<OptionalStatus> getChipCloneDetection() {
        return chipCloneDetection;
    }

    public void contributeToChipCloneDetection(ConsolidatedValue<OptionalStatus> value) {
        chipCloneDetection = best(chipCloneDetection, value);
    }

    public ConsolidatedValue<ApprovalStatus> getVisualVerification() {
        return visualVerification;
    }

    public void contributeToVisualVerification(ConsolidatedValue<ApprovalStatus> value) {
        visualVerification = best(visualVerification, value);
    }

    public ConsolidatedValue<MandatoryStatus> getSelfieVerificationStatus() {
        return selfieVerificationStatus;
    }

    public void contributeToSelfieVerificationStatus(ConsolidatedValue<MandatoryStatus> value) {
        selfieVerificationStatus = best(selfieVerificationStatus, value);
    }

    public ConsolidatedValue<String> getSelfieVerificationProfile() {
        return selfieVerificationProfile;
    }

    public void contributeToSelfieVerificationProfile(ConsolidatedValue<String> value) {
        selfieVerificationProfile = best(selfieVerificationProfile, value);
    }

    /**
     * Returns the candidate to keep. The result is always one of the two arguments, never a merged
     * value.
     */
    private static <T extends Serializable> ConsolidatedValue<T> best(ConsolidatedValue<T> current, ConsolidatedValue<T> contribution) {
        // A missing contribution, or one whose value is null, leaves the stored candidate as it
        // is, so a source that lacks a field cannot erase what another source gave.
        if (contribution == null || contribution.getValue() == null) {
            return current;
        }
        // When nothing is stored yet, the first candidate with a value wins whatever its
        // confidence. Because the comparison is >=, an equal confidence hands the field to the
        // newer contribution: a stored 0.5 is replaced by a new 0.5.
        if (current == null || contribution.getConfidence() >= current.getConfidence()) {
            return contribution;
        }
        // Reached only when the contribution's confidence is strictly lower, for example a 0.5 MRZ
        // value arriving after a 0.9 chip value.
        return current;
    }
}
