/*
 * Collects the parsed COM, DG1, DG5, DG6, DG11 and DG12 files of an EU driving licence through
 * chained with-methods, then maps whatever is set into an EDLDocumentContentBuilder when
 * interpret() is called. Each with-method replaces the file it held before, so calling interpret()
 * again after more files arrive gives a fuller result. Dates are passed on both raw and as
 * dd.MM.yyyy, and country names, date parsing and face images reuse the helpers of
 * ICAOInterpreter.
 */
package nl.galtatia.mrtd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.galtatia.euedl.lds.COMFile;
import nl.galtatia.euedl.lds.CategoryInfo;
import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.lds.DocumentInfo;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.EDLDocumentContent;
import nl.galtatia.mrtd.model.EDLDocumentContentBuilder;

import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

/**
 * Turns the parsed files of an EU driving licence into its {@link DocumentContent}. Files may be
 * given in any order and any may be missing; {@link #interpret()} uses what is there so far.
 */
public class EDLInterpreter {

    /**
     * Each field stays null until its with-method is called, and interpret() skips every data
     * group that is still null.
     */
    private COMFile com;
    private DG1File dg1;
    private DG5File dg5;
    private DG2File dg6;
    private DG11File dg11;
    private DG12File dg12;

    public EDLInterpreter withCOM(COMFile com) {
        this.com = com;
        return this;
    }

    public EDLInterpreter withDG1(DG1File dg1) {
        this.dg1 = dg1;
        return this;
    }

    public EDLInterpreter withDG5(DG5File dg5) {
        this.dg5 = dg5;
        return this;
    }

    /** DG6 (the holder's face) has the layout of ICAO DG2. */
    public EDLInterpreter withDG6(DG2File dg6) {
        this.dg6 = dg6;
        return this;
    }

    public EDLInterpreter withDG11(DG11File dg11) {
        this.dg11 = dg11;
        return this;
    }

    public EDLInterpreter withDG12(DG12File dg12) {
        this.dg12 = dg12;
        return this;
    }

    /**
     * @return an {@link EDLDocumentContent}
     */
    public DocumentContent interpret() {
        EDLDocumentContentBuilder builder = new EDLDocumentContentBuilder();
        if (com != null) {
            builder.withDataGroupNumbers(com.getDGNumbers());
        }
        if (dg1 != null) {
            DocumentInfo info = dg1.getDocumentInfo();
            builder.withIssuingAuthority(info.getIssuer());
            builder.withDateOfIssue(info.getDOI());
            builder.withInterpretedDateOfIssue(interpretDate(info.getDOI()));
            builder.withPlaceOfBirth(info.getBirthPlace());
            builder.withIssuingCountry(info.getCountryCode());
            builder.withInterpretedIssuingCountry(ICAOInterpreter.countryName(info.getCountryCode()));
            builder.withDocumentNumber(info.getDocumentNumber());
            builder.withPrimaryIdentifier(info.getLastName());
            builder.withSecondaryIdentifier(info.getGivenNames());
            // The holder's name is the given names followed by the last name, or either one alone
            // when the other is null.
            builder.withNameOfHolder(join(info.getGivenNames(), info.getLastName()));
            builder.withDateOfExpiry(info.getDOE());
            builder.withInterpretedDateOfExpiry(interpretDate(info.getDOE()));
            // The birth date is already a Date here, so it is formatted twice: as ddMMyyyy for the
            // raw field and as dd.MM.yyyy for the interpreted one.
            if (info.getBirthDate() != null) {
                builder.withFullDateOfBirth(info.getBirthDate());
                builder.withDateOfBirth(new SimpleDateFormat("ddMMyyyy", Locale.US).format(info.getBirthDate()));
                builder.withInterpretedDateOfBirth(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(info.getBirthDate()));
            }
            // Each category keeps its issue and expiry dates in three forms: the raw ddMMyyyy
            // text, the parsed Date (null when it does not parse) and the dd.MM.yyyy text.
            for (CategoryInfo category : dg1.getCategories()) {
                builder.withCategory(new nl.galtatia.mrtd.model.CategoryInfo(category.getCategory(),
                        category.getDateOfIssue(), ICAOInterpreter.parseDate(category.getDateOfIssue(), "ddMMyyyy"), interpretDate(category.getDateOfIssue()),
                        category.getDateOfExpiry(), ICAOInterpreter.parseDate(category.getDateOfExpiry(), "ddMMyyyy"), interpretDate(category.getDateOfExpiry())));
            }
        }
        if (dg11 != null) {
            // The personal number is set only when DG11 holds that tag, so the builder is left
            // alone otherwise; the other DG11 values are passed on even when they are null.
            String bsn = dg11.getTagsAndValues().get(DG11File.BURG_SERV_NR_CD_TAG);
            if (bsn != null) {
                builder.withPersonalNumber(bsn);
            }
            builder.withNameOfHolderAlt1(join(dg11.getTagsAndValues().get(DG11File.VOORN_L_GBA_CD), dg11.getTagsAndValues().get(DG11File.RYB_NAAM_GBA_CD)));
            builder.withNameOfHolderAlt2(join(dg11.getTagsAndValues().get(DG11File.VOORN_L_ICAO_CD), dg11.getTagsAndValues().get(DG11File.RYB_NAA_ICAO_CD)));
            builder.withPlaceOfBirthAlt(dg11.getTagsAndValues().get(DG11File.GEB_PL_GBA_CD));
            builder.withCountryOfBirth(dg11.getTagsAndValues().get(DG11File.LAND_NAAM_GEB_P));
        }
        if (dg12 != null) {
            builder.withSAIString(dg12.getSAIString());
        }
        if (dg6 != null) {
            for (FaceInfo faceInfo : dg6.getFaceInfos()) {
                for (FaceImageInfo faceImageInfo : faceInfo.getFaceImageInfos()) {
                    builder.withFaceImage(ICAOInterpreter.toFaceImage(faceImageInfo));
                }
            }
        }
        // The signature image is added only when DG5 has image bytes, and it is given 0 for width
        // and height.
        if (dg5 != null && dg5.getImage() != null) {
            builder.withSignatureImage(new ICAOInterpreter.StoredImage(0, 0, dg5.getMimeType(), dg5.getImage()));
        }
        return builder.build();
    }

    /** A ddMMyyyy date as dd.MM.yyyy (the form the UI parses), or null. */
    private static String interpretDate(String date) {
        // Parsing is strict, so '31122030' gives '31.12.2030', while '32132030' or null gives
        // null.
        Date parsed = ICAOInterpreter.parseDate(date, "ddMMyyyy");
        return parsed == null ? null : new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(parsed);
    }

    private static String join(String first, String last) {
        // With one part null the other is returned unchanged, and with both null the result is
        // null; join("P Q", "R") gives "P Q R".
        if (first == null || last == null) {
            return first == null ? last : first;
        }
        return first + " " + last;
    }
}
