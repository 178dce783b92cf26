/*
 * Drives MRZActivity under Robolectric with intents built by ReadID.createIntent, then checks
 * which fragment the container shows and what result and errors ReadID holds once each flow ends.
 * The helpers start the activity, advance the main looper past posted navigation, click views,
 * type into fields and hand a synthetic OCR result to the scan fragment. The tests combine these
 * helpers into flows for document selection, manual input, recognised scans, the camera, the debug
 * mail, an early NFC tag, camera permission and the return from the NFC phase. Each call to start
 * replaces the activity field, so later helpers act on the newest activity.
 */
package com.pelmelin.mrz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.ReadID;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.MRZResultMode;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.results.EDLNFCAccessKey;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.results.ICAONFCAccessKey;
import com.pelmelin.mrz.activities.MRZActivity;
import com.pelmelin.mrz.fragments.DocumentSelectionFragment;
import com.pelmelin.mrz.fragments.MRZAnimationFragment;
import com.pelmelin.mrz.fragments.MRZFragment;
import com.pelmelin.mrz.fragments.MRZHelpFragment;
import com.pelmelin.mrz.fragments.MRZManualInputFragment;
import com.pelmelin.mrz.fragments.MRZResultFragment;
import com.pelmelin.mrz.results.MRZResult;
import com.pelmelin.nfc.activities.NFCActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.mrzocrview.MRZOCRView;

/** The MRZ phase (MRZActivity and its screens) from an intent made by ReadID.createIntent. */
@RunWith(RobolectricTestRunner.class)
public class MRZFlowTest {

    /**
     * A two-line passport MRZ of 44 characters per line; the tests expect it to yield document
     * number L898902C3, birth date 740812, expiry 120415 and issuing country UTO.
     */
    private static final String[] TD3 = {"P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
            "L898902C36UTO7408122F1204159ZE184226B<<<<<10"};

    /**
     * Used for granting permissions, building intents, reading strings and colours, and shadowing
     * the package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and by the tests that build their own controller; every helper reads its views
     * from whichever activity was assigned last.
     */
    private MRZActivity activity;

    @Before
    public void setUp() {
        // Granted before every test so the scan screen can use the camera; the denied-permission
        // test revokes it again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // Results, errors and the session are reached through ReadID's static methods, so clearing
        // them keeps one test's result or CANCELED error out of the next test's assertions.
        ReadID.clearAllData();
    }

    private Fragment start(Configuration configuration, MRZConfiguration mrzConfiguration) {
        // setup() runs create, start and resume, so the first screen is already being attached
        // when screen() idles.
        activity = Robolectric.buildActivity(MRZActivity.class,
                ReadID.createIntent(app, configuration, mrzConfiguration)).setup().get();
        return screen();
    }

    /** Lets posted navigation (and its 500 ms navigation block) settle; returns the screen shown. */
    private Fragment screen() {
        // 600 ms covers the 500 ms navigation block plus the posted transaction; idling for less
        // could return the previous screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return activity.getSupportFragmentManager().findFragmentById(com.pelmelin.core.R.id.fragmentContainer);
    }

    private Fragment click(int id) {
        // performClick runs the listener synchronously, but the navigation it triggers is posted,
        // which is why screen() follows.
        activity.findViewById(id).performClick();
        return screen();
    }

    /** A passport-only scan screen, straight after the (skipped) selection. */
    private Fragment startScan(MRZResultMode mode) {
        // With instructions off and only the passport button shown, selection is skipped (as the
        // one-type case in the selection test shows), and manual input is enabled so ivManualInput
        // exists to click.
        return start(new Configuration().setShowInstructionsEnabled(false), new MRZConfiguration()
                .setShownDocumentTypeButtons(DocumentType.PASSPORT).setManualInputEnabled(true).setMRZResultMode(mode));
    }

    /** Types into a field the way a user does: focus first, then the text. */
    private void type(int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        // Any input filter on the field applies here; for example, the date-of-birth field keeps
        // only "74" of "742".
        field.setText(text);
    }

    private void typeBAC(String documentNumber, String dateOfBirth, String dateOfExpiry) {
        type(R.id.etDocumentNumber, documentNumber);
        type(R.id.etDateOfBirth, dateOfBirth);
        type(R.id.etDateOfExpiry, dateOfExpiry);
    }

    /** What the MRZOCRView's OCR thread does with a recognised MRZ: criterion first, then the listener. */
    private Fragment recognise(MRZFragment scan, String... lines) {
        // Each character gets a score of 1f, so whether the result is accepted depends only on the
        // MRZ text.
        float[][] scores = new float[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            scores[i] = new float[lines[i].length()];
            Arrays.fill(scores[i], 1f);
        }
        OCRResult result = new OCRResult(lines, scores, null, null, null);
        MRZOCRView ocrView = activity.findViewById(R.id.mrzOcrView);
        // The view's criterion is checked before the fragment sees the result, in the same order
        // the OCR thread uses; if it fails here, the text was rejected before reaching
        // MRZFragment.
        assertTrue(ocrView.getCorrectnessCriterion().isCorrect(result));
        scan.onOCRResult(result);
        return screen();
    }

    /** All text shown in a view, e.g. the rows of the result table. */
    private static String texts(View view) {
        // Each TextView adds its text and a "|" separator so neighbouring cells stay apart; cells
        // "A" and "B" give "A|B|".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder text = new StringBuilder();
        // The instanceof test sits in the loop condition, so a view that is neither a TextView nor
        // a ViewGroup contributes an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private void assertFinished(int resultCode) {
        assertTrue(activity.isFinishing());
        // The result code is read from the shadow, so this checks the value passed to setResult
        // before finish.
        assertEquals(resultCode, shadowOf(activity).getResultCode());
    }

    @Test
    public void documentSelectionShowsOneButtonPerTypeGoesOnWithTheTappedOneAndBackCancels() {
        // The default MRZConfiguration shows the passport and ID card buttons but not the visa
        // button, as the asserts below show.
        Fragment selection = start(new Configuration().setShowInstructionsEnabled(false), new MRZConfiguration());
        assertTrue(selection instanceof DocumentSelectionFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPassport).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnIdCard).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnVisa).getVisibility());
        // Back on the selection screen cancels the whole flow; screen() lets the posted finish run
        // before the assertions.
        activity.onBackPressed();
        screen();
        assertFinished(Activity.RESULT_CANCELED);
        assertTrue(ReadID.getErrors().containsKey(ErrorCode.CANCELED));

        // A fresh activity replaces the cancelled one, while its CANCELED error stays in ReadID
        // until tearDown.
        start(new Configuration().setShowInstructionsEnabled(false), new MRZConfiguration());

        assertTrue(click(R.id.btnIdCard) instanceof MRZFragment);
        // The tapped button decides the internal document type that the scan screen then uses.
        assertEquals(InternalDocumentType.ID_CARD, ReadIDData.getInternalDocumentType());

        // One type: no selection screen.
        assertTrue(start(new Configuration().setShowInstructionsEnabled(false),
                new MRZConfiguration().setShownDocumentTypeButtons(DocumentType.VISA)) instanceof MRZFragment);
        assertEquals(InternalDocumentType.VISA, ReadIDData.getInternalDocumentType());
    }

    @Test
    public void manualInputShowsAndGivesTheMRZResultWithTheMatchingAccessKey() {
        // ALL mode puts a result screen between the input and the finish, so btnPrimary is pressed
        // twice.
        startScan(MRZResultMode.ALL);
        assertTrue(click(R.id.ivManualInput) instanceof MRZManualInputFragment);
        typeBAC("L898902C3", "740812", "120415");
        assertTrue(click(R.id.btnPrimary) instanceof MRZResultFragment);
        assertTrue(texts(activity.findViewById(R.id.tlContent)).contains("L898902C3"));
        // The second btnPrimary, now on the result screen, confirms and finishes the activity.
        click(R.id.btnPrimary);

        assertFinished(Activity.RESULT_OK);
        MRZResult result = ReadID.getResult(MRZResult.class, null);
        ICAONFCAccessKey key = (ICAONFCAccessKey) result.getNfcAccessKey();
        assertEquals("L898902C3", key.getDocumentNumber());
        assertEquals("740812", key.getDateOfBirth());
        assertEquals("120415", key.getDateOfExpiry());
        // No MRZ data is present because the key was typed rather than read from a scanned MRZ.
        assertNull(result.getMRZData());
        // The result holds the very session object kept in ReadIDData, not a copy.
        assertSame(ReadIDData.getReadIDSession(), result.getReadIDSession());
    }

    @Test
    public void manualInputRefusesEmptyAndMalformedFieldsAndTakesADrivingLicenceLine() {
        // NONE mode, so a valid entry would finish at once; this test only checks when btnPrimary
        // becomes enabled.
        startScan(MRZResultMode.NONE);
        click(R.id.ivManualInput);
        View next = activity.findViewById(R.id.btnPrimary);
        // An empty document number keeps the button disabled even though both dates are valid.
        typeBAC("", "740812", "120415");
        assertFalse(next.isEnabled());
        type(R.id.etDateOfBirth, "742");
        assertEquals("74", ((EditText) activity.findViewById(R.id.etDateOfBirth)).getText().toString());
        // A five-digit expiry together with a lowercase document number still leaves the button
        // disabled.
        type(R.id.etDateOfExpiry, "12041");
        type(R.id.etDocumentNumber, "l898902c3");
        assertFalse(next.isEnabled());
        // All three fields valid enables the button; the next line shows that month 18 in the
        // birth date disables it again.
        typeBAC("L898902C3", "740812", "120415");
        assertTrue(next.isEnabled());
        type(R.id.etDateOfBirth, "741812");
        assertFalse(next.isEnabled());

        start(new Configuration().setShowInstructionsEnabled(false), new MRZConfiguration()
                .setShownDocumentTypeButtons(DocumentType.DRIVERS_LICENSE).setManualInputEnabled(true)
                .setMRZResultMode(MRZResultMode.NONE));
        click(R.id.ivManualInput);
        // This line is one character short of the 30 that the accepted line below has, and it is
        // refused.
        type(R.id.etMRZ, "D1NLD12345678901ABCDE<<<<<<<<");
        assertFalse(activity.findViewById(R.id.btnPrimary).isEnabled());
        // Lowercase is accepted here and the stored key is uppercase, as the assert below shows.
        type(R.id.etMRZ, "d1nld12345678901abcde<<<<<<<<9");
        click(R.id.btnPrimary);
        assertFinished(Activity.RESULT_OK);
        assertEquals("D1NLD12345678901ABCDE<<<<<<<<9",
                ((EDLNFCAccessKey) ReadID.getResult(MRZResult.class, null).getNfcAccessKey()).getMRZ());
    }

    @Test
    public void instructionAnimationAndHelpOpenAndReturnToTheScan() {
        // Animations off (a device setting the instruction view honours), so the screens wait for their buttons.
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        Fragment animation = start(new Configuration(), new MRZConfiguration().setShownDocumentTypeButtons(DocumentType.PASSPORT));
        assertTrue(animation instanceof MRZAnimationFragment);
        // btnPrimary on the animation goes to the scan screen, ivReplay opens help, and btnPrimary
        // on help returns to the scan.
        assertTrue(click(R.id.btnPrimary) instanceof MRZFragment);
        assertTrue(click(R.id.ivReplay) instanceof MRZHelpFragment);
        assertTrue(click(R.id.btnPrimary) instanceof MRZFragment);
    }

    @Test
    public void recognisedMRZGivesItsKeyAndTheResultScreenShowsWhatTheModeAsks() {
        // ACCESS_CONTROL shows only the key fields: the number and both dates appear, while the
        // holder's name does not.
        Fragment result = recognise((MRZFragment) startScan(MRZResultMode.ACCESS_CONTROL), TD3);
        assertTrue(result instanceof MRZResultFragment);
        String shown = texts(activity.findViewById(R.id.tlContent));
        assertTrue(shown, shown.contains("L898902C3") && shown.contains("740812") && shown.contains("120415"));
        assertFalse(shown, shown.contains("ERIKSSON"));
        ICAONFCAccessKey key = (ICAONFCAccessKey) ReadID.getResult(MRZResult.class, null).getNfcAccessKey();
        assertEquals("L898902C3", key.getDocumentNumber());
        // Recognition also stores document info, such as the issuing country, in ReadIDData
        // alongside the result.
        assertEquals("UTO", ReadIDData.getDocumentInfo().getIssuingCountry());
        click(R.id.btnPrimary);
        assertFinished(Activity.RESULT_OK);
        assertNotNull(ReadID.getResult(MRZResult.class, null).getReadIDSession());

        // ALL additionally shows the name and the optional-data field ZE184226B.
        recognise((MRZFragment) startScan(MRZResultMode.ALL), TD3);
        shown = texts(activity.findViewById(R.id.tlContent));
        assertTrue(shown, shown.contains("ERIKSSON") && shown.contains("ZE184226B"));

        // NONE: no result screen, the activity finishes at once.
        recognise((MRZFragment) startScan(MRZResultMode.NONE), TD3);
        assertFinished(Activity.RESULT_OK);
    }

    @Test
    public void recognisedMRZOfATypeNotConfiguredIsIgnoredAndAnIDCardGetsItsKey() {
        Fragment scan = startScan(MRZResultMode.NONE);
        // A driving-licence line on a passport-only scan leaves the same fragment in place, with
        // no result and no finish.
        assertSame(scan, recognise((MRZFragment) scan, "D1NLD12345678901ABCDE<<<<<<<<9"));
        assertFalse(activity.isFinishing());
        assertNull(ReadID.getResult(MRZResult.class, null));

        // A TD2 ID card (2x36, which the ID card button allows) is an ID card with a chip.
        scan = start(new Configuration().setShowInstructionsEnabled(false), new MRZConfiguration()
                .setShownDocumentTypeButtons(DocumentType.ID_CARD).setMRZResultMode(MRZResultMode.NONE));
        // Two 36-character lines; the ID card button accepts this layout, and the nine-character
        // document number comes from the second line.
        recognise((MRZFragment) scan, "I<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<", "D231458907UTO7408122F1204159<<<<<<<6");
        assertFinished(Activity.RESULT_OK);
        assertEquals("D23145890", ((ICAONFCAccessKey) ReadID.getResult(MRZResult.class, null).getNfcAccessKey()).getDocumentNumber());
    }

    @Test
    public void cameraScanOpensTheCameraAndWithoutARecognisedMRZOffersManualInput() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registers back-facing camera 0 with orientation 90 so the scan view finds a camera to
        // open.
        ShadowCamera.addCameraInfo(0, back);
        assertTrue(startScan(MRZResultMode.NONE) instanceof MRZFragment);
        // The preview surface comes up later, when the window's hardware layer makes it.
        MRZOCRView ocrView = activity.findViewById(R.id.mrzOcrView);
        // The scan view's first child is the TextureView that carries the preview.
        TextureView preview = (TextureView) ocrView.getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(false);
        preview.setSurfaceTexture(surface);
        // Robolectric doesn't create the surface, so the listener is called by hand with a
        // 720x1280 surface to start the camera.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 720, 1280);
        screen();

        assertTrue(ocrView.isStarted());
        assertTrue(ocrView.getPreviewWidth() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wireframe).getVisibility());
        assertEquals(app.getString(R.string.readid_passport_mrz_placeholder),
                ((TextView) activity.findViewById(R.id.tvMrz)).getText().toString());

        // Nothing recognised: after 20 s a hint offers the manual input.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Its message is in the text colour, readable on its bar (the background colour).
        assertEquals(app.getColor(com.pelmelin.core.R.color.readid_text_color), ((TextView) activity.findViewById(
                com.google.android.material.R.id.snackbar_text)).getCurrentTextColor());
        View action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        // The snackbar action opens manual input, and leaving the scan stops the OCR view.
        action.performClick();
        assertTrue(screen() instanceof MRZManualInputFragment);
        assertFalse(ocrView.isStarted());
    }

    @Test
    public void debugButtonMailsTheDebugLogToTheConfiguredAddress() {
        // Debug mode shows ivDebug, and the address set here becomes the mail's recipient.
        start(new Configuration().setShowInstructionsEnabled(false).setDebugEnabled(true)
                .setDebugEmailAddress("dev@example.com"), new MRZConfiguration());
        click(R.id.ivDebug);
        // The started intent is a chooser, and the mail intent travels inside it as EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("dev@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // written with the device's log and properties (logcat and getprop must run) and attached
        assertEquals("debuglog.txt", mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).getLastPathSegment());
    }

    @Test
    public void aTagHeldBeforeTheNFCReadAsksToRemoveTheDocument() {
        // Without the NFC feature there would be no adapter; NFCConfiguration adds the NFC phase
        // after the MRZ phase.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<MRZActivity> controller = Robolectric.buildActivity(MRZActivity.class, ReadID.createIntent(app,
                new Configuration().setShowInstructionsEnabled(false), new MRZConfiguration(), new NFCConfiguration())).setup();
        activity = controller.get();
        screen();
        // the foreground dispatch sends the tag to this screen's own intent
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        // Foreground dispatch is enabled for this activity, and its intent targets MRZActivity
        // itself, so tags arrive through onNewIntent.
        assertSame(activity, shadowOf(adapter).getEnabledActivity());
        assertEquals(MRZActivity.class.getName(), shadowOf(shadowOf(adapter).getIntent()).getSavedIntent().getComponent().getClassName());
        // Simulates a tag delivered while the MRZ phase is still running.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        screen();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.readid_remove_document_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void deniedCameraPermissionEndsTheScanWithItsError() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MRZFragment scan = (MRZFragment) startScan(MRZResultMode.NONE);
        // Robolectric shows no system permission dialog, so the denial is fed straight to the
        // fragment's callback.
        scan.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        screen();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button on the explanation dialog ends the flow with a
        // CAMERA_PERMISSION_DENIED error.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screen();
        assertFinished(Activity.RESULT_CANCELED);
        assertTrue(ReadID.getErrors().containsKey(ErrorCode.CAMERA_PERMISSION_DENIED));
    }

    @Test
    public void returnFromTheNFCPhaseKeepsItsResultWhenOnStartRunsBeforeTheResult() {
        ActivityController<MRZActivity> controller = Robolectric.buildActivity(MRZActivity.class,
                ReadID.createIntent(app, new Configuration().setShowInstructionsEnabled(false), new MRZConfiguration()
                        .setShownDocumentTypeButtons(DocumentType.PASSPORT).setManualInputEnabled(true)
                        .setMRZResultMode(MRZResultMode.NONE), new NFCConfiguration())).setup();
        activity = controller.get();
        screen();
        // With NONE mode, a valid manual entry moves straight on to the NFC phase through
        // startActivityForResult.
        click(R.id.ivManualInput);
        typeBAC("L898902C3", "740812", "120415");
        click(R.id.btnPrimary);
        Intent nfc = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NFCActivity.class.getName(), nfc.getComponent().getClassName());

        // The NFC phase runs under the task id of its own intent, then ends with RESULT_OK. Since Android 13
        // (target 33+) the returning activity is started before it gets the result.
        controller.pause().stop();
        Robolectric.buildActivity(NFCActivity.class, nfc).create();
        // restart runs onStart before the result is delivered, which is the order this test
        // checks.
        controller.restart();
        shadowOf(activity).receiveResult(nfc, Activity.RESULT_OK, null);
        controller.resume();
        assertFinished(Activity.RESULT_OK);
        // The restart before the result must not be treated as an expired session, and the NFC
        // phase's RESULT_OK is passed on.
        assertFalse(ReadID.getErrors().containsKey(ErrorCode.SESSION_EXPIRED));
    }
}
