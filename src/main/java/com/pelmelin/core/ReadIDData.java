package com.pelmelin.core;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DocumentInfo;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.configuration.ResourcesConfiguration;
import com.pelmelin.core.results.BaseResult;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.core.utils.LogUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * This class holds the state of the library. Most of the getters in this class
 * return null until some action has been performed that makes it possible to get data. Be sure to
 * handle these cases.
 * <p>
 * The configurations in this class are replaced with the next transaction creation.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@Keep
public final class ReadIDData {
    private static final String TAG = "ReadIDData";

    // A subdirectory of the app's internal files directory that holds the debug and APDU logs.
    public static final String FILE_PATH = "logs";
    public static final String DEBUG_FILE = "debuglog.txt";
    public static final String APDU_FILE = "apdulog.txt";

    // Each setting comes as a pair of a default and a key. The key names a boolean or integer in
    // the default SharedPreferences, and the default applies when that key was never written.
    public static final boolean INTERNAL_SETTING_DEFAULT_COMMIT_SESSION_FOR_USER_SKIPPED_ENABLED = true;
    public static final String INTERNAL_SETTING_BOOLEAN_COMMIT_SESSION_FOR_USER_SKIPPED_ENABLED = "boolean_setting_commit_session_for_user_skipped_enabled";

    public static final boolean INTERNAL_SETTING_DEFAULT_EAC_CA_ENABLED = true;
    public static final String INTERNAL_SETTING_BOOLEAN_EAC_CA_ENABLED = "boolean_setting_eac_ca_enabled";

    public static final boolean INTERNAL_SETTING_DEFAULT_AA_ENABLED = true;
    public static final String INTERNAL_SETTING_BOOLEAN_AA_ENABLED = "boolean_setting_aa_enabled";

    public static final boolean INTERNAL_SETTING_DEFAULT_MANUAL_INPUT_FOR_PACE_CAN_ENABLED = false;
    public static final String INTERNAL_SETTING_BOOLEAN_MANUAL_INPUT_FOR_PACE_CAN_ENABLED = "boolean_setting_manual_input_for_pace_can_enabled";

    public static final boolean INTERNAL_SETTING_DEFAULT_SHARE_BUTTON_ENABLED = false;
    public static final String INTERNAL_SETTING_BOOLEAN_SHARE_BUTTON_ENABLED = "boolean_setting_share_button_enabled";

    public static final boolean INTERNAL_SETTING_DEFAULT_SHARE_PERSONAL_DATA_ENABLED = false;
    public static final String INTERNAL_SETTING_BOOLEAN_SHARE_PERSONAL_DATA_ENABLED = "boolean_setting_share_personal_data_enabled";

    public static final String INTERNAL_SETTING_STRING_PREFERRED_ACCESS_CONTROL_TYPE = "string_setting_preferred_access_control_type";

    public static final int INTERNAL_SETTING_DEFAULT_MINIMUM_ISO_DEP_TIMEOUT = 30000;
    public static final String INTERNAL_SETTING_INTEGER_MINIMUM_ISO_DEP_TIMEOUT = "integer_setting_minimum_iso_dep_timeout";

    public static final int INTERNAL_SETTING_DEFAULT_EXTENDED_LENGTH_MAX_BUFFER_BLOCK_SIZE = 0;
    public static final String INTERNAL_SETTING_INTEGER_EXTENDED_LENGTH_MAX_BUFFER_BLOCK_SIZE = "integer_setting_extended_length_max_buffer_block_size";

    // All state is static and process-wide. Configurations are replaced on each createIntent call
    // and are not removed by clearAllData.
    @Nullable
    private static Configuration configuration;

    @Nullable
    private static MRZConfiguration mrzConfiguration;

    @Nullable
    private static NFCConfiguration nfcConfiguration;

    // Created lazily in getResourcesConfiguration()
    @Nullable
    private static ResourcesConfiguration resourcesConfiguration;

    @Nullable
    private static InternalDocumentType internalDocumentType;

    @Nullable
    private static DocumentInfo documentInfo;

    @Nullable
    private static NFCAccessKey nfcAccessKey;

    @Nullable
    private static ReadIDSession readIDSession;

    @Nullable
    private static String taskId;

    private static boolean chipRead;

    // Holds at most one result per exact class, in insertion order.
    private static final List<BaseResult> results = new ArrayList<>();
    // Keyed by error code. Each value is the code's own string form.
    private static final Map<ErrorCode, String> errors = new HashMap<>();

    private ReadIDData() {
    }

    // CONFIGURATION

    public static void setConfiguration(@Nullable Configuration configuration) {
        ReadIDData.configuration = configuration;
    }

    /**
     * Gets the {@code Configuration} set from either the developer or the UI.
     *
     * @return the current {@code Configuration}.
     */
    @Nullable
    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void setMRZConfiguration(@Nullable MRZConfiguration mrzConfiguration) {
        ReadIDData.mrzConfiguration = mrzConfiguration;
    }

    /**
     * Gets the {@code MRZConfiguration} set from either the developer or the UI.
     *
     * @return the current {@code MRZConfiguration}.
     */
    @Nullable
    public static MRZConfiguration getMRZConfiguration() {
        return mrzConfiguration;
    }

    public static void setNFCConfiguration(@Nullable NFCConfiguration nfcConfiguration) {
        ReadIDData.nfcConfiguration = nfcConfiguration;
    }

    /**
     * Gets the {@code NFCConfiguration} set from either the developer or the UI.
     *
     * @return the current {@code NFCConfiguration}.
     */
    @Nullable
    public static NFCConfiguration getNFCConfiguration() {
        return nfcConfiguration;
    }

    public static void setResourcesConfiguration(@NonNull ResourcesConfiguration resourcesConfiguration) {
        ReadIDData.resourcesConfiguration = resourcesConfiguration;
    }

    /**
     * Gets the {@code ResourceConfiguration} that was set. If none is set then it creates and
     * returns the default (see {@link ResourcesConfiguration#ResourcesConfiguration()}).
     *
     * @return the current {@code ResourceConfiguration}.
     */
    @NonNull
    public static ResourcesConfiguration getResourcesConfiguration() {
        // Created on first use and then returned on every call until replaced through the setter.
        if (resourcesConfiguration == null) {
            resourcesConfiguration = new ResourcesConfiguration();
        }
        return resourcesConfiguration;
    }

    // READID SESSION

    public static void setInternalDocumentType(@Nullable InternalDocumentType internalDocumentType) {
        ReadIDData.internalDocumentType = internalDocumentType;
    }

    /**
     * Gets the document type set using {@link #setInternalDocumentType(InternalDocumentType)}.
     *
     * @return the current or last document type used in an ReadID session.
     */
    @Nullable
    public static InternalDocumentType getInternalDocumentType() {
        return internalDocumentType;
    }

    public static void setDocumentInfo(@Nullable DocumentInfo documentInfo) {
        ReadIDData.documentInfo = documentInfo;
    }

    /**
     * Gets the document info set using {@link #setDocumentInfo(DocumentInfo)}.
     *
     * @return the current or last document info used in an ReadID session.
     */
    @Nullable
    public static DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    public static void setNFCAccessKey(@Nullable NFCAccessKey nfcAccessKey) {
        ReadIDData.nfcAccessKey = nfcAccessKey;
    }

    /**
     * Gets the NFC access key set using {@link #setNFCAccessKey(NFCAccessKey)}.
     *
     * @return the current NFC access key.
     */
    @Nullable
    public static NFCAccessKey getNFCAccessKey() {
        return nfcAccessKey;
    }

    /**
     * Sets the ReadID session. If a configuration was already set then it
     * will pass its opaque ID to the session.
     *
     * @param readIDSession the session to store.
     */
    public static void setReadIDSession(@Nullable ReadIDSession readIDSession) {
        // The opaque ID is taken from the configuration stored at this moment. A configuration set
        // later is not applied to an already stored session.
        ReadIDData.readIDSession = readIDSession;
        if (ReadIDData.readIDSession != null && ReadIDData.configuration != null) {
            ReadIDData.readIDSession.setOpaqueId(ReadIDData.configuration.getOpaqueId());
        }
    }

    /**
     * Gets the stored ReadID session.
     *
     * @return the current {@code ReadIDSession}.
     */
    @Nullable
    public static ReadIDSession getReadIDSession() {
        return readIDSession;
    }

    public static void setChipRead(boolean chipRead) {
        ReadIDData.chipRead = chipRead;
    }

    /**
     * Confirms whether the chip has been read or not.
     *
     * @return a flag with the information.
     */
    public static boolean isChipRead() {
        return chipRead;
    }

    // TASK ID

    /**
     * Gets the task identifier.
     *
     * @return the current task identifier.
     */
    @Nullable
    public static String getTaskId() {
        return taskId;
    }

    public static void setTaskId(@Nullable String taskId) {
        ReadIDData.taskId = taskId;
    }

    // RESULT

    /**
     * Stores a result, replacing any stored result of the same class.
     *
     * @param result an subclass of BaseResult to be stored.
     */
    public static <T extends BaseResult> void setResult(@NonNull T result) {
        // Matches on the exact class, so a subclass result does not replace its parent's result.
        // Removing inside the for-each is only allowed because the loop breaks right after;
        // continuing would throw ConcurrentModificationException.
        for (BaseResult r : results) {
            if (r.getClass() == result.getClass()) {
                results.remove(r);
                break;
            }
        }
        // A replaced result moves to the end of the list.
        results.add(result);
    }

    /**
     * Gets the first stored result that is an instance of the given class.
     *
     * @param resultClass a subclass of BaseResult to be retrieved.
     * @return the matching result, or null if none is stored.
     */
    @Nullable
    public static <T extends BaseResult> T getResult(@NonNull Class<T> resultClass) {
        // Uses isInstance, so asking for a superclass returns the first stored subclass instance
        // in insertion order.
        for (BaseResult r : results) {
            if (resultClass.isInstance(r)) {
                return resultClass.cast(r);
            }
        }
        return null;
    }

    /**
     * Gets the errors of all steps. It is possible to keep this data after finishing a transaction.
     *
     * @return the current errors.
     * @see ErrorCode
     */
    @NonNull
    public static Map<ErrorCode, String> getErrors() {
        // Returns the live map. Changes made by the caller alter the library's state, and later
        // clears empty the caller's view.
        return errors;
    }

    // Keeps the existing errors. Adding the same code again only overwrites its value.
    public static void addError(@NonNull ErrorCode errorCode) {
        errors.put(errorCode, errorCode.toString());
    }

    // Replaces all errors with the given one, but keeps NOT_SUPPORTED_DOCUMENT or UNKNOWN_DOCUMENT
    // if already present. For example, if both of those and TIMEOUT are held, only
    // NOT_SUPPORTED_DOCUMENT survives, and then the new code is added.
    public static void setError(@NonNull ErrorCode errorCode) {
        if (errors.containsKey(ErrorCode.NOT_SUPPORTED_DOCUMENT)) {
            errors.clear();
            errors.put(ErrorCode.NOT_SUPPORTED_DOCUMENT, ErrorCode.NOT_SUPPORTED_DOCUMENT.toString());
        } else if (errors.containsKey(ErrorCode.UNKNOWN_DOCUMENT)) {
            errors.clear();
            errors.put(ErrorCode.UNKNOWN_DOCUMENT, ErrorCode.UNKNOWN_DOCUMENT.toString());
        } else {
            errors.clear();
        }
        errors.put(errorCode, errorCode.toString());
    }

    /**
     * Clears the document info, NFC access key, session, chip read flag and results,
     * and the errors if requested.
     */
    public static void clearAllData(boolean clearErrors) {
        // The configurations, resources, document type and task ID are kept. Only per-read data is
        // dropped.
        LogUtils.i(TAG, "Clear all data");
        documentInfo = null;
        nfcAccessKey = null;
        readIDSession = null;
        chipRead = false;
        results.clear();
        if (clearErrors) {
            errors.clear();
        }
    }

    @Nullable
    public static File writeDebugFile(@Nullable Context context, @NonNull String fileName, @NonNull String data) throws IOException {
        // With a null context, nothing is written and null is returned.
        if (context != null) {
            File dir = new File(context.getFilesDir(), FILE_PATH);
            // A failure to create the directory is only logged. The FileWriter below then throws,
            // and the IOException reaches the caller.
            if (!dir.exists() && !dir.mkdirs())
                LogUtils.e(TAG, "writeDebugFile: Unable to make dir " + dir.getAbsolutePath());
            File file = new File(dir, fileName);
            // Overwrites any existing file of that name rather than appending to it.
            try (FileWriter out = new FileWriter(file)) {
                out.write(data);
                LogUtils.i(TAG, "Wrote debug file");
                return file;
            }
        }
        return null;
    }

    static void deleteDebugFile(@NonNull Context context) {
        File dir = new File(context.getFilesDir(), FILE_PATH);
        // listFiles returns null when the directory does not exist, and then nothing is done.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Failures are caught per file, so one undeletable file does not stop the rest
                // from being deleted.
                try {
                    if (file.exists()) {
                        if (!file.delete()) {
                            LogUtils.e(TAG, "deleteDebugFile: Failed to delete " + file.getName());
                        } else {
                            LogUtils.i(TAG, "Deleted debug file");
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "deleteDebugFile: " + e.getMessage());
                }
            }
        }
    }
}
