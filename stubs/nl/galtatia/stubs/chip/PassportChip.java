/*
 * Stand-in for the chip of an ICAO 9303 eMRTD (passport or identity card): BAC with 3DES secure
 * messaging (no PACE: EF.CardAccess is absent), EF.COM, EF.SOD, DG1 (MRZ), DG2 (face) and, with
 * Active Authentication, DG15 (RSA public key), built with jmrtd's LDS classes from given document
 * data and signed by a document signer of a test CSCA.
 */
package nl.galtatia.stubs.chip;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import net.sf.scuba.data.Gender;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

/**
 * An emulated eMRTD chip for a TD3 (passport) MRZ.
 */
public class PassportChip extends EmulatedChip {

    /** The LDS1 eMRTD application (ICAO 9303-10). */
    public static final byte[] AID = { (byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01 };

    private final MRZInfo mrzInfo;
    private final PublicKey activeAuthenticationPublicKey;
    private final SODFile sodFile;

    /**
     * Builds the chip of a passport.
     *
     * @param documentNumber      document number
     * @param dateOfBirth         date of birth, yyMMdd
     * @param dateOfExpiry        date of expiry, yyMMdd
     * @param primaryIdentifier   surname
     * @param secondaryIdentifier given names, separated by spaces
     * @param nationality         three-letter nationality, also the issuing state
     * @param gender              gender
     * @param faceImage           JPEG face image for DG2
     * @param activeAuthentication whether the chip has an AA key (DG15)
     * @param pki                 the CSCA and document signer that sign EF.SOD
     */
    public PassportChip(String documentNumber, String dateOfBirth, String dateOfExpiry,
                        String primaryIdentifier, String secondaryIdentifier, String nationality,
                        Gender gender, byte[] faceImage, boolean activeAuthentication, TestPKI pki) {
        super(AID);
        mrzInfo = MRZInfo.createTD3MRZInfo("P", nationality, primaryIdentifier, secondaryIdentifier,
                documentNumber, nationality, dateOfBirth, gender, dateOfExpiry, "");
        try {
            setAccessKeySeed(Util.computeKeySeed(documentNumber, dateOfBirth, dateOfExpiry, "SHA-1", true));
            Map<Integer, byte[]> dataGroups = new TreeMap<>();
            dataGroups.put(1, new DG1File(mrzInfo).getEncoded());
            dataGroups.put(2, faceDataGroup(gender, faceImage).getEncoded());
            if (activeAuthentication) {
                activeAuthenticationPublicKey = newActiveAuthenticationKey();
                dataGroups.put(15, new DG15File(activeAuthenticationPublicKey).getEncoded());
            } else {
                activeAuthenticationPublicKey = null;
            }
            int[] tags = new int[dataGroups.size()];
            int i = 0;
            for (int number : dataGroups.keySet()) {
                tags[i++] = LDSFileUtil.lookupTagByDataGroupNumber(number);
                putFile(LDSFileUtil.lookupFIDByDataGroupNumber(number), dataGroups.get(number));
            }
            putFile(PassportService.EF_COM, new COMFile("1.7", "4.0.0", tags).getEncoded());
            sodFile = pki.sign(dataGroups);
            putFile(PassportService.EF_SOD, sodFile.getEncoded());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot build passport chip", e);
        }
    }

    /** The MRZ the chip was built from (as DG1 holds it). */
    public MRZInfo getMRZInfo() {
        return mrzInfo;
    }

    /** The BAC key of this document. */
    public BACKey getBACKey() {
        return new BACKey(mrzInfo.getDocumentNumber(), mrzInfo.getDateOfBirth(), mrzInfo.getDateOfExpiry());
    }

    /** The Active Authentication public key (as DG15 holds it), or null without AA. */
    public PublicKey getActiveAuthenticationPublicKey() {
        return activeAuthenticationPublicKey;
    }

    /** The security object as signed when the chip was built. */
    public SODFile getSODFile() {
        return sodFile;
    }

    /** The encoded data group as the chip serves it now, or null if absent. */
    public byte[] getDataGroup(int number) {
        return getFile(LDSFileUtil.lookupFIDByDataGroupNumber(number));
    }

    /**
     * Replaces a data group after EF.SOD was signed, so that its hash no longer matches (for
     * testing passive authentication failures).
     *
     * @param number  data group number
     * @param content new encoded content
     */
    public void replaceDataGroup(int number, byte[] content) {
        putFile(LDSFileUtil.lookupFIDByDataGroupNumber(number), content);
    }

    static DG2File faceDataGroup(Gender gender, byte[] jpeg) throws IOException {
        int[] size = jpegSize(jpeg);
        FaceImageInfo faceImageInfo = new FaceImageInfo(gender, FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_UNSPECIFIED,
                new int[3], new int[3], FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL,
                FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0,
                new FaceImageInfo.FeaturePoint[0], size[0], size[1],
                new ByteArrayInputStream(jpeg), jpeg.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        return new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(faceImageInfo))));
    }

    /** Width and height from the JPEG start-of-frame segment. */
    private static int[] jpegSize(byte[] jpeg) {
        int i = 2;
        while (i + 9 < jpeg.length && (jpeg[i] & 0xFF) == 0xFF) {
            int marker = jpeg[i + 1] & 0xFF;
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                return new int[] { ((jpeg[i + 7] & 0xFF) << 8) | (jpeg[i + 8] & 0xFF),
                        ((jpeg[i + 5] & 0xFF) << 8) | (jpeg[i + 6] & 0xFF) };
            }
            i += 2 + (((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF));
        }
        throw new IllegalArgumentException("Face image is not a JPEG image");
    }

    /**
     * A plain JPEG portrait (a face-coloured oval on a light background) for chips built in tests
     * and examples.
     *
     * @param width  width in pixels
     * @param height height in pixels
     * @return JPEG bytes
     */
    public static byte[] sampleFaceImage(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xDDE6F0));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(new Color(0xE0AC69));
        graphics.fillOval(width / 4, height / 6, width / 2, height * 2 / 3);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpeg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
