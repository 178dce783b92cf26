/*
 * Tests the library's public entry, ReadID, under Robolectric. createIntent picks the MRZ or NFC
 * screen, checks the configurations and keeps them with a fresh task id in the static ReadIDData.
 * TestActivity and TestFragment stand in for a real screen, so the behaviour every screen gets
 * from BaseActivity can be checked on its own: header, logo, language, FLAG_SECURE, back, task
 * expiry and finishing. ReadIDData is shared by all tests, so tearDown resets it after each one.
 */
package com.pelmelin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.activities.BaseActivity;
import com.pelmelin.core.configuration.AccessControlType;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.configuration.Language;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.fragments.BaseFragment;
import com.pelmelin.core.fragments.Cancel;
import com.pelmelin.core.fragments.Finish;
import com.pelmelin.core.results.CANNFCAccessKey;
import com.pelmelin.core.results.ErrorCode;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.galtatia.mrtd.model.ReadIDSession;

/** The public entry (ReadID) and the base screen that every ReadID activity extends. */
@RunWith(RobolectricTestRunner.class)
public class ReadIDTest {

    /** A ReadID screen: the base activity with one root fragment whose back ends the flow. */
    public static class TestActivity extends BaseActivity {
        /**
         * Adds TestFragment as the first screen only on a fresh start, because a recreated
         * activity gets its fragments back from the saved state and adding it again would stack a
         * second copy.
         */
        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                goTo(TestFragment.class, true, null, false);
            }
        }
    }

    /**
     * The first test reads this fragment's primary button ("Volgende" under Language.NL) to see
     * the configured language. Its back target, Cancel, is what ends the flow when back is
     * pressed.
     */
    public static class TestFragment extends BaseFragment {
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
            View view = inflater.inflate(R.layout.readid_fragment_animation, container, false);
            // The readid_next string set here becomes the primary button label, which the language
            // test compares.
            initViews(view, R.string.readid_next);
            return view;
        }

        @NonNull
        @Override
        protected String getScreenName() {
            return "test";
        }

        @Override
        public Class<? extends Fragment> getBackFragmentClass() {
            // Going back to Cancel finishes the activity with RESULT_CANCELED and records
            // ErrorCode.CANCELED, as the first test shows.
            return Cancel.class;
        }

        @Override
        public Class<? extends Fragment> getNextFragmentClass() {
            // Has no next screen, so only back, or an explicit nextTo from a test, moves away from
            // it.
            return null;
        }

        @Override
        public Bundle getNextFragmentArguments() {
            return null;
        }
    }

    /**
     * The application context from Robolectric, shared by the createIntent calls and the
     * preference edit below.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept before any test runs, because a configured language changes the process default locale
     * (the first test expects "nl"), and tearDown puts it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        // ReadIDData is static: leave no configuration (and its language) to other tests.
        ReadID.clearAllData();
        // ReadID.clearAllData keeps the configuration (the last test proves this), so each
        // configuration is also nulled here.
        ReadIDData.setConfiguration(null);
        ReadIDData.setMRZConfiguration(null);
        ReadIDData.setNFCConfiguration(null);
        Locale.setDefault(locale);
    }

    /**
     * setup() drives the activity through create, start and resume, so the root fragment and its
     * views exist when the test looks.
     */
    private static ActivityController<TestActivity> start(Intent intent) {
        return Robolectric.buildActivity(TestActivity.class, intent).setup();
    }

    @Test
    public void mrzIntentStartsSecureScreenInConfiguredLanguageAndBackCancels() {
        Intent intent = ReadID.createIntent(context, new Configuration().setLanguage(Language.NL), new MRZConfiguration());
        // Only the component name is checked here. The intent is then started on TestActivity, so
        // the base-class behaviour is tested without the real MRZ screen.
        assertEquals("com.pelmelin.mrz.activities.MRZActivity", intent.getComponent().getClassName());
        // The task id travels in the intent. This is what later lets a screen tell that a newer
        // transaction has begun.
        assertNotNull(intent.getStringExtra(BaseActivity.KEY_TASK_ID));

        TestActivity activity = start(intent).get();
        assertNotNull(activity.findViewById(R.id.fragmentContainer));
        assertTrue(activity.findViewById(R.id.header).isShown());
        assertTrue(((ImageView) activity.findViewById(R.id.ivLogo)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Volgende", ((Button) activity.findViewById(R.id.btnPrimary)).getText().toString());
        assertEquals("nl", Locale.getDefault().getLanguage());
        // With a default Configuration the window is secure. The next test turns screenshots on
        // and expects this flag cleared.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // Back on the root fragment goes to Cancel. The result is exactly one error, CANCELED, and
        // its value is the enum name.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(Collections.singletonMap(ErrorCode.CANCELED, "CANCELED"), ReadID.getErrors());
    }

    @Test
    public void anotherTransactionExpiresTheStoppedScreen() {
        // With screenshots allowed, BaseActivity leaves FLAG_SECURE off, which the check below
        // asserts.
        Configuration configuration = new Configuration().setAllowScreenshotsEnabled(true);
        ActivityController<TestActivity> first = start(ReadID.createIntent(context, configuration, new MRZConfiguration()));
        assertEquals(0, first.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        first.pause().stop();

        // A second createIntent gives a new task id, which the next screen takes over.
        start(ReadID.createIntent(context, configuration, new MRZConfiguration()));
        // On restart the first screen's task id is no longer the current one. It finishes itself
        // as cancelled with SESSION_EXPIRED as its only error.
        first.restart();

        assertTrue(first.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(first.get()).getResultCode());
        assertEquals(Collections.singletonMap(ErrorCode.SESSION_EXPIRED, "SESSION_EXPIRED"), ReadID.getErrors());
    }

    @Test
    public void finishIsNotHeldBackByTheNavigationBlock() {
        // The root fragment was just added, so navigation to screens is blocked for a moment.
        TestActivity activity = start(ReadID.createIntent(context, new Configuration(), new MRZConfiguration())).get();
        // Called straight after setup, while navigation between fragments is still blocked. Finish
        // must still end the activity, and with RESULT_OK.
        activity.nextTo(Finish.class, null, false);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void nfcIntentIsChosenOverMrzOnceAKeyIsKnown() {
        Configuration configuration = new Configuration();
        // A CAN key (six digits) is enough for the NFC screen to be chosen without an MRZ scan.
        NFCConfiguration nfc = new NFCConfiguration().setNFCAccessKey(new CANNFCAccessKey("123456", DocumentType.ID_CARD));
        ReadIDSession session = new ReadIDSession();

        // The session overload stores the given session instance in ReadIDData and, because a key
        // is set, starts the NFC screen.
        Intent intent = ReadID.createIntent(context, session, configuration, nfc);
        assertEquals("com.pelmelin.nfc.activities.NFCActivity", intent.getComponent().getClassName());
        assertSame(session, ReadIDData.getReadIDSession());
        // With both configurations, a known NFC key selects the NFC screen. Without a key (next
        // call) the MRZ screen is used to obtain one.
        assertEquals("com.pelmelin.nfc.activities.NFCActivity",
                ReadID.createIntent(context, configuration, new MRZConfiguration(), nfc).getComponent().getClassName());
        assertEquals("com.pelmelin.mrz.activities.MRZActivity",
                ReadID.createIntent(context, configuration, new MRZConfiguration(), new NFCConfiguration()).getComponent().getClassName());
        // The MRZ-only overload drops the stored session.
        ReadID.createIntent(context, configuration, new MRZConfiguration());
        assertNull(ReadIDData.getReadIDSession());
    }

    /**
     * Checks both the exception type and its exact message, so each case below proves which rule
     * rejected the call.
     */
    private static void assertRejected(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
    }

    @Test
    public void invalidCombinationsAreRejectedAndLeaveTheStateAlone() {
        assertRejected("Configuration may not be null!",
                () -> ReadID.createIntent(context, null, new MRZConfiguration()));
        assertRejected("MRZ configuration and NFC configuration may not be both null!",
                () -> ReadID.createIntent(context, new Configuration(), null, null));
        assertRejected("MRZ configuration must have set at least one documentTypeButton or allowedDocumentType!",
                () -> ReadID.createIntent(context, new Configuration(), new MRZConfiguration().setShownDocumentTypeButtons((List<DocumentType>) null)));
        assertRejected("MRZ configuration or NFCConfiguration.setNFCAccessKey(NFCAccessKey) must be set!",
                () -> ReadID.createIntent(context, new Configuration(), null, new NFCConfiguration()));
        // The NFC-only overload (null session) with no access key set.
        assertRejected("NFCConfiguration.setNFCAccessKey must be set!",
                () -> ReadID.createIntent(context, null, new Configuration(), new NFCConfiguration()));

        // A valid BAC call is stored first, so the last assertion can show that the rejected call
        // below did not replace it.
        NFCConfiguration bac = new NFCConfiguration().setAccessControlType(AccessControlType.BAC);
        ReadID.createIntent(context, new Configuration(), new MRZConfiguration(), bac);
        // commit() writes at once, so the next createIntent already sees manual PACE CAN input
        // switched on. With that on, BAC alone is refused.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(ReadIDData.INTERNAL_SETTING_BOOLEAN_MANUAL_INPUT_FOR_PACE_CAN_ENABLED, true).commit();
        assertRejected("NFCConfiguration.setAccessControlTyp(AccessControlType) needs to be set to either AUTO or PACE_BAC, if PACE CAN is enabled!",
                () -> ReadID.createIntent(context, new Configuration(), new MRZConfiguration(), new NFCConfiguration().setAccessControlType(AccessControlType.BAC)));
        // The failed call left the earlier NFCConfiguration in place, so validation runs before
        // anything is stored.
        assertSame(bac, ReadIDData.getNFCConfiguration());
    }

    @Test
    public void errorsAreLiveUntilClearedAndUnsupportedDocumentSticks() {
        // setError twice still yields three entries. The second call does not replace
        // NOT_SUPPORTED_DOCUMENT, and each value is the enum name.
        ReadIDData.setError(ErrorCode.NOT_SUPPORTED_DOCUMENT);
        ReadIDData.setError(ErrorCode.NFC_ERROR);
        ReadIDData.addError(ErrorCode.DOCUMENT_EXPIRED);
        assertEquals(3, ReadID.getErrors().size());
        assertEquals("NFC_ERROR", ReadID.getErrors().get(ErrorCode.NFC_ERROR));

        Configuration configuration = new Configuration();
        ReadIDData.setConfiguration(configuration);
        ReadIDData.setTaskId("task");
        ReadIDData.setNFCAccessKey(new CANNFCAccessKey("123456", DocumentType.ID_CARD));
        // The map is taken before clearing and is empty afterwards, so getErrors returns the live
        // map rather than a copy.
        Map<ErrorCode, String> errors = ReadID.getErrors();
        ReadID.clearAllData();
        assertTrue(errors.isEmpty());
        assertNull(ReadIDData.getTaskId());
        assertNull(ReadIDData.getNFCAccessKey());
        // clearAllData drops the task id and the NFC key but keeps the configuration.
        assertSame(configuration, ReadIDData.getConfiguration());
    }
}
