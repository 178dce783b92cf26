/*
 * Collects the parsed COM, DG1, DG2, DG7, DG11 and DG12 files of an ICAO document through chained
 * with-methods, then maps whatever is set into an ICAODocumentContentBuilder when interpret() is
 * called. MRZ values from DG1 are passed on both raw and cleaned or interpreted. DG11 values are
 * applied afterwards and replace DG1's name and personal number when present. The package-private
 * static helpers turn image infos into model images and parse and reformat dates, country codes
 * and names; EDLInterpreter uses them too.
 */
package nl.galtatia.mrtd;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.data.Gender;

import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.ICAODocumentContentBuilder;
import nl.galtatia.mrtd.model.Image;

import org.jmrtd.lds.AbstractImageInfo;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.ICAOCountry;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

/**
 * Turns the parsed files of an ICAO document into its {@link DocumentContent}. Files may be
 * given in any order and any may be missing; {@link #interpret()} uses what is there so far.
 */
public class ICAOInterpreter {

    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.mrtd");

    /**
     * Fields stay null until set, and interpret() skips the files that are still null; each
     * with-method replaces the file held before.
     */
    private COMFile com;
    private DG1File dg1;
    private DG2File dg2;
    private DG7File dg7;
    private DG11File dg11;
    private DG12File dg12;

    public ICAOInterpreter withCOM(COMFile com) {
        this.com = com;
        return this;
    }

    public ICAOInterpreter withDG1(DG1File dg1) {
        this.dg1 = dg1;
        return this;
    }

    public ICAOInterpreter withDG2(DG2File dg2) {
        this.dg2 = dg2;
        return this;
    }

    public ICAOInterpreter withDG7(DG7File dg7) {
        this.dg7 = dg7;
        return this;
    }

    public ICAOInterpreter withDG11(DG11File dg11) {
        this.dg11 = dg11;
        return this;
    }

    /**
     * Kept with the other files; the ICAO document content has no fields for DG12's issuing
     * authority and date of issue.
     */
    public ICAOInterpreter withDG12(DG12File dg12) {
        this.dg12 = dg12;
        return this;
    }

    /**
     * @return an {@link ICAODocumentContent}
     */
    public DocumentContent interpret() {
        ICAODocumentContentBuilder builder = new ICAODocumentContentBuilder();
        if (com != null) {
            builder.withLDSVersion(com.getLDSVersion());
            builder.withUnicodeVersion(com.getUnicodeVersion());
            builder.withDataGroupNumbers(CardServiceUtil.toDataGroupList(com.getTagList()));
        }
        if (dg1 != null) {
            MRZInfo mrz = dg1.getMRZInfo();
            builder.withDocumentCode(mrz.getDocumentCode());
            builder.withNationality(mrz.getNationality());
            builder.withInterpretedNationality(countryName(mrz.getNationality()));
            builder.withMRZString(mrz.toString().replace("\n", ""));
            builder.withMRZPrimaryIdentifier(mrz.getPrimaryIdentifier());
            builder.withMRZSecondaryIdentifier(mrz.getSecondaryIdentifier());
            builder.withGender(toGender(mrz.getGender()));
            builder.withDocumentNumber(mrz.getDocumentNumber());
            builder.withIssuingCountry(mrz.getIssuingState());
            builder.withInterpretedIssuingCountry(countryName(mrz.getIssuingState()));
            builder.withDateOfBirth(mrz.getDateOfBirth());
            builder.withInterpretedDateOfBirth(interpretDate(mrz.getDateOfBirth(), false));
            builder.withDateOfExpiry(mrz.getDateOfExpiry());
            builder.withInterpretedDateOfExpiry(interpretDate(mrz.getDateOfExpiry(), true));
            builder.withPrimaryIdentifier(cleanName(mrz.getPrimaryIdentifier()));
            builder.withSecondaryIdentifier(cleanName(mrz.getSecondaryIdentifier()));
            // The full name is the secondary identifier, a space and the primary identifier,
            // cleaned together: 'AB<CD' and 'EF' give 'AB CD EF'.
            builder.withNameOfHolder(cleanName(mrz.getSecondaryIdentifier() + " " + mrz.getPrimaryIdentifier()));
            builder.withPersonalNumber(cleanName(mrz.getPersonalNumber()));
        }
        // This block runs after DG1, so a non-null DG11 name or personal number overwrites the MRZ
        // value; the DG11 personal number is passed on without cleanName.
        if (dg11 != null) {
            if (dg11.getNameOfHolder() != null) {
                builder.withNameOfHolder(cleanName(dg11.getNameOfHolder()));
            }
            if (dg11.getPersonalNumber() != null) {
                builder.withPersonalNumber(dg11.getPersonalNumber());
            }
            builder.withOtherNames(dg11.getOtherNames());
            builder.withPlaceOfBirth(dg11.getPlaceOfBirth());
            builder.withPermanentAddress(dg11.getPermanentAddress());
            builder.withTelephone(dg11.getTelephone());
            builder.withProfession(dg11.getProfession());
            builder.withTitle(dg11.getTitle());
            builder.withCustodianInformation(dg11.getCustodyInformation());
            // The full birth date is parsed as yyyyMMdd and becomes null when it does not parse.
            builder.withFullDateOfBirth(parseDate(dg11.getFullDateOfBirth(), "yyyyMMdd"));
        }
        if (dg2 != null) {
            // Every image of every face info is added in order; toFaceImage gives null for an
            // image whose bytes cannot be read.
            for (FaceInfo faceInfo : dg2.getFaceInfos()) {
                for (FaceImageInfo faceImageInfo : faceInfo.getFaceImageInfos()) {
                    builder.withFaceImage(toFaceImage(faceImageInfo));
                }
            }
        }
        if (dg7 != null) {
            for (DisplayedImageInfo imageInfo : dg7.getImages()) {
                builder.withSignatureImage(toImage(imageInfo));
            }
        }
        return builder.build();
    }

    /** The face image, or null if its bytes cannot be read. */
    static FaceImage toFaceImage(FaceImageInfo info) {
        byte[] data = readImage(info);
        if (data == null) {
            return null;
        }
        // Color space and source type are taken as ordinals of the model enums; a code below 0 or
        // past the last constant falls back to OTHER or UNKNOWN instead of throwing.
        Image.ImageColorSpace[] colorSpaces = Image.ImageColorSpace.values();
        FaceImage.SourceType[] sourceTypes = FaceImage.SourceType.values();
        int colorSpace = info.getColorSpace();
        int sourceType = info.getSourceType();
        return new FaceImage(info.getWidth(), info.getHeight(), info.getMimeType(),
                colorSpace >= 0 && colorSpace < colorSpaces.length ? colorSpaces[colorSpace] : Image.ImageColorSpace.OTHER,
                sourceType >= 0 && sourceType < sourceTypes.length ? sourceTypes[sourceType] : FaceImage.SourceType.UNKNOWN,
                data);
    }

    /** A displayed (signature) image, or null if its bytes cannot be read. */
    static Image toImage(AbstractImageInfo info) {
        byte[] data = readImage(info);
        return data == null ? null : new StoredImage(info.getWidth(), info.getHeight(), info.getMimeType(), data);
    }

    private static byte[] readImage(AbstractImageInfo info) {
        try {
            // The buffer is sized from the declared image length and readFully must fill it. A
            // stream that ends early throws EOFException and a negative length throws
            // NegativeArraySizeException; both are caught below and turned into null.
            byte[] data = new byte[info.getImageLength()];
            new DataInputStream(info.getImageInputStream()).readFully(data);
            return data;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Could not read image", e);
            return null;
        }
    }

    /** MRZ filler becomes spaces. */
    static String cleanName(String name) {
        // 'AB<<CD<' becomes 'AB  CD ', then 'AB  CD' after trim, then 'AB CD' once runs of spaces
        // collapse.
        return name == null ? null : name.replace('<', ' ').trim().replaceAll(" +", " ");
    }

    /** The English name of an ICAO country code, or null if unknown. */
    static String countryName(String code) {
        try {
            // A code that ICAOCountry rejects with a runtime exception gives null instead of
            // failing the whole interpretation.
            return ICAOCountry.getInstance(code).getName();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * An MRZ date (yyMMdd) as dd.MM.yyyy, the form the UI parses. Expiry dates lie at most 50
     * years ahead, birth dates are never in the future.
     */
    static String interpretDate(String mrzDate, boolean isExpiry) {
        // Only the two-digit year of the parsed date is kept, so the century that SimpleDateFormat
        // picks does not matter.
        Date date = parseDate(mrzDate, "yyMMdd");
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR) % 100;
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // The year is first placed in the current century and moved back 100 years if it lies past
        // the limit. With a current year of 2040, '450101' gives 2045: that becomes 1945 for a
        // birth date but stays 2045 for an expiry, which may run up to 2090.
        int century = currentYear / 100 * 100;
        int fullYear = century + year;
        if (fullYear > currentYear + (isExpiry ? 50 : 0)) {
            fullYear -= 100;
        }
        calendar.set(Calendar.YEAR, fullYear);
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(calendar.getTime());
    }

    static Date parseDate(String text, String pattern) {
        // Null text gives null, and non-lenient parsing rejects impossible dates such as '990231'
        // with yyMMdd, which also returns null.
        if (text == null) {
            return null;
        }
        try {
            // A new SimpleDateFormat per call avoids sharing one across threads, as the class is
            // not thread-safe. parse(String) reads from the start and ignores trailing text, so
            // extra characters after a valid date still parse.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static ICAODocumentContent.Gender toGender(Gender gender) {
        // A missing gender, and any value other than male, female or unspecified, maps to UNKNOWN.
        if (gender == null) {
            return ICAODocumentContent.Gender.UNKNOWN;
        }
        switch (gender) {
            case MALE:
                return ICAODocumentContent.Gender.MALE;
            case FEMALE:
                return ICAODocumentContent.Gender.FEMALE;
            case UNSPECIFIED:
                return ICAODocumentContent.Gender.UNSPECIFIED;
            default:
                return ICAODocumentContent.Gender.UNKNOWN;
        }
    }

    /** An image read from the chip; the model's constructor with a MIME type and data is protected. */
    static class StoredImage extends Image {
        private static final long serialVersionUID = 1L;

        StoredImage(int width, int height, String mimeType, byte[] data) {
            super(width, height, mimeType, data);
        }
    }
}
