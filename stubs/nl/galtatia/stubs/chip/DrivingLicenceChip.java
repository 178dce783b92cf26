/*
 * Stand-in for the chip of an EU driving licence (ISO/IEC 18013-2/-3 eDL application): Basic
 * Access Protection (BAP configuration 1, the BAC protocol with a key seed from the licence's MRZ
 * line) with 3DES secure messaging, EF.COM, EF.SOD, DG1 (licence data and categories), DG5
 * (signature image, optional), DG6 (face) and, with Active Authentication, DG13 (RSA public key),
 * signed by a document signer of a test CSCA.
 */
package nl.galtatia.stubs.chip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.scuba.data.Gender;
import net.sf.scuba.util.Hex;

import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG15File;

/**
 * An emulated eDL chip. Dates are given as ddMMyyyy, as the eDL stores them (BCD).
 */
public class DrivingLicenceChip extends EmulatedChip {

    /** The eDL application (ISO/IEC 18013-3). */
    public static final byte[] AID = { (byte) 0xA0, 0x00, 0x00, 0x02, 0x48, 0x02, 0x00 };

    private static final short EF_COM = 0x001E;
    private static final short EF_SOD = 0x001D;

    private final String mrz;
    private final PublicKey activeAuthenticationPublicKey;

    /**
     * Builds the chip of a driving licence.
     *
     * @param mrz                 the licence's MRZ line (BAP key input)
     * @param issuingCountry      three-letter issuing member state
     * @param documentNumber      licence number
     * @param surname             surname
     * @param givenNames          given names
     * @param dateOfBirth         date of birth, ddMMyyyy
     * @param placeOfBirth        place of birth
     * @param dateOfIssue         date of issue, ddMMyyyy
     * @param dateOfExpiry        date of expiry, ddMMyyyy
     * @param issuingAuthority    issuing authority
     * @param categories          vehicle categories, each "category;issue ddMMyyyy;expiry ddMMyyyy;code;sign;value"
     * @param faceImage           JPEG face image for DG6
     * @param signatureImage      JPEG signature image for DG5, or null for no DG5
     * @param activeAuthentication whether the chip has an AA key (DG13)
     * @param pki                 the CSCA and document signer that sign EF.SOD
     */
    public DrivingLicenceChip(String mrz, String issuingCountry, String documentNumber, String surname,
                              String givenNames, String dateOfBirth, String placeOfBirth, String dateOfIssue,
                              String dateOfExpiry, String issuingAuthority, List<String> categories,
                              byte[] faceImage, byte[] signatureImage, boolean activeAuthentication, TestPKI pki) {
        super(AID);
        this.mrz = mrz;
        try {
            setAccessKeySeed(bapKeySeed(mrz));
            Map<Integer, byte[]> dataGroups = new TreeMap<>();
            ByteArrayOutputStream documentInfo = new ByteArrayOutputStream();
            documentInfo.writeBytes(tlv(0x5F03, ascii(issuingCountry)));
            documentInfo.writeBytes(tlv(0x5F04, ascii(surname)));
            documentInfo.writeBytes(tlv(0x5F05, ascii(givenNames)));
            documentInfo.writeBytes(tlv(0x5F06, Hex.hexStringToBytes(dateOfBirth)));
            documentInfo.writeBytes(tlv(0x5F07, ascii(placeOfBirth)));
            documentInfo.writeBytes(tlv(0x5F0A, Hex.hexStringToBytes(dateOfIssue)));
            documentInfo.writeBytes(tlv(0x5F0B, Hex.hexStringToBytes(dateOfExpiry)));
            documentInfo.writeBytes(tlv(0x5F0C, ascii(issuingAuthority)));
            documentInfo.writeBytes(tlv(0x5F0E, ascii(documentNumber)));
            ByteArrayOutputStream categoryList = new ByteArrayOutputStream();
            categoryList.writeBytes(tlv(0x02, new byte[] { (byte) categories.size() }));
            for (String category : categories) {
                categoryList.writeBytes(tlv(0x87, ascii(category)));
            }
            dataGroups.put(1, tlv(0x61, concat(tlv(0x5F01, ascii("e4-DL00 00001")),
                    tlv(0x5F02, documentInfo.toByteArray()), tlv(0x7F61, categoryList.toByteArray()))));
            if (signatureImage != null) {
                dataGroups.put(5, tlv(0x67, concat(tlv(0x89, new byte[] { 3 }), tlv(0x5F43, signatureImage))));
            }
            dataGroups.put(6, PassportChip.faceDataGroup(Gender.UNSPECIFIED, faceImage).getEncoded());
            if (activeAuthentication) {
                activeAuthenticationPublicKey = newActiveAuthenticationKey();
                dataGroups.put(13, new DG15File(activeAuthenticationPublicKey).getEncoded());
            } else {
                activeAuthenticationPublicKey = null;
            }
            ByteArrayOutputStream tags = new ByteArrayOutputStream();
            for (Map.Entry<Integer, byte[]> dataGroup : dataGroups.entrySet()) {
                tags.write(dataGroup.getValue()[0]);
                putFile(dataGroup.getKey().shortValue(), dataGroup.getValue());
            }
            putFile(EF_COM, tlv(0x60, concat(tlv(0x5F01, ascii("0100")), tlv(0x5C, tags.toByteArray()))));
            SODFile sodFile = pki.sign(dataGroups);
            putFile(EF_SOD, sodFile.getEncoded());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot build driving licence chip", e);
        }
    }

    /**
     * The BAP-1 key seed: the 16 most significant bytes of the SHA-1 hash of the MRZ line without
     * its first character (the document code) and its last (the check digit).
     *
     * @param mrz the MRZ line
     * @return 16-byte key seed
     */
    public static byte[] bapKeySeed(String mrz) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(ascii(mrz.substring(1, mrz.length() - 1)));
        return Arrays.copyOf(hash, 16);
    }

    /** The MRZ line the chip's BAP key derives from. */
    public String getMRZ() {
        return mrz;
    }

    /** The Active Authentication public key (as DG13 holds it), or null without AA. */
    public PublicKey getActiveAuthenticationPublicKey() {
        return activeAuthenticationPublicKey;
    }

    /** The encoded data group as the chip serves it now, or null if absent. */
    public byte[] getDataGroup(int number) {
        return getFile((short) number);
    }

    /**
     * Replaces a data group after EF.SOD was signed, so that its hash no longer matches.
     *
     * @param number  data group number
     * @param content new encoded content
     */
    public void replaceDataGroup(int number, byte[] content) {
        putFile((short) number, content);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
