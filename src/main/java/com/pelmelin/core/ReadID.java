package com.pelmelin.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmelin.core.configuration.AccessControlType;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.results.BaseResult;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.utils.LogUtils;

import java.util.Map;
import java.util.UUID;

import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * Entry point of the library. The UI activities are looked up by name, so the MRZ and NFC
 * UI dependencies are only needed for the phases that are configured.
 * <p>
 * This class is used as the entry point to start transactions. Depending on its configuration it will include
 * the needed interface for the requested phase of the transaction.
 * <p>
 * The following flow of access is expected:
 * - start class (any part of the application that wants to start a transaction)
 *
 * @see #createIntent(Context, Configuration, MRZConfiguration, NFCConfiguration)
 * <p>
 * - OnResult(Activity, int, Intent)
 *
 * @see #getResult(Class, Intent)
 * <p>
 * - ResultClass
 *
 * @see #clearAllData()
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@Keep
public class ReadID {

    private static final String TAG = "ReadID";

    /**
     * Creates an intent to start an NFC-only read transaction.
     * A second call to this method with different data will overwrite the old data.
     *
     * @param context          from which the transaction will be started.
     * @param readIDSession    from a previous read transaction, may be null.
     * @param configuration    with all mandatory data for a read transaction.
     * @param nfcConfiguration containing all configuration info for the NFC phase, including an {@code NFCAccessKey}.
     * @return an intent to start a read transaction. Execute
     * {@link #getResult(Class, Intent)} to retrieve transaction results.
     * @throws IllegalArgumentException if any mandatory data or dependency is missing.
     * @throws IllegalStateException if the iddoc-connector dependency is required but missing.
     */
    @NonNull
    public static Intent createIntent(@NonNull Context context, @Nullable ReadIDSession readIDSession,
                                      @NonNull Configuration configuration, @NonNull NFCConfiguration nfcConfiguration) {
        // The @NonNull annotation is not checked at runtime, so a null is rejected here with a
        // message specific to this NFC-only entry point.
        if (nfcConfiguration == null) {
            throw new IllegalArgumentException("NFC Configuration must be set!");
        }

        // This overload has no MRZ phase that could produce a key, so the key must come with the
        // configuration. A key already stored in ReadIDData is not enough here, although the
        // general overload would accept it.
        if (nfcConfiguration.getNFCAccessKey() == null) {
            throw new IllegalArgumentException("NFCConfiguration.setNFCAccessKey must be set!");
        }

        // The given session is stored as passed. A null here replaces any session held from an
        // earlier transaction.
        return createIntent(context, readIDSession, configuration, null, nfcConfiguration);
    }

    /**
     * Creates an intent to start an MRZ-only read transaction without a previous session.
     * A second call to this method with different data will overwrite the old data.
     *
     * @param context          from which the transaction will be started.
     * @param configuration    with all mandatory data for a read transaction.
     * @param mrzConfiguration containing all configuration info for the MRZ phase.
     * @return an intent to start a read transaction. Execute
     * {@link #getResult(Class, Intent)} to retrieve transaction results.
     * @throws IllegalArgumentException if any mandatory data or dependency is missing.
     * @throws IllegalStateException if the iddoc-connector dependency is required but missing.
     */
    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull Configuration configuration,
                                      @NonNull MRZConfiguration mrzConfiguration) {
        // Passing a null session clears any stored session, so an MRZ-only transaction always
        // starts without one.
        return createIntent(context, null, configuration, mrzConfiguration, null);
    }

    /**
     * Creates an intent to start a read transaction, using the currently stored {@code ReadIDSession}.
     * A second call to this method with different data will overwrite the old data.
     * <p>
     * If an MRZConfiguration is given, the MRZ activity is started unless an {@code NFCAccessKey} is
     * already known, either from the NFCConfiguration or from {@link ReadIDData}. Otherwise the NFC
     * activity is started.
     *
     * @param context          from which the transaction will be started.
     * @param configuration    with all mandatory data for a read transaction.
     * @param mrzConfiguration containing all configuration info for the MRZ phase.
     *                         Pass null to skip the MRZ phase and start the transaction with the nfcAccessKey.
     * @param nfcConfiguration containing all configuration info for the NFC phase.
     * @return an intent to start a read transaction. Execute
     * {@link #getResult(Class, Intent)} to retrieve transaction results.
     * @throws IllegalArgumentException if any mandatory data or dependency is missing.
     * @throws IllegalStateException if the iddoc-connector dependency is required but missing.
     */
    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull Configuration configuration,
                                      @Nullable MRZConfiguration mrzConfiguration, @Nullable NFCConfiguration nfcConfiguration) {
        // Reuses the stored session. It is stored again further on, which stamps it with the
        // opaque ID of this new configuration.
        return createIntent(context, ReadIDData.getReadIDSession(), configuration, mrzConfiguration, nfcConfiguration);
    }

    @NonNull
    private static Intent createIntent(@NonNull Context context, @Nullable ReadIDSession readIDSession,
                                       @NonNull Configuration configuration,
                                       @Nullable MRZConfiguration mrzConfiguration, @Nullable NFCConfiguration nfcConfiguration) {
        // Read before validation because the PACE CAN check needs it. It defaults to false when
        // the preference was never written.
        final boolean isPACECanEnabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(ReadIDData.INTERNAL_SETTING_BOOLEAN_MANUAL_INPUT_FOR_PACE_CAN_ENABLED,
                        ReadIDData.INTERNAL_SETTING_DEFAULT_MANUAL_INPUT_FOR_PACE_CAN_ENABLED);

        // No Configuration
        if (configuration == null) {
            throw new IllegalArgumentException("Configuration may not be null!");
        }
        // No MRZConfiguration and no NFCConfiguration
        if (mrzConfiguration == null && nfcConfiguration == null) {
            throw new IllegalArgumentException("MRZ configuration and NFC configuration may not be both null!");
        }
        // No DocumentTypeButtons or AllowedDocumentTypes in MRZConfiguration
        if (mrzConfiguration != null
                && mrzConfiguration.getShownDocumentTypeButtons().isEmpty()
                && mrzConfiguration.getAllowedDocumentTypes().isEmpty()) {
            // The MRZ phase needs at least one document type to offer or accept.
            throw new IllegalArgumentException("MRZ configuration must have set at least one documentTypeButton or allowedDocumentType!");
        }
        // No MRZConfiguration and no NFCConfiguration.NFCAccessKey and no stored NFCAccessKey
        if (mrzConfiguration == null
                && nfcConfiguration.getNFCAccessKey() == null
                && ReadIDData.getNFCAccessKey() == null) {
            throw new IllegalArgumentException("MRZ configuration or NFCConfiguration.setNFCAccessKey(NFCAccessKey) must be set!");
        }
        // PACE CAN enabled, but the AccessControlType in NFCConfiguration is neither PACE_BAC nor AUTO
        if (mrzConfiguration != null
                && isPACECanEnabled
                && nfcConfiguration != null
                && nfcConfiguration.getAccessControlType() != AccessControlType.PACE_BAC
                && nfcConfiguration.getAccessControlType() != AccessControlType.AUTO) {
            // This only applies when an MRZ phase runs, so NFC-only transactions are not limited
            // by the PACE CAN setting.
            throw new IllegalArgumentException("NFCConfiguration.setAccessControlTyp(AccessControlType) "
                    + "needs to be set to either AUTO or PACE_BAC, if PACE CAN is enabled!");
        }
        // No iddoc-connector dependency, if AccessKey or OAuthToken is present
        if (configuration.getAccessKey() != null || configuration.getOAuthToken() != null) {
            // Probes for the connector by class name, so it is only required when an access key or
            // OAuth token is set.
            try {
                Class.forName("nl.galtatia.iddoc.connector.SessionFactoryStatusListener");
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Could not find iddoc-connector dependency! Add dependency: nl.galtatia.nfcjmrtd:iddoc-connector");
            }
        }

        Intent mrzIntent = null;
        Intent nfcIntent = null;

        // The UI activities are resolved by name so that each UI module stays optional. Both are
        // resolved when both configurations are given, even though only one is launched first, so
        // both modules must then be present.
        if (mrzConfiguration != null) {
            try {
                mrzIntent = new Intent(context, Class.forName("com.pelmelin.mrz.activities.MRZActivity"));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Could not find ReadID UI MRZ dependency. "
                        + "Set MRZConfiguration to null or add dependency: nl.galtatia.android:ReadID-MRZ-high-level");
            }
        }

        if (nfcConfiguration != null) {
            try {
                nfcIntent = new Intent(context, Class.forName("com.pelmelin.nfc.activities.NFCActivity"));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Could not find ReadID UI NFC dependency. "
                        + "Set NFCConfiguration to null or add dependency: nl.galtatia.android:ReadID-NFC-high-level");
            }
        }

        // This is null only when nfcConfiguration is null. In that case mrzConfiguration is
        // non-null and the condition below always picks the MRZ intent, so the intent is never
        // null when the extra is added.
        Intent intent = nfcIntent;

        // Start with the MRZ phase unless an NFCAccessKey is already known
        if (mrzConfiguration != null
                && (nfcConfiguration == null
                || nfcConfiguration.getNFCAccessKey() == null
                && ReadIDData.getNFCAccessKey() == null)) {
            intent = mrzIntent;
        }

        // Shared state is written only after every check has passed, so a rejected call leaves the
        // previous transaction's state untouched. The configuration must be set before the
        // session, because setReadIDSession copies the opaque ID from the stored configuration.
        ReadIDData.setConfiguration(configuration);
        ReadIDData.setMRZConfiguration(mrzConfiguration);
        ReadIDData.setNFCConfiguration(nfcConfiguration);
        ReadIDData.setReadIDSession(readIDSession);
        // Each created intent carries a fresh random task ID.
        intent.putExtra("key_task_id", UUID.randomUUID().toString());
        return intent;
    }

    /**
     * Retrieves a result of the given type from the results held by the library.
     * The given {@code Intent} is not used.
     * <p>
     * How to use:
     * <pre>
     * {@code
     * protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     *      if (resultCode == Activity.RESULT_OK) {
     *          SomeResult result = ReadID.getResult(SomeResult.class, data);
     *      }
     * }}
     * </pre>
     *
     * @param resultClass with specific result type to be retrieved.
     * @param data        the result intent, not used.
     * @param <T>         a subclass of BaseResult
     * @return the result of the given type, or null if none is held.
     * @see BaseResult
     */
    @Nullable
    public static <T extends BaseResult> T getResult(@NonNull Class<T> resultClass, @Nullable Intent data) {
        // Results come from the library's static store, not from the intent.
        return ReadIDData.getResult(resultClass);
    }

    /**
     * Gets all errors held by the library.
     *
     * @return all errors.
     */
    @NonNull
    public static Map<ErrorCode, String> getErrors() {
        return ReadIDData.getErrors();
    }

    /**
     * Clears the task identifier and deletes any data or error that the library could hold.
     */
    public static void clearAllData() {
        // Errors are cleared too. The configurations are kept until the next createIntent call.
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
    }

    // Removes every file in the log directory, not only the debug log.
    public static void deleteDebugFile(@NonNull Context context) {
        ReadIDData.deleteDebugFile(context);
    }

    /**
     * Enables the NFC foreground dispatch for the given activity while scanning.
     * This method is not mandatory.
     *
     * @param activity activity to enable foreground dispatcher
     */
    public static void enabledForegroundDispatcher(@NonNull Activity activity) {
        LogUtils.i(TAG, "Enable foreground dispatcher");
        try {
            // A null adapter means the device has no NFC. This is logged and is not treated as an
            // error.
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
            if (nfc != null) {
                // The pending intent relaunches this same activity class. With null filters and
                // tech lists, the adapter delivers every discovered tag to this activity.
                PendingIntent pendingIntent = PendingIntent.getActivity(activity,
                        0,
                        new Intent(activity, activity.getClass()),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                nfc.enableForegroundDispatch(activity,
                        pendingIntent,
                        null,
                        (String[][]) null);
            } else {
                LogUtils.e(TAG, "Unable to enable foreground dispatcher! NfcAdapter == null");
            }
        } catch (IllegalStateException e) {
            // The adapter throws IllegalStateException when the activity is not in the foreground.
            // The error is logged instead of propagated because dispatch is optional.
            LogUtils.e(TAG, e.getMessage());
        }
    }

    /**
     * Disables the NFC foreground dispatch for the given activity.
     *
     * @see #enabledForegroundDispatcher(Activity)
     */
    public static void disableForegroundDispatcher(@NonNull Activity activity) {
        try {
            LogUtils.i(TAG, "Disable foreground dispatcher");
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
            if (nfc != null) {
                // Must be called while the activity is still in the foreground, otherwise the
                // IllegalStateException below is logged.
                nfc.disableForegroundDispatch(activity);
            } else {
                LogUtils.e(TAG, "Unable to disable foreground dispatcher! NfcAdapter == null");
            }
        } catch (IllegalStateException e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }
}
