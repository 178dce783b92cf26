/*
 * A builder for ICAO travel document content. The constructor gives the base class a new
 * ICAODocumentContent, and icao() casts the shared content to reach its fields. Each scalar method
 * overwrites one field. The three list methods store a fresh copy each time, so a snapshot from an
 * earlier build keeps the list it had. Because the methods return ICAODocumentContentBuilder, they
 * can be chained before any base method, whose return type is the base builder.
 */
package nl.galtatia.mrtd.model;

import java.util.ArrayList;
import java.util.List;

public class ICAODocumentContentBuilder extends DocumentContentBuilder {

    public ICAODocumentContentBuilder() {
        super(new ICAODocumentContent());
    }

    /**
     * The cast cannot fail, because the constructor always passes an ICAODocumentContent and the
     * content field is final.
     */
    private ICAODocumentContent icao() {
        return (ICAODocumentContent) content;
    }

    public ICAODocumentContentBuilder withDocumentCode(String documentCode) {
        icao().documentCode = documentCode;
        return this;
    }

    public ICAODocumentContentBuilder withCustodianInformation(String custodian) {
        icao().custodian = custodian;
        return this;
    }

    public ICAODocumentContentBuilder withNationality(String nationality) {
        icao().nationality = nationality;
        return this;
    }

    public ICAODocumentContentBuilder withInterpretedNationality(String interpretedNationality) {
        icao().interpretedNationality = interpretedNationality;
        return this;
    }

    public ICAODocumentContentBuilder withUnicodeVersion(String unicodeVersion) {
        icao().unicodeVersion = unicodeVersion;
        return this;
    }

    public ICAODocumentContentBuilder withMRZString(String MRZString) {
        icao().MRZString = MRZString;
        return this;
    }

    public ICAODocumentContentBuilder withMRZPrimaryIdentifier(String MRZPrimaryIdentifier) {
        icao().MRZPrimaryIdentifier = MRZPrimaryIdentifier;
        return this;
    }

    public ICAODocumentContentBuilder withMRZSecondaryIdentifier(String MRZSecondaryIdentifier) {
        icao().MRZSecondaryIdentifier = MRZSecondaryIdentifier;
        return this;
    }

    public ICAODocumentContentBuilder withProfession(String profession) {
        icao().profession = profession;
        return this;
    }

    public ICAODocumentContentBuilder withTelephone(String telephone) {
        icao().telephone = telephone;
        return this;
    }

    public ICAODocumentContentBuilder withTitle(String title) {
        icao().title = title;
        return this;
    }

    /**
     * Accepts null, which is distinct from the UNKNOWN and UNSPECIFIED constants.
     */
    public ICAODocumentContentBuilder withGender(ICAODocumentContent.Gender gender) {
        icao().gender = gender;
        return this;
    }

    /**
     * The list is copied; null gives an empty list. The same holds for the address and other
     * names.
     */
    public ICAODocumentContentBuilder withPlaceOfBirth(List<String> placeOfBirth) {
        // Example: build gives snapshot S. Then withPlaceOfBirth with ["X"] points the builder at
        // a new list, and S still holds the old one.
        icao().placeOfBirth = copyOf(placeOfBirth);
        return this;
    }

    public ICAODocumentContentBuilder withPermanentAddress(List<String> permanentAddress) {
        icao().permanentAddress = copyOf(permanentAddress);
        return this;
    }

    public ICAODocumentContentBuilder withOtherNames(List<String> otherNames) {
        icao().otherNames = copyOf(otherNames);
        return this;
    }

    /**
     * Copying means later changes to the caller's list do not reach the content. Mapping null to
     * an empty list keeps every stored list non-null.
     */
    private static List<String> copyOf(List<String> list) {
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    @Override
    public ICAODocumentContent build() {
        // The ICAO content does not override copy, but Object.clone keeps the runtime class, so
        // the cast cannot fail.
        return (ICAODocumentContent) super.build();
    }
}
