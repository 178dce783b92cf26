package nl.galtatia.mrtd.model;

import org.jmrtd.lds.icao.MRZInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adds the fields of a scanned or typed MRZ to the consolidated identity. Only ICAO MRZs (TD1,
 * TD2, TD3) carry holder fields; of a driving licence MRZ only the document code is taken, and a
 * CUSTOM MRZ adds nothing.
 */
public final class ConsolidatedMRZContributor {

    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.mrtd");

    /**
     * OCR may misread characters, so MRZ values yield to those read from the chip.
     */
    static final float MRZ_CONFIDENCE = 0.5f;

    private ConsolidatedMRZContributor() {
    }

    public static void contributeTo(ConsolidatedIdentityData data, OCRSession ocrSession) {
        OCRSession.MRZType type = ocrSession.getMRZType();
        if (type == null || ocrSession.getMRZ() == null) {
            return;
        }
        ConsolidatedValue.Source source = new ConsolidatedValue.Source(ConsolidatedValue.SourceType.MRZ, type.name());
        switch (type) {
            case TD1:
            case TD2:
            case TD3:
                final MRZInfo mrzInfo;
                try {
                    mrzInfo = new MRZInfo(ocrSession.getMRZ());
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "MRZ could not be parsed", e);
                    return;
                }
                data.contributeToDocumentCode(value(mrzInfo.getDocumentCode(), source));
                data.contributeToDocumentNumber(value(mrzInfo.getDocumentNumber(), source));
                data.contributeToIssuingCountry(value(mrzInfo.getIssuingState(), source));
                data.contributeToPrimaryIdentifier(value(mrzInfo.getPrimaryIdentifier(), source));
                data.contributeToSecondaryIdentifier(value(mrzInfo.getSecondaryIdentifier(), source));
                data.contributeToNationality(value(mrzInfo.getNationality(), source));
                data.contributeToDateOfBirth(value(mrzInfo.getDateOfBirth(), source));
                data.contributeToDateOfExpiry(value(mrzInfo.getDateOfExpiry(), source));
                if (mrzInfo.getGender() != null) {
                    data.contributeToGender(new ConsolidatedValue<>(ICAODocumentContent.Gender.valueOf(mrzInfo.getGender().name()), MRZ_CONFIDENCE, source));
                }
                // Only a TD3 MRZ has a personal number field (its optional data).
                if (type == OCRSession.MRZType.TD3) {
                    data.contributeToPersonalNumber(value(mrzInfo.getOptionalData1(), source));
                }
                break;
            case EDL:
                data.contributeToDocumentCode(value(ocrSession.getMRZ().substring(0, 1), source));
                break;
            default:
                break;
        }
    }

    /**
     * Null for a field that is empty in the MRZ (all filler), so it adds nothing.
     */
    private static ConsolidatedValue<String> value(String field, ConsolidatedValue.Source source) {
        if (field == null) {
            return null;
        }
        String trimmed = field.replace('<', ' ').trim();
        return trimmed.isEmpty() ? null : new ConsolidatedValue<>(trimmed, MRZ_CONFIDENCE, source);
    }
}
