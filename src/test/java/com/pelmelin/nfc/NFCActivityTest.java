/*
 * Tests the NFC reading activity end to end under Robolectric. Each test builds its intent through
 * ReadID.createIntent, starts the activity, moves the paused main-looper clock forward, and hands
 * a simulated passport tag to the default adapter's reader mode. start checks which activity the
 * intent targets. presentChip dispatches the tag and then polls, both in real time and in looper
 * time, until the test's condition holds. texts and hasImage walk the visible view tree to check
 * what the screen shows. Results and errors are read back from ReadID's static state, which
 * tearDown clears after each test.
 */
package com.pelmelin.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.pelmelin.core.ReadID;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DocumentInfo;
import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.configuration.NFCResultMode;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.results.ICAONFCAccessKey;
import com.pelmelin.nfc.activities.NFCActivity;
import com.pelmelin.nfc.fragments.NFCManualInputFragment;
import com.pelmelin.nfc.fragments.NFCResultFragment2;
import com.pelmelin.nfc.fragments.NfcReadFragment;
import com.pelmelin.nfc.results.NFCResult;

import net.sf.scuba.data.Gender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.function.BooleanSupplier;

import nl.galtatia.cert.CertUtil;
import nl.galtatia.stubs.chip.ChipTags;
import nl.galtatia.stubs.chip.PassportChip;
import nl.galtatia.stubs.chip.ShadowChipIsoDep;
import nl.galtatia.stubs.chip.TestPKI;

/** The NFC phase: NFCActivity started by ReadID.createIntent, reading the stand-in passport chip through its tag. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChipIsoDep.class)
public class NFCActivityTest {

    /**
     * The chip every test except the expiry test reads. Its document number and dates match
     * nfc("850315", "301231"), so that key is accepted, while nfc("850316", ...) differs only in
     * the birth date and is refused.
     */
    private static final PassportChip CHIP = new PassportChip("XA1234567", "850315", "301231", "DE BRUIJN", "ANNA MARIA",
            "NLD", Gender.FEMALE, PassportChip.sampleFaceImage(120, 160), true, TestPKI.getDefault());

    /**
     * The Robolectric application. setUp uses it to reach the shadowed package manager and NFC
     * adapter, and start uses it to build intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /** Instructions off: the read page shows at once, so no page change holds navigation back while the chip is read. */
    private final Configuration configuration = new Configuration().setShowInstructionsEnabled(false);

    /**
     * JUnit makes a new instance for each test, so a test that changes configuration does not
     * affect the other tests.
     */
    @Before
    public void setUp() {
        // The animations loop forever: their frames run only as far as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        // The NFC feature and an enabled adapter are set before any activity is built, because
        // start builds the activity only after setUp has run.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    @After
    public void tearDown() {
        // ReadID keeps results, errors and the access key in static state. Without this call,
        // errors from one test would break the next test's exact key-set assertions, such as
        // singleton(CANCELED).
        ReadID.clearAllData();
    }

    /**
     * Only the birth and expiry dates vary between tests. They use the chip's YYMMDD form, and the
     * document number always matches CHIP's.
     */
    private static NFCConfiguration nfc(String dateOfBirth, String dateOfExpiry) {
        return new NFCConfiguration().setNFCAccessKey(new ICAONFCAccessKey("XA1234567", dateOfBirth, dateOfExpiry, DocumentType.PASSPORT));
    }

    private FragmentActivity start(NFCConfiguration nfc, MRZConfiguration mrz) {
        // Without an MRZ step, the overload with a null second argument is used. With one, the
        // MRZ-aware overload is used. In both cases the next line requires that the intent targets
        // NFCActivity directly.
        Intent intent = mrz == null ? ReadID.createIntent(context, null, configuration, nfc)
                : ReadID.createIntent(context, configuration, mrz, nfc);
        assertEquals(NFCActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume. The following idle of 1000
        // ms lets the first screen finish its navigation.
        FragmentActivity activity = Robolectric.buildActivity(NFCActivity.class, intent).setup().get();
        idle(1000);
        return activity;
    }

    /** Moves the clock on in steps, so that the 500 ms for which each navigation holds the next one back pass. */
    private static void idle(long millis) {
        // Each step moves the clock 100 ms. For 600 the steps are 0 to 500, six in all, and for
        // 650 the steps are 0 to 600, so 700 ms pass.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * The chip enters the field: the adapter hands its tag to the reader mode that NfcReadFragment started.
     * Returns what the screen shows as the tag is found, before the reader's later callbacks reach the main thread.
     */
    private String presentChip(FragmentActivity activity, PassportChip chip, BooleanSupplier done) throws InterruptedException {
        // Dispatch runs at once on the test thread, so the read on the next line sees the screen
        // as it is right after discovery.
        shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(ChipTags.createTag(chip));
        // Taken before any idle, so it holds the texts shown while reading starts rather than
        // those of whatever page follows.
        String shown = texts(current(activity).getView());
        // There are at most 300 rounds, each sleeping 50 ms of real time so the reader can
        // progress and then running 100 ms of looper time so its posted callbacks are delivered.
        // That gives at least 15 s of real time before giving up.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        // The loop can end on its count alone, so the condition is checked again to fail the test
        // on a timeout.
        assertTrue(done.getAsBoolean());
        // The extra 600 ms lets a navigation that the condition has just triggered get past its
        // 500 ms hold.
        idle(600);
        return shown;
    }

    private static Fragment current(FragmentActivity activity) {
        // Tests compare the type of this fragment to see which phase is showing: reading, manual
        // input or result.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static void click(View root, int id) {
        // performClick returns false when the view has no click listener, so the assertion also
        // catches a button that is not wired up.
        assertTrue(root.findViewById(id).performClick());
        idle(600);
    }

    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(600);
    }

    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        // A hidden view ends the walk for its whole subtree. For example, the page a ViewSwitcher
        // is not showing adds no text.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        } else if (view instanceof TextView) {
            // Each TextView, EditText and Button included, adds its text followed by a newline, so
            // assertions can match any single label with contains.
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static boolean hasImage(View view) {
        // This checks only the view's own visibility, not its ancestors'. The loop below also
        // visits children inside hidden groups.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getVisibility() == View.VISIBLE) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasImage(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so the name must be a field
        // declared there, or NoSuchFieldException is thrown.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void instructionsAnimateThenCarouselShowsAndMovesOn() {
        // This is set before start, because the activity reads the configuration when it is
        // created.
        configuration.setShowInstructionsEnabled(true);
        FragmentActivity activity = start(nfc("850315", "301231"), null);
        View view = current(activity).getView();
        ViewSwitcher pages = view.findViewById(R.id.vsAnimationVsReading);
        // Child 0 is the instruction animation page. The primary button moves to child 1, the
        // reading page that holds the carousel.
        assertEquals(0, pages.getDisplayedChild());

        click(pages.getChildAt(0), R.id.btnPrimary);
        assertEquals(1, pages.getDisplayedChild());
        View carousel = view.findViewById(R.id.instructionCarousel);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        ViewPager pager = carousel.findViewById(R.id.vpCarousel);
        // Passport: phone touch, slide, covers, document, photo page and last page, one dot each
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(6, ((ViewGroup) carousel.findViewById(R.id.llCarouselProgress)).getChildCount());

        // After 15 s the carousel has advanced on its own from item 0 to item 1. The two back taps
        // then go 1 to 0 and 0 to 5, which shows that back from the first item wraps around to the
        // last.
        idle(15000);
        assertEquals(1, pager.getCurrentItem());
        click(carousel, R.id.ibBack);
        click(carousel, R.id.ibBack);
        assertEquals(5, pager.getCurrentItem());
    }

    @Test
    public void chipReadShowsResultPagesAndFinishesWithSession() throws Exception {
        // ALL shows result pages after the read, and the security result adds the verification
        // line that the assertions look for.
        NFCConfiguration nfc = nfc("850315", "301231").setNFCResultMode(NFCResultMode.ALL).setShowSecurityResultEnabled(true);
        // The configuration takes trust stores only from signed master lists, which the stand-in PKI does not make.
        @SuppressWarnings("unchecked")
        Collection<Object> stores = (Collection<Object>) field(nfc, "trustedCertStores");
        // The name must match the private field in NFCConfiguration, or field throws. The added
        // store holds the CSCA of the default test PKI that issued the chip.
        stores.add(CertUtil.getAsTrustedCertStore("csca", TestPKI.getDefault().getCSCAKeyStore()));
        FragmentActivity activity = start(nfc, null);
        String reading = presentChip(activity, CHIP, () -> current(activity) instanceof NFCResultFragment2);
        // The captured screen text is the failure message, so a miss shows what was actually on
        // screen.
        assertTrue(reading, reading.contains(activity.getString(R.string.readid_hold_still)) && reading.contains(activity.getString(R.string.readid_accessing_nfc_chip)));

        NFCResult result = ReadID.getResult(NFCResult.class, null);
        assertNotNull(result.getFaceImage());
        assertEquals("XA1234567", result.getReadIDSession().getDocumentContent().getDocumentNumber());
        assertEquals(Collections.emptyMap(), ReadID.getErrors());
        View view = current(activity).getView();
        ViewPager pager = view.findViewById(R.id.pager);
        // Page 0 of the two holds the personal data and photo that are checked below.
        assertEquals(2, pager.getAdapter().getCount());
        // instantiateItem returns the fragment for position 0, whose view is already inflated
        // after the idles in presentChip.
        View data = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
        String text = texts(data);
        // Dates are shown as YY-MM-DD, so birth date 850315 appears as 85-03-15 and expiry 301231
        // appears as 30-12-31.
        for (String expected : new String[] {"ANNA MARIA", "DE BRUIJN", "XA1234567", "85-03-15", "30-12-31",
                activity.getString(R.string.readid_verification_succeeded)}) {
            assertTrue(expected + " in " + text, text.contains(expected));
        }
        assertTrue(hasImage(data));

        // The primary button on the result page ends the activity with RESULT_OK.
        click(view, R.id.btnPrimary);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Without result pages the activity ends as soon as the chip is read
        FragmentActivity second = start(nfc("850315", "301231").setNFCResultMode(NFCResultMode.NONE), null);
        // With no result page to wait for, the condition is the activity finishing.
        presentChip(second, CHIP, second::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        assertNotNull(ReadID.getResult(NFCResult.class, null).getReadIDSession().getNFCSession());
    }

    @Test
    public void refusedKeyIsCorrectedByManualInputAndReadAgain() throws Exception {
        MRZConfiguration mrz = new MRZConfiguration().setManualInputEnabled(true);
        // The birth date is off by one day, so access control fails. With manual input enabled, a
        // dialog offers a correction instead of ending the activity.
        FragmentActivity activity = start(nfc("850316", "301231"), mrz);
        presentChip(activity, CHIP, () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ReadID.getErrors().containsKey(ErrorCode.NFC_ACCESS_CONTROL_ERROR));

        // The positive button opens manual input, prefilled with the refused key, as the
        // birth-date check shows.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(activity) instanceof NFCManualInputFragment);
        View view = current(activity).getView();
        EditText number = view.findViewById(R.id.etDocumentNumber);
        EditText dateOfBirth = view.findViewById(R.id.etDateOfBirth);
        assertEquals("850316", dateOfBirth.getText().toString());
        number.setText("");
        // An empty document number disables the primary button.
        assertFalse(view.findViewById(R.id.btnPrimary).isEnabled());
        number.setText("XA1234567");
        dateOfBirth.setText("850315");
        click(view, R.id.btnPrimary);

        // Confirming the input returns to the reading fragment, which reads the chip again with
        // the corrected key.
        assertTrue(current(activity) instanceof NfcReadFragment);
        presentChip(activity, CHIP, () -> current(activity) instanceof NFCResultFragment2);
        assertEquals("850315", ((ICAONFCAccessKey) ReadIDData.getNFCAccessKey()).getDateOfBirth());
    }

    @Test
    public void skipAndBackCancel() {
        // Skip, offered from the first attempt, cancels
        FragmentActivity activity = start(nfc("850315", "301231").setSkipButtonAttempts(0), null);
        View view = current(activity).getView();
        click(view, R.id.tvSkipReading);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(Collections.singleton(ErrorCode.CANCELED), ReadID.getErrors().keySet());

        // Back from the reading page returns to the instructions, back again leaves with CANCELED
        configuration.setShowInstructionsEnabled(true);
        activity = start(nfc("850315", "301231"), null);
        view = current(activity).getView();
        ViewSwitcher pages = view.findViewById(R.id.vsAnimationVsReading);
        click(pages.getChildAt(0), R.id.btnPrimary);
        // The first back press only switches the ViewSwitcher to page 0, and the second leaves the
        // activity.
        activity.onBackPressed();
        idle(600);
        assertEquals(0, pages.getDisplayedChild());
        activity.onBackPressed();
        idle(600);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(Collections.singleton(ErrorCode.CANCELED), ReadID.getErrors().keySet());

        // After an MRZ step, back asks the MRZ activity to return to its result screen
        activity = start(nfc("850315", "301231"), new MRZConfiguration());
        // With an MRZ step, back ends at once. The result intent names the MRZ result fragment as
        // the screen to return to.
        activity.onBackPressed();
        idle(600);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("com.pelmelin.mrz.fragments.MRZResultFragment",
                shadowOf(activity).getResultIntent().getStringExtra("argument_back_fragment"));
    }

    @Test
    public void refusedKeyWithoutManualInputCancels() throws Exception {
        // Without an MRZ step there is nothing to correct
        FragmentActivity activity = start(nfc("850316", "301231"), null);
        // Without an MRZ step, the refused key ends the activity without a dialog, and only
        // NFC_ACCESS_CONTROL_ERROR is recorded.
        presentChip(activity, CHIP, activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(Collections.singleton(ErrorCode.NFC_ACCESS_CONTROL_ERROR), ReadID.getErrors().keySet());

        // After an MRZ step without manual input, the MRZ is to be scanned again
        FragmentActivity second = start(nfc("850316", "301231"), new MRZConfiguration());
        // With an MRZ step but no manual input, the dialog's positive button sends the flow back
        // to the MRZ scanning fragment.
        presentChip(second, CHIP, () -> ShadowDialog.getLatestDialog() != null);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(second.isFinishing());
        assertEquals("com.pelmelin.mrz.fragments.MRZFragment",
                shadowOf(second).getResultIntent().getStringExtra("argument_back_fragment"));
        assertEquals(Collections.singleton(ErrorCode.NFC_ACCESS_CONTROL_ERROR), ReadID.getErrors().keySet());
    }

    @Test
    public void aCardWithoutIsoDepIsPassedOverAndTheDocumentAfterItRead() throws Exception {
        FragmentActivity activity = start(nfc("850315", "301231").setNFCResultMode(NFCResultMode.NONE), null);
        // The tag offers NFC-A as its only technology.
        Bundle nfcA = new Bundle();
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0x00});
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x00);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(
                Tag.createMockTag(new byte[] {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, new int[] {TagTechnology.NFC_A}, new Bundle[] {nfcA}, 0L));
        idle(600);
        // After the non-IsoDep tag, the reading fragment stays current and the activity keeps
        // waiting for a document.
        assertTrue(current(activity) instanceof NfcReadFragment);

        presentChip(activity, CHIP, activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void documentListedWithoutChipWarnsAndKeepTryingReadsIt() throws Exception {
        // The document info given here makes the activity warn at start with a dialog and record
        // NO_CHIP before any tag is presented.
        FragmentActivity activity = start(nfc("850315", "301231").setDocumentInfo(new DocumentInfo("ID", "FRA", null, null)), null);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(Collections.singleton(ErrorCode.NO_CHIP), ReadID.getErrors().keySet());

        // The negative button leaves the activity reading, and the chip is then read through to
        // the result page.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        presentChip(activity, CHIP, () -> current(activity) instanceof NFCResultFragment2);
    }

    @Test
    public void untrustedExpiredChipReportsBothVerificationErrors() throws Exception {
        // The same expiry is given to the chip and to the key, so access succeeds while the expiry
        // check fails. Unlike the read test, no CSCA store is added here.
        PassportChip expired = new PassportChip("XA1234567", "850315", "200101", "DE BRUIJN", "ANNA MARIA",
                "NLD", Gender.FEMALE, PassportChip.sampleFaceImage(120, 160), false, TestPKI.getDefault());
        FragmentActivity activity = start(nfc("850315", "200101"), null);
        presentChip(activity, expired, () -> current(activity) instanceof NFCResultFragment2);
        // Both verification errors are recorded, and exactly these two, yet the flow still reaches
        // the result page.
        assertEquals(EnumSet.of(ErrorCode.PASSIVE_AUTHENTICATION_ERROR, ErrorCode.DOCUMENT_EXPIRED), ReadID.getErrors().keySet());
        // A failed verification keeps its own text rather than the expiry text
        assertTrue(texts(current(activity).getView()).contains(activity.getString(R.string.readid_verification_failed)));
    }
}
