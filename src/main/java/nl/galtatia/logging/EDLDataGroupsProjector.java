/*
 * Turns the parsed files of an EU driving licence into log records made mostly of flags, counts
 * and formats. DG1 gives a category count, the expiry date, the country and presence flags, and
 * DG5 gives the image size and MIME type. DG11 gives its sorted tags, DG12 gives the SAI type and,
 * for a direct SAI, whether it matches the MRZ, and EF.COM gives its data group numbers and
 * version. The methods do not depend on each other, so they can be called in any order, and they
 * share only the ProjectionSupport field.
 */
package nl.galtatia.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.galtatia.euedl.lds.COMFile;
import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.lds.DocumentInfo;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG1;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG11;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG12;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG5;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLEFCOM;

/**
 * Summarises EU driving licence files for the log: presence flags, counts and formats, never the
 * personal values themselves. Each method gives an empty result on a null file.
 */
public class EDLDataGroupsProjector {
    private final ProjectionSupport projectionSupport;

    /**
     * Shared instance, built once through the holder class.
     */
    public static EDLDataGroupsProjector create() {
        return Holder.instance;
    }

    /**
     * Package-private; code outside the package gets the shared instance from create().
     */
    EDLDataGroupsProjector(ProjectionSupport projectionSupport) {
        this.projectionSupport = projectionSupport;
    }

    Optional<EDLDG1> toEDLDG1(DG1File dg1File) {
        if (dg1File == null) {
            return Optional.empty();
        }
        final EDLDG1 dg1 = new EDLDG1();
        // A null category list leaves the count null rather than 0, so "unknown" stays apart from
        // "none".
        dg1.setCategoryCount(dg1File.getCategories() == null ? null : dg1File.getCategories().size());
        dg1.setChipIdentifierPresent(!projectionSupport.isNullOrEmptyString(dg1File.getChipIdentifier()));
        final DocumentInfo documentInfo = dg1File.getDocumentInfo();
        // Without document info, every field taken from it stays unset on the record.
        if (documentInfo != null) {
            dg1.setBirthPlacePresent(!projectionSupport.isNullOrEmptyString(documentInfo.getBirthPlace()));
            dg1.setDateOfExpiry(documentInfo.getDOE());
            dg1.setDateOfIssuePresent(!projectionSupport.isNullOrEmptyString(documentInfo.getDOI()));
            dg1.setIssuingCountry(documentInfo.getCountryCode());
            dg1.setIssuingAuthorityPresent(!projectionSupport.isNullOrEmptyString(documentInfo.getIssuer()));
        }
        return Optional.of(dg1);
    }

    Optional<EDLDG5> toEDLDG5(DG5File dg5File) {
        if (dg5File == null) {
            return Optional.empty();
        }
        final EDLDG5 dg5 = new EDLDG5();
        // The length stays null when there is no image, while the signature flag needs a non-empty
        // image, so a zero-length image logs length 0 and no signature.
        dg5.setImageLength(dg5File.getImage() == null ? null : dg5File.getImage().length);
        dg5.setMimeType(dg5File.getMimeType());
        dg5.setSignaturePresent(dg5File.getImage() != null && dg5File.getImage().length > 0);
        return Optional.of(dg5);
    }

    Optional<EDLDG11> toEDLDG11(DG11File dg11File) {
        if (dg11File == null) {
            return Optional.empty();
        }
        // The key set is copied into a list so it can be sorted, which makes the logged order
        // independent of map order: keys 7, 2, 5 become [2, 5, 7].
        final List<Integer> tags = new ArrayList<>(dg11File.getTagsAndValues().keySet());
        Collections.sort(tags);
        final EDLDG11 dg11 = new EDLDG11();
        dg11.setTagPresenceList(tags);
        return Optional.of(dg11);
    }

    /**
     * The SAI text reads "type: value". Only a direct SAI carries the scanned text itself, so only
     * then is it compared with the MRZ, ignoring spaces and line breaks.
     */
    Optional<EDLDG12> toEDLDG12(DG12File dg12File, String mrz) {
        if (dg12File == null) {
            return Optional.empty();
        }
        final String sai = dg12File.getSAIString();
        // For "Direct: ABC", separator is 6, the type is "Direct" and the scanned text "ABC"
        // starts at separator + 2; without ": " the whole string is the type.
        final int separator = sai.indexOf(": ");
        final String saiType = separator < 0 ? sai : sai.substring(0, separator);
        final EDLDG12 dg12 = new EDLDG12();
        dg12.setMethod(dg12File.getMethod());
        dg12.setSaiType(saiType);
        // With no MRZ, or with any other type, saiEqualsMRZ is left unset rather than set to
        // false.
        if ("Direct".equals(saiType) && mrz != null) {
            // All whitespace is removed on both sides, so an SAI text broken over lines as "AB CD"
            // still matches an MRZ of "ABCD".
            dg12.setSaiEqualsMRZ(sai.substring(separator + 2).replaceAll("\\s", "").equals(mrz.replaceAll("\\s", "")));
        }
        return Optional.of(dg12);
    }

    Optional<EDLEFCOM> toEDLEFCOM(COMFile comFile) {
        if (comFile == null) {
            return Optional.empty();
        }
        // Each boxed number is unboxed, in list order, into the primitive array the record takes.
        final List<Integer> numbers = comFile.getDGNumbers();
        final int[] dataGroupNumbers = new int[numbers.size()];
        for (int i = 0; i < dataGroupNumbers.length; i++) {
            dataGroupNumbers[i] = numbers.get(i);
        }
        final EDLEFCOM efcom = new EDLEFCOM();
        efcom.setDataGroupNumbers(dataGroupNumbers);
        efcom.setVersion(comFile.getVersion());
        return Optional.of(efcom);
    }

    private static class Holder {
        static final EDLDataGroupsProjector instance = new EDLDataGroupsProjector(ProjectionSupport.create());
    }
}
