/*
 * Feeds the document fields read from the chip into ConsolidatedIdentityData. Each field goes in
 * as a ConsolidatedValue with confidence 0.9 and an NFC source tagged with the document type.
 * contributeTo first adds the fields common to every content type. It then uses instanceof to add
 * the ICAO-only or EDL-only fields. Null or blank strings become null contributions through
 * value().
 */
package nl.galtatia.mrtd.model;

import android.text.TextUtils;

/**
 * Adds the fields of the document content read from the chip to the consolidated identity. Chip
 * data are protected by the document signature, so they outweigh the MRZ.
 */
public final class ConsolidatedDocumentContentContributor {

    static final float CHIP_CONFIDENCE = 0.9f;

    private ConsolidatedDocumentContentContributor() {
    }

    /**
     * Does nothing while the session holds no document content.
     */
    public static void contributeTo(ConsolidatedIdentityData data, ReadIDSession session) {
        DocumentContent content = session.getDocumentContent();
        if (content == null) {
            return;
        }
        // Any content that is not EDLDocumentContent is tagged ICAO_MRTD, including other
        // subtypes.
        ConsolidatedValue.Source source = new ConsolidatedValue.Source(ConsolidatedValue.SourceType.NFC,
                content instanceof EDLDocumentContent ? DocumentType.EU_EDL.name() : DocumentType.ICAO_MRTD.name());
        data.contributeToDocumentNumber(value(content.getDocumentNumber(), source));
        data.contributeToDateOfExpiry(value(content.getDateOfExpiry(), source));
        data.contributeToDateOfBirth(value(content.getDateOfBirth(), source));
        data.contributeToIssuingCountry(value(content.getIssuingCountry(), source));
        data.contributeToPrimaryIdentifier(value(content.getPrimaryIdentifier(), source));
        data.contributeToSecondaryIdentifier(value(content.getSecondaryIdentifier(), source));
        data.contributeToNameOfHolder(value(content.getNameOfHolder(), source));
        data.contributeToPersonalNumber(value(content.getPersonalNumber(), source));
        // Content that is neither type adds only the common fields above.
        if (content instanceof ICAODocumentContent) {
            ICAODocumentContent icao = (ICAODocumentContent) content;
            data.contributeToDocumentCode(value(icao.getDocumentCode(), source));
            data.contributeToNationality(value(icao.getNationality(), source));
            if (icao.getGender() != null) {
                // Gender is not a string, so it bypasses value() and only the null check applies.
                data.contributeToGender(new ConsolidatedValue<>(icao.getGender(), CHIP_CONFIDENCE, source));
            }
            // getPlaceOfBirth must return a non-null list here. Its parts are joined with ", ", so
            // ["City", "Region"] becomes "City, Region".
            if (!icao.getPlaceOfBirth().isEmpty()) {
                data.contributeToPlaceOfBirth(value(TextUtils.join(", ", icao.getPlaceOfBirth()), source));
            }
        } else if (content instanceof EDLDocumentContent) {
            data.contributeToPlaceOfBirth(value(((EDLDocumentContent) content).getPlaceOfBirth(), source));
        }
    }

    private static ConsolidatedValue<String> value(String field, ConsolidatedValue.Source source) {
        // Null or whitespace-only fields give null. For example, "  " yields null, while " X " is
        // kept untrimmed.
        return field == null || field.trim().isEmpty() ? null : new ConsolidatedValue<>(field, CHIP_CONFIDENCE, source);
    }
}
