/*
 * Turns parsed ICAO LDS files into log records of presence flags, lengths, formats and public
 * security data. Each toICAO method handles one file on its own. DG1 also takes scanned MRZ text
 * and DG11 also takes the DG1 file, so they can record whether the two agree without logging
 * either value. DG2 and DG7 images both pass through toImage. The isPresent, lengthOf and
 * withoutWhitespace helpers give absent, filler-only and spaced text the same meaning everywhere.
 * Only the ProjectionSupport field is shared, so calls can come in any order.
 */
package nl.galtatia.logging;

import java.util.ArrayList;
import java.util.List;

import net.sf.scuba.data.Gender;

import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG1;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG11;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG12;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG14;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG15;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG2;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG7;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAOEFCOM;
import nl.galtatia.logging.data.lds.datagroups.icao.dg7.Image;

import org.jmrtd.lds.AbstractImageInfo;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

/**
 * Summarises ICAO LDS files for the log: presence flags, lengths, formats and public security
 * data, never the personal values themselves. Each method gives an empty result on a null file.
 */
public class ICAODataGroupsProjector {
    /**
     * Supplies the null-safe comparison and the empty-string test; the holder passes it the shared
     * instance.
     */
    private final ProjectionSupport projectionSupport;

    /**
     * Shared instance, built once through the holder class.
     */
    public static ICAODataGroupsProjector create() {
        return Holder.instance;
    }

    ICAODataGroupsProjector(ProjectionSupport projectionSupport) {
        this.projectionSupport = projectionSupport;
    }

    /**
     * The mrz is the scanned MRZ text, if any; line breaks and spaces are ignored when it is
     * compared with the MRZ on the chip.
     */
    Optional<ICAODG1> toICAODG1(DG1File dg1File, String mrz) {
        // A DG1 without MRZ info has nothing to summarise, so it is treated like a missing file.
        if (dg1File == null || dg1File.getMRZInfo() == null) {
            return Optional.empty();
        }
        final MRZInfo mrzInfo = dg1File.getMRZInfo();
        final ICAODG1 dg1 = new ICAODG1();
        dg1.setDateOfExpiry(mrzInfo.getDateOfExpiry());
        dg1.setDocumentCode(mrzInfo.getDocumentCode());
        final int documentType = mrzInfo.getDocumentType();
        // The label is "TD" followed by the type number, so only types from ID1 to ID3 get one;
        // any other type, such as an unspecified one, leaves it null.
        dg1.setDocumentType(documentType >= MRZInfo.DOC_TYPE_ID1 && documentType <= MRZInfo.DOC_TYPE_ID3 ? "TD" + documentType : null);
        // Any other Gender value, or null, counts as not present.
        dg1.setGenderPresent(mrzInfo.getGender() == Gender.MALE || mrzInfo.getGender() == Gender.FEMALE);
        dg1.setIssuingStateOrOrganization(mrzInfo.getIssuingState());
        dg1.setIssuingStateOrOrganizationEqualsNationality(
                projectionSupport.compareUnlessNull(mrzInfo.getIssuingState(), mrzInfo.getNationality()).toBoolean());
        // Both the chip MRZ text and the scanned text lose all whitespace first, so line breaks
        // and spaces do not decide the match; without scanned text there is no verdict.
        dg1.setMrzEqualsOCR(projectionSupport.compareUnlessNull(withoutWhitespace(mrzInfo.toString()), withoutWhitespace(mrz)).toBoolean());
        dg1.setNationalityPresent(isPresent(mrzInfo.getNationality()));
        dg1.setOptionalData1Present(isPresent(mrzInfo.getOptionalData1()));
        dg1.setOptionalData2Present(isPresent(mrzInfo.getOptionalData2()));
        // Counts characters after fillers become spaces and the ends are trimmed, so inner fillers
        // still count: "AB<<CD<<<" becomes "AB  CD" and gives 6; null stays null.
        dg1.setPrimaryIdentifierCount(lengthOf(mrzInfo.getPrimaryIdentifier()));
        dg1.setSecondaryIdentifierCount(lengthOf(mrzInfo.getSecondaryIdentifier()));
        return Optional.of(dg1);
    }

    Optional<ICAODG2> toICAODG2(DG2File dg2File) {
        if (dg2File == null) {
            return Optional.empty();
        }
        // Every image of every face record goes into one flat list, while the face count is kept
        // separately: two faces with one and two images give faceInfoCount 2 and three images.
        final List<FaceInfo> faceInfos = dg2File.getFaceInfos();
        final List<Image> images = new ArrayList<>();
        for (FaceInfo faceInfo : faceInfos) {
            for (FaceImageInfo faceImageInfo : faceInfo.getFaceImageInfos()) {
                images.add(toImage(faceImageInfo, faceImageInfo.getRecordLength()));
            }
        }
        final ICAODG2 dg2 = new ICAODG2();
        dg2.setFaceInfoCount(faceInfos.size());
        dg2.setImages(images.toArray(new Image[0]));
        return Optional.of(dg2);
    }

    Optional<ICAODG7> toICAODG7(DG7File dg7File) {
        if (dg7File == null) {
            return Optional.empty();
        }
        final List<Image> images = new ArrayList<>();
        // Displayed images go through the same toImage as DG2 faces, so both data groups log the
        // same Image shape.
        for (DisplayedImageInfo imageInfo : dg7File.getImages()) {
            images.add(toImage(imageInfo, imageInfo.getRecordLength()));
        }
        final ICAODG7 dg7 = new ICAODG7();
        dg7.setImages(images.toArray(new Image[0]));
        return Optional.of(dg7);
    }

    /**
     * The DG1 file may be null; the personal number is then not compared.
     */
    Optional<ICAODG11> toICAODG11(DG11File dg11File, DG1File dg1File) {
        if (dg11File == null) {
            return Optional.empty();
        }
        final ICAODG11 dg11 = new ICAODG11();
        dg11.setCustodyInformationPresent(isPresent(dg11File.getCustodyInformation()));
        dg11.setFullDateOfBirthPresent(isPresent(dg11File.getFullDateOfBirth()));
        dg11.setNameOfHolderPresent(isPresent(dg11File.getNameOfHolder()));
        dg11.setOtherNamesPresent(isPresent(dg11File.getOtherNames()));
        dg11.setOtherValidTDNumbersPresent(isPresent(dg11File.getOtherValidTDNumbers()));
        dg11.setPermanentAddressPresent(isPresent(dg11File.getPermanentAddress()));
        // Without a DG1 or its MRZ info the MRZ personal number is null, which leaves the
        // comparison below null as well.
        final String mrzPersonalNumber = dg1File == null || dg1File.getMRZInfo() == null ? null : dg1File.getMRZInfo().getPersonalNumber();
        // The check runs only when both numbers exist, and equalsModuloFillerChars compares them
        // while disregarding '<' filler characters.
        dg11.setPersonalNumberEqualsMRZ(dg11File.getPersonalNumber() == null || mrzPersonalNumber == null
                ? null : MRZInfo.equalsModuloFillerChars(dg11File.getPersonalNumber(), mrzPersonalNumber));
        dg11.setPersonalNumberPresent(isPresent(dg11File.getPersonalNumber()));
        dg11.setPersonalSummaryPresent(isPresent(dg11File.getPersonalSummary()));
        dg11.setPlaceOfBirthPresent(isPresent(dg11File.getPlaceOfBirth()));
        dg11.setProfessionPresent(isPresent(dg11File.getProfession()));
        // Proof of citizenship is an array, so presence means non-null with at least one element.
        dg11.setProofOfCitizenshipPresent(dg11File.getProofOfCitizenship() != null && dg11File.getProofOfCitizenship().length > 0);
        dg11.setTagPresenceList(dg11File.getTagPresenceList());
        dg11.setTelephonePresent(isPresent(dg11File.getTelephone()));
        dg11.setTitlePresent(isPresent(dg11File.getTitle()));
        return Optional.of(dg11);
    }

    /**
     * Of the date of issue (YYYYMMDD) only the year is kept.
     */
    Optional<ICAODG12> toICAODG12(DG12File dg12File) {
        if (dg12File == null) {
            return Optional.empty();
        }
        final ICAODG12 dg12 = new ICAODG12();
        final String dateOfIssue = dg12File.getDateOfIssue();
        dg12.setDateOfIssuePresent(isPresent(dateOfIssue));
        dg12.setEndorsementsObservationsPresent(isPresent(dg12File.getEndorsementsAndObservations()));
        // The front and rear images are only checked for null; their content is not put on the
        // record.
        dg12.setImageOfBackPresent(dg12File.getImageOfRear() != null);
        dg12.setImageOfFrontPresent(dg12File.getImageOfFront() != null);
        dg12.setIssuingAuthorityPresent(isPresent(dg12File.getIssuingAuthority()));
        dg12.setOtherPersonDetailsPresent(isPresent(dg12File.getNamesOfOtherPersons()));
        // The personalisation time and the device serial number are copied as values, not reduced
        // to flags.
        dg12.setPersonalisationTime(dg12File.getDateAndTimeOfPersonalization());
        dg12.setPersonalizationDeviceSerialNumber(dg12File.getPersonalizationSystemSerialNumber());
        dg12.setTagPresenceList(dg12File.getTagPresenceList());
        dg12.setTaxExitRequirementsPresent(isPresent(dg12File.getTaxOrExitRequirements()));
        // The year is parsed only when the text starts with four digits, so "20190315" gives 2019;
        // a shorter or non-numeric start leaves the year unset instead of making parseInt throw.
        if (dateOfIssue != null && dateOfIssue.matches("\\d{4}.*")) {
            dg12.setYearOfIssue(Integer.parseInt(dateOfIssue.substring(0, 4)));
        }
        return Optional.of(dg12);
    }

    /**
     * The raw bytes come from the caller and are set on the record next to the OID of each
     * security info, in file order.
     */
    Optional<ICAODG14> toICAODG14(byte[] rawData, DG14File dg14File) {
        if (dg14File == null) {
            return Optional.empty();
        }
        final List<String> oids = new ArrayList<>();
        for (SecurityInfo securityInfo : dg14File.getSecurityInfos()) {
            oids.add(securityInfo.getObjectIdentifier());
        }
        final ICAODG14 dg14 = new ICAODG14();
        dg14.setRawData(rawData);
        dg14.setSecurityInfoOIDs(oids.toArray(new String[0]));
        return Optional.of(dg14);
    }

    Optional<ICAODG15> toICAODG15(byte[] rawData, DG15File dg15File) {
        if (dg15File == null) {
            return Optional.empty();
        }
        final ICAODG15 dg15 = new ICAODG15();
        // Only the key's algorithm name, such as "RSA" or "EC", is kept; a file without a key
        // leaves it null.
        dg15.setPublicKeyAlgorithm(dg15File.getPublicKey() == null ? null : dg15File.getPublicKey().getAlgorithm());
        dg15.setRawData(rawData);
        return Optional.of(dg15);
    }

    Optional<ICAOEFCOM> toICAOEFCOM(COMFile comFile) {
        if (comFile == null) {
            return Optional.empty();
        }
        final ICAOEFCOM efcom = new ICAOEFCOM();
        efcom.setLdsVersion(comFile.getLDSVersion());
        efcom.setTagList(comFile.getTagList());
        efcom.setUnicodeVersion(comFile.getUnicodeVersion());
        return Optional.of(efcom);
    }

    private static Image toImage(AbstractImageInfo imageInfo, long recordLength) {
        // Keeps the height, MIME type, record length and width of an image; its pixel data is left
        // out.
        return Image.of(imageInfo.getHeight(), imageInfo.getMimeType(), recordLength, imageInfo.getWidth());
    }

    /**
     * MRZ fields are padded with '<', so a field of fillers only counts as absent.
     */
    private boolean isPresent(String s) {
        // With the filler rule above, "<<<" is absent while "A<<" is present.
        return !projectionSupport.isNullOrEmptyString(s) && !s.matches("<+");
    }

    private static boolean isPresent(List<?> list) {
        // Null and empty lists both count as absent.
        return list != null && !list.isEmpty();
    }

    private static Integer lengthOf(String s) {
        return s == null ? null : s.replace("<", " ").trim().length();
    }

    private static String withoutWhitespace(String s) {
        // Null stays null, so compareUnlessNull can tell missing text apart from a mismatch.
        return s == null ? null : s.replaceAll("\\s", "");
    }

    private static class Holder {
        /**
         * The holder class is loaded on the first call to create(), and class loading builds
         * exactly one instance, even across threads.
         */
        static final ICAODataGroupsProjector instance = new ICAODataGroupsProjector(ProjectionSupport.create());
    }
}
