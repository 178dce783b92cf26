/*
 * Drives MRTDReader over chip objects built in the test and checks the statuses it reports, with
 * no Android test runner. Each test builds a chip and calls read, which builds a reader config
 * with AA enabled, a default verifier config and a verifier from the given trusted stores, then
 * runs the reader with a Result as its callback. Result keeps only what onAccessControlFinished
 * and onDocumentFinished hand over. The assertions therefore look at the final reader status, the
 * access control and verification statuses and the data group map. The trusted list decides the
 * outcome of getCS, and the access key decides whether any data group is read.
 */
package nl.galtatia.mrtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPairGenerator;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.scuba.data.Gender;

import nl.galtatia.cert.CertUtil;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.service.BAPKey;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.EDLDocumentContent;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.stubs.chip.DrivingLicenceChip;
import nl.galtatia.stubs.chip.EmulatedChip;
import nl.galtatia.stubs.chip.PassportChip;
import nl.galtatia.stubs.chip.TestPKI;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKey;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG2File;
import org.junit.Test;

/**
 * Rules of the reader and verifier, run against the stand-in chips without Android.
 */
public class MRTDReaderTest {

    /**
     * Image bytes from sampleFaceImage(60, 80), shared by the passport and licence chips; the
     * licence test compares the decoded DG5 image length with FACE.length.
     */
    private static final byte[] FACE = PassportChip.sampleFaceImage(60, 80);

    /**
     * With null as the trusted list the verifier knows no CSCA: getHT and getDS succeed but getCS
     * fails with TRUST_ANCHOR_NOT_FOUND_FAILURE, and since passport(false) builds no AA support,
     * getAA is NOT_PRESENT.
     */
    @Test
    public void passiveAuthenticationFailsWithoutTrustedCSCA() {
        PassportChip chip = passport(false);
        Result result = read(chip, chip.getBACKey(), DocumentType.ICAO_MRTD, null);

        // The final status stays READING: a failed CSCA check is reported in the verification
        // status and does not end the read as FAILED_FATAL.
        assertEquals(ReaderStatus.READING, result.status);
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, result.verification.getHT());
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, result.verification.getDS());
        assertEquals(VerificationStatus.Verdict.PRESENT_FAILED, result.verification.getCS());
        assertEquals(VerificationStatus.ReasonCode.TRUST_ANCHOR_NOT_FOUND_FAILURE, result.verification.getCSReason());
        assertEquals(VerificationStatus.Verdict.NOT_PRESENT, result.verification.getAA());
    }

    /**
     * DG15 is replaced with a freshly generated 1024-bit RSA public key, so the stored DG15 no
     * longer matches its hash in the security object and the AA check runs against a key the chip
     * does not hold.
     */
    @Test
    public void alteredDataGroupFailsHashAndActiveAuthentication() throws Exception {
        PassportChip chip = passport(true);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        chip.replaceDataGroup(15, new DG15File(generator.generateKeyPair().getPublic()).getEncoded());
        Result result = read(chip, chip.getBACKey(), DocumentType.ICAO_MRTD, trustedCSCA());

        assertEquals(ReaderStatus.READING, result.status);
        assertEquals(VerificationStatus.Verdict.PRESENT_FAILED, result.verification.getHT());
        assertEquals(VerificationStatus.ReasonCode.HASH_MISMATCH_FAILURE, result.verification.getHTReason());
        // Hash results are keyed by data group number: DG1 still matches and only DG15 fails,
        // while getCS still succeeds because the trusted CSCA list is passed.
        assertTrue(result.verification.getHashMatchResults().get(1).isMatch());
        assertFalse(result.verification.getHashMatchResults().get(15).isMatch());
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, result.verification.getCS());
        assertEquals(VerificationStatus.Verdict.PRESENT_FAILED, result.verification.getAA());
    }

    /**
     * The key differs from the chip's only in the last character of the document number (XA1234568
     * against XA1234567), and the test expects that alone to make BAC fail.
     */
    @Test
    public void wrongBACKeyEndsInAccessDenied() {
        PassportChip chip = passport(false);
        Result result = read(chip, new BACKey("XA1234568", "850315", "301231"), DocumentType.ICAO_MRTD, trustedCSCA());

        // The FAILED_FATAL status with ACCESS_DENIED is already reported through
        // onAccessControlFinished, and onDocumentFinished reports FAILED_FATAL again as the final
        // status.
        assertEquals(ReaderStatus.FAILED_FATAL, result.accessControlStatus);
        assertEquals(ReaderStatus.ReasonCode.ACCESS_DENIED, result.accessControlStatus.getReason());
        assertEquals(AccessControlStatus.Verdict.PRESENT_FAILED, result.accessControl.getBAC());
        assertEquals(AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS, result.accessControl.getBACReason());
        assertEquals(ReaderStatus.FAILED_FATAL, result.status);
        // No data group is read after access is denied; the map handed over is empty rather than
        // null.
        assertTrue(result.dataGroups.isEmpty());
    }

    /**
     * Reads a driving licence chip as EU_EDL with a BAPKey built from its MRZ, then feeds the
     * decoded DG1, DG5 and DG6 into EDLInterpreter.
     */
    @Test
    public void drivingLicenceIsReadWithBAP() throws Exception {
        String mrz = "D1NLD15094962111659VW87Z78NB84";
        DrivingLicenceChip chip = new DrivingLicenceChip(mrz, "NLD", "5094962111", "DE BRUIJN", "ANNA", "15031985",
                "UTRECHT", "01062020", "01062030", "RDW", Collections.singletonList("B;01062020;01062030;;;"),
                FACE, FACE, false, TestPKI.getDefault());
        Result result = read(chip, new BAPKey(mrz), DocumentType.EU_EDL, trustedCSCA());

        assertEquals(ReaderStatus.READING, result.status);
        assertEquals(AccessControlStatus.AccessCredentialType.BAP, result.accessControl.getCredentialTypesUsed().get(0));
        // dataGroups maps each data group number to its bytes together with the decoded object,
        // and getInterpretedObject is cast to the class that group decodes into.
        DG1File dg1 = (DG1File) result.dataGroups.get(1).getInterpretedObject();
        assertEquals("5094962111", dg1.getDocumentInfo().getDocumentNumber());
        // The category string given to the chip is split on ';': the first field becomes the
        // category ("B") and the third the expiry date ("01062030").
        assertEquals("B", dg1.getCategories().get(0).getCategory());
        assertEquals("01062030", dg1.getCategories().get(0).getDateOfExpiry());
        assertEquals(FACE.length, ((DG5File) result.dataGroups.get(5).getInterpretedObject()).getImage().length);
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, result.verification.getHT());
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, result.verification.getCS());

        // DG6 decodes as a DG2File, so the interpreter takes it through withDG6 with that type.
        EDLDocumentContent content = (EDLDocumentContent) new EDLInterpreter()
                .withDG1(dg1).withDG5((DG5File) result.dataGroups.get(5).getInterpretedObject())
                .withDG6((DG2File) result.dataGroups.get(6).getInterpretedObject()).interpret();
        // The holder name puts the given name before the surname, and the ddMMyyyy date 01062030
        // is shown as 01.06.2030.
        assertEquals("ANNA DE BRUIJN", content.getNameOfHolder());
        assertEquals("01.06.2030", content.getCategories().get(0).getInterpretedDateOfExpiry());
        // The two images the chip was built with come back as one face image and one signature
        // image.
        assertEquals(1, content.getFaceImages().size());
        assertEquals(1, content.getSignatureImages().size());
    }

    /**
     * All passports share these MRZ fields, the FACE image and the default TestPKI; AA support is
     * built in only when asked, and the wrong-key test relies on the document number XA1234567.
     */
    private static PassportChip passport(boolean activeAuthentication) {
        return new PassportChip("XA1234567", "850315", "301231", "DE BRUIJN", "ANNA MARIA", "NLD",
                Gender.FEMALE, FACE, activeAuthentication, TestPKI.getDefault());
    }

    /**
     * Wraps the CSCA key store of the default TestPKI as a single trusted store and rethrows any
     * checked exception as IllegalStateException, so tests can call it inline.
     */
    private static List<nl.galtatia.cert.TrustedCertStore> trustedCSCA() {
        try {
            return Collections.singletonList(CertUtil.getAsTrustedCertStore("csca", TestPKI.getDefault().getCSCAKeyStore()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The result is checked as soon as MRTDReader.read returns, so all the callbacks must have run
     * by then.
     */
    private static Result read(EmulatedChip chip, AccessKeySpec key, DocumentType documentType,
                               List<nl.galtatia.cert.TrustedCertStore> trusted) {
        Result result = new Result();
        ReaderConfig readerConfig = new ReaderConfigBuilder().withDocumentType(documentType).withAAEnabled(true).build();
        VerifierConfig verifierConfig = new VerifierConfigBuilder().build();
        // A null trusted list gives a verifier with no CSCA, which is how the first test makes
        // getCS fail.
        MRTDVerifier verifier = new VerifierFactory().getVerifierFromTrustedCertStores(trusted, null);
        new MRTDReader(verifier, null).read(chip, key, readerConfig, verifierConfig, null, result);
        return result;
    }

    /** Records what the reader reports. */
    private static class Result implements MRTDCallback {
        ReaderStatus status;
        ReaderStatus accessControlStatus;
        AccessControlStatus accessControl;
        VerificationStatus verification;
        Map<Integer, InterpretedBytes<Object>> dataGroups;

        @Override
        public void onAccessControlFinished(AccessControlType type, KeySpec keySpec, AccessControlStatus status, ExtendedReaderStatus extendedReaderStatus) {
            // Only the reader status is kept here; the per-mechanism access control details come
            // from onDocumentFinished.
            accessControlStatus = extendedReaderStatus.getReaderStatus();
        }

        @Override
        public void onDocumentFinished(DocumentType documentType, Map<Integer, InterpretedBytes<Object>> dataGroups,
                                       AccessControlStatus acStatus, VerificationStatus vStatus, ExtendedReaderStatus extendedReaderStatus) {
            this.status = extendedReaderStatus.getReaderStatus();
            this.accessControl = acStatus;
            this.verification = vStatus;
            this.dataGroups = dataGroups;
        }

        /**
         * The remaining callbacks are not needed by these tests and do nothing.
         */
        @Override
        public void onDocumentStart(DocumentType documentType) {
        }

        @Override
        public void onAccessControlStart(AccessControlType type, KeySpec keySpec) {
        }

        @Override
        public void onLDSStart(List<Integer> dgs, Map<Integer, Integer> dataLengths, int totalDataLength, byte[] comBytes, Object com,
                               byte[] sodBytes, Object sod, AccessControlStatus acStatus, VerificationStatus vStatus, ExtendedReaderStatus sStatus) {
        }

        @Override
        public void onDGStart(int dgNumber) {
        }

        @Override
        public void onDGProgress(int dgNumber, int progress, int dgLength, int dgOffset, int totalLength) {
        }

        @Override
        public void onDGFinished(int dgNumber, Object dg, byte[] bytes, ExtendedReaderStatus extendedReaderStatus) {
        }

        @Override
        public void onLDSFinished(Map<Integer, InterpretedBytes<Object>> dataGroups, ExtendedReaderStatus extendedReaderStatus) {
        }

        @Override
        public void onVerificationStart() {
        }

        @Override
        public void onVerificationFinished(VerificationStatus verificationStatus, ExtendedReaderStatus extendedReaderStatus) {
        }
    }
}
