/*
 * A builder for driving licence content. Its constructor gives the base class a new
 * EDLDocumentContent, and edl() casts the shared content object to reach the licence fields. Date
 * of issue and issuing authority are base fields, but only this builder sets them, because
 * DocumentContentBuilder has no methods for them. Its methods return EDLDocumentContentBuilder,
 * and build is narrowed to EDLDocumentContent.
 */
package nl.galtatia.mrtd.model;

public class EDLDocumentContentBuilder extends DocumentContentBuilder {

    public EDLDocumentContentBuilder() {
        super(new EDLDocumentContent());
    }

    /**
     * The cast cannot fail, because the constructor always passes an EDLDocumentContent and the
     * content field is final.
     */
    private EDLDocumentContent edl() {
        return (EDLDocumentContent) content;
    }

    public EDLDocumentContentBuilder withCountryOfBirth(String countryOfBirth) {
        edl().countryOfBirth = countryOfBirth;
        return this;
    }

    /**
     * Writes the base field through content, because it is declared in DocumentContent, not in
     * EDLDocumentContent.
     */
    public EDLDocumentContentBuilder withDateOfIssue(String dateOfIssue) {
        content.dateOfIssue = dateOfIssue;
        return this;
    }

    public EDLDocumentContentBuilder withInterpretedDateOfIssue(String interpretedDateOfIssue) {
        edl().interpretedDateOfIssue = interpretedDateOfIssue;
        return this;
    }

    public EDLDocumentContentBuilder withIssuingAuthority(String issuingAuthority) {
        content.issuingAuthority = issuingAuthority;
        return this;
    }

    public EDLDocumentContentBuilder withNameOfHolderAlt1(String nameOfHolderAlt1) {
        edl().nameOfHolderAlt1 = nameOfHolderAlt1;
        return this;
    }

    public EDLDocumentContentBuilder withNameOfHolderAlt2(String nameOfHolderAlt2) {
        edl().nameOfHolderAlt2 = nameOfHolderAlt2;
        return this;
    }

    public EDLDocumentContentBuilder withPlaceOfBirth(String placeOfBirth) {
        edl().placeOfBirth = placeOfBirth;
        return this;
    }

    public EDLDocumentContentBuilder withPlaceOfBirthAlt(String placeOfBirthAlt) {
        edl().placeOfBirthAlt = placeOfBirthAlt;
        return this;
    }

    public EDLDocumentContentBuilder withSAIString(String SAIString) {
        edl().SAIString = SAIString;
        return this;
    }

    public EDLDocumentContentBuilder withSAIType(String SAIType) {
        edl().SAIType = SAIType;
        return this;
    }

    /**
     * Appends in call order and keeps duplicates. Unlike the image methods, there is no null
     * check, so a null argument becomes an entry in the list.
     */
    public EDLDocumentContentBuilder withCategory(CategoryInfo categoryInfo) {
        edl().categories.add(categoryInfo);
        return this;
    }

    @Override
    public EDLDocumentContent build() {
        // EDLDocumentContent.copy returns a clone of the same runtime class, so the cast cannot
        // fail.
        return (EDLDocumentContent) super.build();
    }
}
