package com.pelmelin.core.configuration;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmelin.core.events.ReadIDTracker;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Configuration object that contains Core specific settings.
 *
 * <p><b>WARNING:</b> Disabling public key pinning will allow using custom certificates for communication.
 * This makes the communication vulnerable to man-in-the-middle attacks!
 */
@Keep
public class Configuration implements Serializable {

    private static final String TAG = Configuration.class.getSimpleName();

    /**
     * All fields except the tracker are written when this object is serialized, including the
     * access key and OAuth token.
     */
    @Nullable
    private String accessKey;
    @Nullable
    private String oAuthToken;
    @Nullable
    private String opaqueId;
    /**
     * The default already ends in "/", the same form that setBaseUrl produces for any URL it
     * accepts.
     */
    @Nullable
    private String baseUrl = "https://saas.pelmelin.com:443/odata/v1/ODataServlet/";
    private boolean pinningEnabled = true;
    private boolean showInstructionsEnabled = true;
    private int instructionsReplays = 2;
    private boolean showInstructionsAlwaysEnabled = false;
    private boolean showInstructionButtonEnabled = true;
    private boolean maskPersonalDataEnabled = false;
    private boolean allowScreenShotsEnabled = false;
    @NonNull
    private DateFormat dateFormat = DateFormat.YYMMDD;
    @NonNull
    private DateSeparator dateSeparator = DateSeparator.HYPHENS;
    /**
     * 15 * 60 * 1000 = 900,000 ms. The product is computed as int, which it fits easily, before
     * widening to long.
     */
    private long backgroundTimeout = 15 * 60 * 1000; // 15-minute default timeout
    private boolean debugEnabled = false;
    @Nullable
    private String debugEmailAddress = null;
    /**
     * Transient, so serialization drops the tracker. A deserialized copy has null here until
     * setReadIDTracker is called again.
     */
    private transient ReadIDTracker readIDTracker = null;
    @Nullable
    private Language language = null;

    /**
     * Returns the base URL under which the services are hosted.
     *
     * @return Base URL under which the services are hosted.
     */
    @Nullable
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Defines the base URL under which the services are hosted.
     *
     * @param baseUrl Base URL under which the services are hosted.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     */
    @NonNull
    public Configuration setBaseUrl(@NonNull String baseUrl) {
        // Validation runs before assignment, so a rejected URL throws and leaves the previous base
        // URL in place.
        urlSanityCheck(baseUrl);
        this.baseUrl = baseUrl;

        if(!this.baseUrl.endsWith("/"))
            this.baseUrl = this.baseUrl + "/";

        return this;
    }

    /**
     * Returns the access key used for accessing the ReadID backend.
     *
     * <p>This key has been provided by ReadID.
     *
     * @return Access key used for accessing the ReadID backend.
     */
    @Nullable
    public String getAccessKey() {
        return accessKey;
    }

    /**
     * Defines the access key used for accessing the ReadID backend.
     *
     * <p>This key has been provided by ReadID.
     *
     * @param accessKey Access key used for accessing the ReadID backend.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     */
    @NonNull
    public Configuration setAccessKey(@Nullable String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    /**
     * Returns the OAuth token used for protected communication with the ReadID backend.
     *
     * @return OAuth token used for protected communication with the ReadID backend.
     */
    @Nullable
    public String getOAuthToken() {
        return oAuthToken;
    }

    /**
     * Defines the OAuth token used for protected communication with the ReadID backend.
     *
     * @param oAuthToken OAuth token used for protected communication with the ReadID backend.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     */
    @NonNull
    public Configuration setOAuthToken(@Nullable String oAuthToken) {
        this.oAuthToken = oAuthToken;
        return this;
    }

    /**
     * Returns the unique session identifier.
     *
     * @return Unique session identifier.
     */
    @Nullable
    public String getOpaqueId() {
        return opaqueId;
    }

    /**
     * Defines the unique session identifier.
     *
     * @param opaqueId Session identifier.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     * @throws IllegalArgumentException If the given opaque identifier is longer than 255 characters.
     */
    @NonNull
    public Configuration setOpaqueId(@Nullable String opaqueId) {
        // null is accepted and clears the ID. The limit counts UTF-16 chars: 255 is accepted,
        // while 256 throws and keeps the previous value.
        if (opaqueId != null && opaqueId.length() > 255)
            throw new IllegalArgumentException("Opaque ID cannot be longer than 255 characters!");

        this.opaqueId = opaqueId;
        return this;
    }

    /**
     * Returns whether public key pinning is enabled or not.
     *
     * @return <code>true</code> if public key pinning is enabled, otherwise <code>false</code>.
     */
    public boolean isPinningEnabled() {
        return pinningEnabled;
    }

    /**
     * Enables or disables public key pinning.
     *
     * <p><b>WARNING:</b> Disabling public key pinning will allow using custom certificates for communication.
     * This makes the communication vulnerable to man-in-the-middle attacks!
     *
     * @param pinningEnabled Whether public key pinning is enabled or not.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     */
    @NonNull
    public Configuration setPinningEnabled(boolean pinningEnabled) {
        this.pinningEnabled = pinningEnabled;
        return this;
    }

    /**
     * Returns whether the instruction animation screens will be shown.
     *
     * @return <code>true</code> if the instruction animation screens will be shown, otherwise <code>false</code>.
     */
    public boolean isShowInstructionsEnabled() {
        return showInstructionsEnabled;
    }

    /**
     * Enables or disables whether the instruction animation screens will be shown.
     *
     * @param showInstructionsEnabled Whether the instruction animation screens will be shown.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     */
    @NonNull
    public Configuration setShowInstructionsEnabled(boolean showInstructionsEnabled) {
        this.showInstructionsEnabled = showInstructionsEnabled;
        return this;
    }

    /**
     * Returns the number of times the instruction animations will be looped.
     *
     * @return Number of times the instruction animations will be looped.
     */
    public int getInstructionsReplays() {
        return instructionsReplays;
    }

    /**
     * Defines the number of times the instruction animations will be looped.
     *
     * @param instructionsReplays Amount of times the instruction animations will be looped.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     */
    @NonNull
    public Configuration setInstructionsReplays(int instructionsReplays) {
        // Stored as given; this class applies no range check to the count.
        this.instructionsReplays = instructionsReplays;
        return this;
    }

    /**
     * Returns whether the instruction animations screens will be shown with every scan attempt.
     *
     * @return <code>true</code> if the instruction animation screens will always be shown, otherwise <code>false</code>.
     */
    public boolean isShowInstructionsAlwaysEnabled() {
        return showInstructionsAlwaysEnabled;
    }

    /**
     * Enables or disables whether the instruction animations screens will be shown with every scan attempt.
     *
     * @param showInstructionsAlwaysEnabled Whether the instruction animation screens will always be shown.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     */
    @NonNull
    public Configuration setShowInstructionsAlwaysEnabled(boolean showInstructionsAlwaysEnabled) {
        this.showInstructionsAlwaysEnabled = showInstructionsAlwaysEnabled;
        return this;
    }

    /**
     * Returns whether the button that shows the instruction animation screens before the document scan will be shown.
     *
     * @return <code>true</code> if the instruction animation screens button will be shown, otherwise <code>false</code>.
     */
    public boolean isShowInstructionButtonEnabled() {
        return showInstructionButtonEnabled;
    }

    /**
     * Enables or disables whether the button that shows the instruction animation screens before the document scan will be shown.
     *
     * @param showInstructionButtonEnabled Whether the instruction animation screens button will be shown.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     */
    @NonNull
    public Configuration setShowInstructionButtonEnabled(boolean showInstructionButtonEnabled) {
        this.showInstructionButtonEnabled = showInstructionButtonEnabled;
        return this;
    }

    /**
     * Returns whether the personal data such as document number or name are hidden on the confirmation screen.
     *
     * @return <code>true</code> if the personal data is hidden, otherwise <code>false</code>.
     */
    public boolean isMaskPersonalDataEnabled() {
        return maskPersonalDataEnabled;
    }

    /**
     * Enables or disables important user data masking on the confirmation screen.
     *
     * @param maskPersonalDataEnabled Whether personal data is masked on the confirmation screen or not.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     */
    @NonNull
    public Configuration setMaskPersonalDataEnabled(boolean maskPersonalDataEnabled) {
        this.maskPersonalDataEnabled = maskPersonalDataEnabled;
        return this;
    }

    /**
     * Returns whether screenshots are allowed or not.
     *
     * @return <code>true</code> if screenshots are allowed, otherwise <code>false</code>.
     */
    public boolean isAllowScreenShotsEnabled() {
        return allowScreenShotsEnabled;
    }

    /**
     * Enables or disables screenshots being made by the user or operating system.
     *
     * @param allowScreenShotsEnabled Whether screenshots are allowed or not.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     */
    @NonNull
    public Configuration setAllowScreenshotsEnabled(boolean allowScreenShotsEnabled) {
        this.allowScreenShotsEnabled = allowScreenShotsEnabled;
        return this;
    }

    /**
     * Returns the format in which the scan results will be displayed on the camera screen.
     *
     * @return Format in which the scan results will be displayed on the camera screen.
     */
    @NonNull
    public DateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Defines the format in which the scan results will be displayed on the camera screen.
     *
     * @param dateFormat Format in which the scan results will be displayed on the camera screen.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     */
    @NonNull
    public Configuration setDateFormat(@NonNull DateFormat dateFormat) {
        this.dateFormat = dateFormat;
        return this;
    }

    /**
     * Returns the date separator character used in scan results on the confirmation screen.
     *
     * @return Date separator character used in scan results on the confirmation screen.
     */
    @NonNull
    public DateSeparator getDateSeparator() {
        return dateSeparator;
    }

    /**
     * Defines the date separator character used in scan results on the confirmation screen.
     *
     * @param dateSeparator Date separator character used in scan results on the confirmation screen.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     */
    @NonNull
    public Configuration setDateSeparator(@NonNull DateSeparator dateSeparator) {
        this.dateSeparator = dateSeparator;
        return this;
    }

    /**
     * Returns the timeout in milliseconds after which the application will reset its state.
     *
     * @return Timeout in milliseconds after which the application will reset its state.
     */
    public long getBackgroundTimeout() {
        return backgroundTimeout;
    }

    /**
     * Defines the timeout counted in milliseconds after which the application will reset its state.
     *
     * @param backgroundTimeout Timeout in milliseconds after which the application will reset its state.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     */
    @NonNull
    public Configuration setBackgroundTimeout(long backgroundTimeout) {
        // Milliseconds, e.g. 5 minutes is 5 * 60 * 1000 = 300,000. Stored as given, with no range
        // check.
        this.backgroundTimeout = backgroundTimeout;
        return this;
    }

    /**
     * Returns whether in-app debugging is enabled or not.
     *
     * @return <code>true</code> if in-app debugging is enabled, otherwise <code>false</code>.
     */
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Defines whether in-app debugging is enabled or not.
     *
     * <p><b>NOTE:</b> Use this only for debugging purposes, not in production!
     *
     * @param debugEnabled Whether in-app debugging should be enabled or not.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     */
    @NonNull
    public Configuration setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
        return this;
    }

    /**
     * Returns the email address to which the debug logs will be sent.
     *
     * @return Email address to which the debug logs will be sent.
     */
    @Nullable
    public String getDebugEmailAddress() {
        return debugEmailAddress;
    }

    /**
     * Defines the email address to which the debug logs will be sent.
     *
     * @param debugEmailAddress Email address to which the debug logs will be sent.
     * @return This {@link Configuration} object (to allow for method chaining).
     */
    @NonNull
    public Configuration setDebugEmailAddress(@Nullable String debugEmailAddress) {
        this.debugEmailAddress = debugEmailAddress;
        return this;
    }

    /**
     * Returns the ReadID tracker.
     *
     * @return ReadID tracker.
     */
    @Nullable
    public ReadIDTracker getReadIDTracker() {
        return readIDTracker;
    }

    /**
     * Sets the ReadID tracker used to get all SDK events.
     *
     * <p>A <code>null</code> tracker is ignored and keeps the current one.
     *
     * @param readIDTracker ReadID tracker to use.
     * @return This object (to allow for method chaining).
     */
    @NonNull
    public Configuration setReadIDTracker(@Nullable ReadIDTracker readIDTracker) {
        // A null argument is a no-op, so once a tracker is set it can't be cleared through this
        // setter.
        if (readIDTracker != null)
            this.readIDTracker = readIDTracker;

        return this;
    }

    /**
     * Returns the initial language of the SDK.
     *
     * @return Initial language of the SDK.
     */
    @Nullable
    public Language getLanguage() {
        return language;
    }

    /**
     * Sets the initial language of the SDK.
     *
     * @param language Initial language of the SDK.
     * @return This <code>Configuration</code> object (to allow for method chaining).
     */
    @NonNull
    public Configuration setLanguage(@Nullable Language language) {
        this.language = language;
        return this;
    }

    /**
     * Rejects null or empty strings, strings java.net.URL can't parse, and any scheme other than
     * https, always with IllegalArgumentException. Returns normally only for a parseable https
     * URL.
     */
    private void urlSanityCheck(@Nullable String url) {
        // TextUtils.isEmpty covers both null and "", so new URL never receives null here.
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("Url should not be null or empty!");

        try {
            URL u = new URL(url);

            if (!u.getProtocol().equals("https"))
                throw new IllegalArgumentException("Only HTTPS is allowed!");
        }
        catch (MalformedURLException e) {
            // Parse failures, such as a missing or unknown scheme, are rethrown as
            // IllegalArgumentException so callers see one unchecked type.
            throw new IllegalArgumentException("The given URL is malformed!");
        }
    }
}
