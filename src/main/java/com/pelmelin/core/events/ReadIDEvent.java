/*
 * Base for the tracked events. Each event keeps its data as attributes in a private Bundle, and
 * the constructor always sets the event name and creation time. Subclasses pass their NAME to the
 * protected constructor, call addAttribute for each key they carry, and read values back through
 * getAttribute. The public VALUE_ constants give string values for screens, document types,
 * results, methods and reasons. The package-private KEY_ constants give subclasses the attribute
 * names.
 */
package com.pelmelin.core.events;

import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public abstract class ReadIDEvent {

    public final static String VALUE_SCREEN_MRZ_HELP = "mrz_help";
    public final static String VALUE_SCREEN_MRZ_SCAN = "mrz_scan";
    public final static String VALUE_SCREEN_MRZ_MANUAL_INPUT = "mrz_manual_input";
    public final static String VALUE_SCREEN_MRZ_VIZ_IMAGE = "mrz_viz_image";
    public final static String VALUE_SCREEN_MRZ_IMAGE = "mrz_image";
    public final static String VALUE_SCREEN_MRZ_RESULT = "mrz_result";
    public final static String VALUE_SCREEN_MRZ_ANIMATION = "mrz_animation";
    public final static String VALUE_SCREEN_NFC_HELP = "nfc_help";
    public final static String VALUE_SCREEN_NFC_START = "nfc_start";
    public final static String VALUE_SCREEN_NFC_READ = "nfc_read";
    public final static String VALUE_SCREEN_NFC_MANUAL_INPUT = "nfc_manual_input";
    public final static String VALUE_SCREEN_NFC_ANIMATION = "nfc_animation";
    public final static String VALUE_SCREEN_NFC_DATA_RESULT = "nfc_data_result";
    public final static String VALUE_SCREEN_NFC_SECURITY_RESULT = "nfc_security_result";
    public final static String VALUE_SCREEN_NFC_FACE_IMAGE = "nfc_face_image";
    public final static String VALUE_SCREEN_NFC_SIGNATURE_IMAGE = "nfc_signature_image";
    public final static String VALUE_SCREEN_DOCUMENT_SELECTION = "document_selection";
    public final static String VALUE_DOCUMENT_TYPE_PASSPORT = "passport";
    public final static String VALUE_DOCUMENT_TYPE_ID_CARD = "id_card";
    public final static String VALUE_DOCUMENT_TYPE_DRIVERS_LICENSE = "drivers_license";
    public final static String VALUE_DOCUMENT_TYPE_FRENCH_DRIVERS_LICENSE = "french_drivers_license";
    public final static String VALUE_DOCUMENT_TYPE_VEHICLE_REGISTRATION = "vehicle_registration";
    public final static String VALUE_DOCUMENT_TYPE_VISA = "visa";
    public final static String VALUE_DOCUMENT_TYPE_CNIS = "cnis";
    public final static String VALUE_RESULT_SUCCEEDED = "succeeded";
    public final static String VALUE_RESULT_PAUSED = "paused";
    public final static String VALUE_RESULT_CANCELED = "canceled";
    public final static String VALUE_RESULT_FAILED = "failed";
    public final static String VALUE_VERIFICATION_METHOD_LOCAL = "local";
    public final static String VALUE_VERIFICATION_METHOD_REMOTE = "remote";
    public final static String VALUE_ANIMATION_METHOD_AUTO = "auto";
    public final static String VALUE_ANIMATION_METHOD_BUTTON = "button";
    public final static String VALUE_NFC_REASON_TAG_LOST = "tag_lost";
    public final static String VALUE_NFC_REASON_ACCESS_CONTROL_ERROR = "access_control_error";

    /**
     * These keys are private, so subclasses read name and timestamp only through getName and
     * getTimestamp.
     */
    private final static String KEY_NAME = "name";
    private final static String KEY_TIMESTAMP = "timestamp";
    final static String KEY_SCREEN = "screen";
    final static String KEY_DOCUMENT_TYPE = "document_type";
    final static String KEY_RESULT = "result";
    final static String KEY_METHOD = "method";
    final static String KEY_REASON = "reason";

    private final Bundle attributes = new Bundle();

    protected ReadIDEvent(@NonNull String name) {
        attributes.putString(KEY_NAME, name);
        // The time is wall-clock milliseconds taken at construction, so it marks when the event
        // object was created.
        attributes.putLong(KEY_TIMESTAMP, System.currentTimeMillis());
    }

    @NonNull
    public String getName() {
        return getAttribute(KEY_NAME);
    }

    public long getTimestamp() {
        // Bundle.getLong would give 0 for a missing key, but the constructor always sets this one.
        return attributes.getLong(KEY_TIMESTAMP);
    }

    protected void addAttribute(@NonNull String key, @NonNull String value) {
        // Putting an existing key replaces its earlier value, so only the last value added for a
        // key is kept.
        attributes.putString(key, value);
    }

    @Nullable
    protected String getAttribute(@NonNull String key) {
        // Returns null for any key that was never added. This is how the optional getters in
        // subclasses report an omitted value.
        return attributes.getString(key);
    }

    @NonNull
    public Bundle getAttributes() {
        // Returns a copy, so changes made by callers do not touch this event's stored attributes.
        return new Bundle(attributes);
    }
}
