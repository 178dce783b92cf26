/*
 * Runs MRTDManager.readDocument end to end under Robolectric. An activity has the NFC feature
 * turned on, and a passport chip is shown to the default adapter as a discovered tag through
 * ShadowChipIsoDep. The test waits on a latch until onDocumentFinished fires, then checks the
 * blobs handed to the callback and the content and verification results stored in the
 * ReadIDSession.
 */
package nl.galtatia.nfcjmrtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.sf.scuba.data.Gender;

import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.nfcjmrtd.utils.ImageUtils;
import nl.galtatia.stubs.chip.ChipTags;
import nl.galtatia.stubs.chip.PassportChip;
import nl.galtatia.stubs.chip.ShadowChipIsoDep;
import nl.galtatia.stubs.chip.TestPKI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The NFC job: a BAC key, reader mode, the stand-in passport chip presented as a tag, and the
 * document read, decoded and verified against the CSCA.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChipIsoDep.class)
public class ReadDocumentJobTest {

    @Test
    public void readsAndVerifiesPassportChipFromBACKey() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // NFC support is declared on the activity's package manager before the read is started.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        TestPKI pki = TestPKI.getDefault();
        PassportChip chip = new PassportChip("XA1234567", "850315", "301231", "DE BRUIJN", "ANNA MARIA", "NLD",
                Gender.FEMALE, PassportChip.sampleFaceImage(120, 160), true, pki);
        // Only the CSCA key store of the same TestPKI that built the chip is configured, which is
        // what lets getCS succeed.
        MRTDConfiguration configuration = new MRTDConfiguration().setCSCAKeyStore(pki.getCSCAKeyStore());
        // The BAC key repeats the chip's document number and its yyMMdd birth and expiry dates.
        KeySpec key = MRTDManager.newBACKey("XA1234567", "850315", "301231");
        ReadIDSession session = new ReadIDSession();
        Callback callback = new Callback();

        // readDocument is called before the tag is dispatched, so the job is waiting when the tag
        // arrives.
        MRTDManager.readDocument(activity, configuration, key, callback, session);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(ChipTags.createTag(chip));

        // await returns false after 60 seconds without a countDown, which fails the test instead
        // of letting it hang.
        assertTrue(callback.finished.await(60, TimeUnit.SECONDS));
        assertEquals(ReaderStatus.READING, callback.status);
        // blobs is keyed by data group number; the chip was built with AA support, so DG15 is
        // expected alongside DG1 and DG2.
        assertTrue(callback.blobs.keySet().containsAll(Arrays.asList(1, 2, 15)));
        assertTrue(session.getNFCSession().getAccessControlStatus().isBACSucceeded());
        ICAODocumentContent content = (ICAODocumentContent) session.getDocumentContent();
        // The content keeps the MRZ as one string, without the newline that MRZInfo.toString puts
        // between the lines.
        assertEquals(chip.getMRZInfo().toString().replace("\n", ""), content.getMRZString());
        assertEquals("XA1234567", content.getDocumentNumber());
        // The yyMMdd expiry 301231 is shown as 31.12.2030.
        assertEquals("31.12.2030", content.getInterpretedDateOfExpiry());
        Image face = content.getFaceImages().get(0);
        // The face image is decoded from its bytes and mime type, and its width matches the 120
        // pixels the chip image was made with.
        Bitmap bitmap = ImageUtils.read(face.getImageData(), face.getMimeType());
        assertNotNull(bitmap);
        assertEquals(120, bitmap.getWidth());
        VerificationStatus verification = session.getNFCSession().getVerificationStatus();
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, verification.getHT());
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, verification.getDS());
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, verification.getCS());
        // getAA succeeds because the chip was built with AA support and the key in its DG15 is its
        // own.
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, verification.getAA());
    }

    private static class Callback implements MRTDProgressCallback {
        /**
         * finished is counted down once, in onDocumentFinished, after status and blobs are set;
         * these two are volatile because the callback writes them and the test reads them after
         * the latch opens.
         */
        final CountDownLatch finished = new CountDownLatch(1);
        volatile ReaderStatus status;
        volatile Map<Integer, byte[]> blobs;

        @Override
        public void onDocumentFinished(ReadIDSession session, byte[] sod, Map<Integer, byte[]> blobs, ReaderStatus readerStatus) {
            this.status = readerStatus;
            this.blobs = blobs;
            finished.countDown();
        }

        @Override
        public void onTagFound(ReadIDSession session, Tag tag) {
        }

        @Override
        public void onDocumentStart(ReadIDSession session, DocumentType documentType) {
        }

        @Override
        public void onAccessControlStart(ReadIDSession session, KeySpec spec) {
        }

        @Override
        public void onAccessControlFinished(ReadIDSession session, KeySpec spec, AccessControlStatus status, ReaderStatus readerStatus) {
        }

        @Override
        public void onVerificationStart(ReadIDSession session) {
        }

        @Override
        public void onVerificationFinished(ReadIDSession session, ReaderStatus readerStatus) {
        }

        @Override
        public void onDGStart(ReadIDSession session, int dgNumber) {
        }

        @Override
        public void onDGProgress(ReadIDSession session, int dgNumber, int count, int length, int phase, int phases) {
        }

        @Override
        public void onDGFinished(ReadIDSession session, int dgNumber, byte[] data, ReaderStatus readerStatus) {
        }

        @Override
        public void onLDSStart(ReadIDSession session, Map<Integer, Integer> dgSizes, int noOfDGs, byte[] efCOM, Object com,
                               byte[] efSOD, Object sod, AccessControlStatus status, VerificationStatus verificationStatus) {
        }

        @Override
        public void onLDSFinished(ReadIDSession session, byte[] efSOD, Map<Integer, byte[]> dataGroups, ReaderStatus readerStatus) {
        }
    }
}
