/*
 * Persists a small list of text logs, each keyed by an identifier, as one JSON array string in
 * private SharedPreferences. Every method reads through loadLogs, which parses the stored string
 * once into cachedLogs and afterwards returns that same array instance. Changes edit this instance
 * in place, and saveLogs writes it back and keeps it as the cache. Entries are objects with an
 * identifier field and a log field in insertion order, so index 0 is the oldest. JSON errors are
 * logged as warnings rather than thrown to callers.
 */
package nl.galtatia.logging.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LogStorage {

    private static final String LOG_STORAGE_PREFERENCES = "LOG_STORAGE_PREFERENCES";
    private static final String LOG_STORAGE_PREFERENCES_KEY = "LOG_STORAGE_PREFERENCES_KEY";

    private static final String LOG_FIELD = "LOG_FIELD";
    private static final String IDENTIFIER_FIELD = "IDENTIFIER_FIELD";

    private final Logger logger = Logger.getLogger("nl.galtatia");
    private final SharedPreferences preferences;

    /**
     * Filled lazily by loadLogs and replaced by saveLogs; null means the stored string has not
     * been read yet.
     */
    private JSONArray cachedLogs;

    LogStorage(@NonNull Context context) {
        this.preferences = context.getSharedPreferences(
                LOG_STORAGE_PREFERENCES,
                Context.MODE_PRIVATE);
    }

    @NonNull
    Map<String, String> getLogs() {
        final JSONArray logs = loadLogs();
        final Map<String, String> result = new HashMap<>(logs.length());

        // If two entries share an identifier, the later one overwrites the earlier in the map; an
        // entry missing either field is skipped after a warning.
        for (int i = 0; i < logs.length(); i++) {
            try {
                final JSONObject object = logs.getJSONObject(i);
                result.put(
                        object.getString(IDENTIFIER_FIELD),
                        object.getString(LOG_FIELD));
            } catch (JSONException e) {
                logger.warning("LogStorage.getLogs: " + e.getMessage());
            }
        }

        // The map is read-only, so callers can change stored logs only through putLog and
        // removeLog.
        return Collections.unmodifiableMap(result);
    }

    void putLog(@Nullable String key, @Nullable String data) {
        if (key == null || data == null) {
            logger.warning("LogStorage.putLog: identifier or log is null!");
            return;
        }

        final JSONArray logs = loadLogs();

        // An existing identifier is updated in place and keeps its position, so replacing a log
        // does not make it newer for the trimming below.
        for (int i = 0; i < logs.length(); i++) {
            try {
                final JSONObject object = logs.getJSONObject(i);
                final String identifier = object.getString(IDENTIFIER_FIELD);

                if (key.equals(identifier)) {
                    object.put(LOG_FIELD, data);
                    saveLogs(logs);
                    return;
                }
            } catch (JSONException e) {
                logger.warning("LogStorage.putLog (replace): " + e.getMessage());
            }
        }


        try {
            final JSONObject logObject = new JSONObject();
            logObject.put(IDENTIFIER_FIELD, key);
            logObject.put(LOG_FIELD, data);
            logs.put(logObject);
            saveLogs(logs);

            // Keep at most 10 entries, dropping the oldest first.
            while (logs.length() > 10) {
                // removeOldest reloads the cache, which saveLogs has just set to this same logs
                // instance, so each removal shrinks logs and the loop ends; e.g. with 10 stored,
                // adding an 11th removes index 0 once and leaves 10.
                removeOldest();
            }
        } catch (JSONException e) {
            logger.warning("LogStorage.putLog (add): " + e.getMessage());
        }
    }

    @Nullable
    String getLog(@NonNull String identifier) {
        if (identifier == null) {
            logger.warning("LogStorage.getLog: identifier is null!");
            return null;
        }

        final JSONArray logs = loadLogs();

        for (int i = 0; i < logs.length(); i++) {
            try {
                final JSONObject object = logs.getJSONObject(i);
                if (object == null) {
                    continue;
                }

                final String key = object.getString(IDENTIFIER_FIELD);
                if (identifier.equals(key)) {
                    return object.getString(LOG_FIELD);
                }
            } catch (JSONException e) {
                logger.warning("LogStorage.removeLog(String): " + e.getMessage());
            }
        }

        // Reached when no entry has this identifier or every matching entry failed to parse;
        // otherwise the first match is returned.
        return null;
    }

    void removeLog(@Nullable String identifier) {
        if (identifier == null) {
            logger.warning("LogStorage.removeLog: identifier is null!");
            return;
        }

        final JSONArray logs = loadLogs();

        for (int i = 0; i < logs.length(); i++) {
            try {
                final JSONObject object = logs.getJSONObject(i);
                if (object == null) {
                    continue;
                }

                final String key = object.getString(IDENTIFIER_FIELD);
                if (identifier.equals(key)) {
                    // The method returns right after the first match, so the loop never runs on
                    // the shifted indices, and any later entry with the same identifier stays.
                    if (logs.remove(i) != null) {
                        saveLogs(logs);
                    }
                    return;
                }
            } catch (JSONException e) {
                logger.warning("LogStorage.removeLog(String): " + e.getMessage());
            }
        }
    }

    private void removeOldest() {
        final JSONArray logs = loadLogs();
        // Index 0 is the earliest appended entry; on an empty array nothing is removed and nothing
        // is written.
        if (logs.remove(0) != null) {
            saveLogs(logs);
        }
    }

    @NonNull
    private JSONArray loadLogs() {

        if (cachedLogs == null) {
            final String preferenceString = preferences.getString(LOG_STORAGE_PREFERENCES_KEY, null);
            // A missing or empty stored string leaves the cache null, so the check below falls
            // back to an empty array.
            if (!TextUtils.isEmpty(preferenceString)) {
                try {
                    cachedLogs = new JSONArray(preferenceString);
                } catch (JSONException e) {
                    // Removing unparseable data makes the stored value agree with the empty array
                    // that becomes the cache below.
                    preferences.edit().remove(LOG_STORAGE_PREFERENCES_KEY).apply();
                    logger.warning("LogStorage.getJSONLogs: " + e.getMessage());
                }
            }
        }

        if (cachedLogs == null) {
            cachedLogs = new JSONArray();
        }

        return cachedLogs;
    }

    /**
     * apply writes in the background while the cache changes at once, so later reads on this
     * instance see the new list immediately; a null array clears both the cache and the stored
     * value.
     */
    private void saveLogs(@Nullable JSONArray logs) {
        if (logs == null) {
            this.cachedLogs = new JSONArray();
            preferences.edit()
                    .remove(LOG_STORAGE_PREFERENCES_KEY)
                    .apply();
        } else {
            this.cachedLogs = logs;
            preferences.edit()
                    .putString(LOG_STORAGE_PREFERENCES_KEY, logs.toString())
                    .apply();
        }
    }
}
