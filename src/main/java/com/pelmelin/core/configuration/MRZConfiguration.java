package com.pelmelin.core.configuration;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MRZ configuration object that contains all the possible parameters
 * that can be used to customize the MRZ scanning process.
 */
@Keep
public class MRZConfiguration implements Serializable {

    /**
     * Either list may become null through a setter; the getters turn null into a new empty list.
     */
    private List<DocumentType> documentTypeButtons;
    private List<DocumentType> allowedDocumentTypes;
    private MRZResultMode mrzResultMode = MRZResultMode.ALL;
    private MRZCorrectnessMode mrzCorrectnessMode = MRZCorrectnessMode.ALL;
    private boolean showMRZFieldImagesEnabled = false;
    private boolean showMRZTextEnabled = false;
    private boolean showMRZImageEnabled = false;
    private boolean showVIZImageEnabled = false;
    private boolean showOCRScanTimeEnabled = false;
    private boolean touchToFocusEnabled = true;
    private boolean manualInputEnabled = false;
    private long ocrTimeout = 0;
    private boolean checkMRZFieldScoresEnabled = true;
    private boolean checkMRZCheckDigitsEnabled = true;
    private boolean checkMRZAssumptionsEnabled = true;
    @NonNull
    private Diligence diligence = Diligence.MEDIUM;
    private boolean commitSessionEnabled = false;

    /**
     * <code>MRZConfiguration</code> object constructor.
     */
    public MRZConfiguration() {
        // Defaults are PASSPORT and ID_CARD buttons, in that order, and an empty allowed-types
        // list.
        documentTypeButtons = new ArrayList<>();
        documentTypeButtons.add(DocumentType.PASSPORT);
        documentTypeButtons.add(DocumentType.ID_CARD);

        allowedDocumentTypes = new ArrayList<>();
    }

    /**
     * Returns the list of shown document types buttons.
     *
     * @return List of shown document types.
     * @see #setShownDocumentTypeButtons(DocumentType...)
     */
    @NonNull
    public List<DocumentType> getShownDocumentTypeButtons() {
        // A null field yields a fresh empty list on each call, so edits to it are lost. A non-null
        // field is returned as the stored list itself, so edits through it change this
        // configuration.
        if (documentTypeButtons == null)
            return new ArrayList<>();

        return documentTypeButtons;
    }

    /**
     * Defines the document types that will be shown to the user as buttons.
     *
     * <p><b>NOTE: </b>Set to <code>null</code> to show no buttons.
     *
     * @param docTypes Document types that will be shown to the user.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setShownDocumentTypeButtons(@Nullable DocumentType... docTypes) {
        // Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove on
        // it throws UnsupportedOperationException. Calling with no arguments gives an empty list,
        // not null. A bare null literal matches both overloads, so callers must cast it to pick
        // one.
        List<DocumentType> documentTypes = docTypes != null ? Arrays.asList(docTypes) : null;
        return setShownDocumentTypeButtons(documentTypes);
    }

    /**
     * Defines the document types that will be shown to the user as buttons.
     *
     * <p><b>NOTE: </b>Set to <code>null</code> to show no buttons.
     * A list containing <code>null</code> is treated as <code>null</code>.
     *
     * @param documentTypeButtons List of document types that will be shown to the user.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setShownDocumentTypeButtons(@Nullable List<DocumentType> documentTypeButtons) {

        // One null element discards the whole list, e.g. [PASSPORT, null] leaves no buttons rather
        // than a PASSPORT button. Otherwise the caller's list is kept by reference, not copied,
        // and it must be Serializable for this object to serialize.
        if (documentTypeButtons == null || documentTypeButtons.contains(null))
            this.documentTypeButtons = null;
        else
            this.documentTypeButtons = documentTypeButtons;

        return this;
    }

    /**
     * Returns all allowed document types.
     *
     * @return List of allowed document types.
     * @see #setAllowedDocumentTypes(DocumentType...)
     */
    @NonNull
    public List<DocumentType> getAllowedDocumentTypes() {
        // Same rule as getShownDocumentTypeButtons: null becomes a new empty list, otherwise the
        // stored list itself is returned.
        if (allowedDocumentTypes == null)
            return new ArrayList<>();

        return allowedDocumentTypes;
    }

    /**
     * Define which document types are allowed for scanning.
     *
     * @param docTypes All allowed document types.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setAllowedDocumentTypes(@Nullable DocumentType... docTypes) {
        // Same conversion as the button setter: empty varargs give an empty list and a null array
        // gives null.
        List<DocumentType> documentTypes = docTypes != null ? Arrays.asList(docTypes) : null;
        return setAllowedDocumentTypes(documentTypes);
    }

    /**
     * Define which document types are allowed for scanning.
     *
     * <p>A list containing <code>null</code> is treated as <code>null</code>.
     *
     * @param allowedDocumentTypes List of allowed document types.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setAllowedDocumentTypes(@Nullable List<DocumentType> allowedDocumentTypes) {
        // A null element clears the whole setting, e.g. [PASSPORT, null] stores null and the
        // getter then returns an empty list. Non-null lists are stored by reference.
        if (allowedDocumentTypes == null || allowedDocumentTypes.contains(null))
            this.allowedDocumentTypes = null;
        else
            this.allowedDocumentTypes = allowedDocumentTypes;

        return this;
    }

    /**
     * Returns which information will be returned over callback from the SDK to the client application after the scanner has finished.
     *
     * @return {@link MRZResultMode} setting.
     */
    @NonNull
    public MRZResultMode getMRZResultMode() {
        return mrzResultMode;
    }

    /**
     * Define which information will be returned over callback from the SDK to the client application after the scanner has finished.
     *
     * @param mrzResultMode {@link MRZResultMode} setting.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setMRZResultMode(@NonNull MRZResultMode mrzResultMode) {
        this.mrzResultMode = mrzResultMode;
        return this;
    }

    /**
     * Returns which correction steps of the MRZ result will be made by the SDK.
     *
     * @return {@link MRZCorrectnessMode} setting.
     */
    @NonNull
    public MRZCorrectnessMode getMRZCorrectnessMode() {
        return mrzCorrectnessMode;
    }

    /**
     * Define which correction steps of the MRZ result will be made by the SDK.
     *
     * @param mrzCorrectnessMode {@link MRZCorrectnessMode} setting.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setMRZCorrectnessMode(@NonNull MRZCorrectnessMode mrzCorrectnessMode) {
        this.mrzCorrectnessMode = mrzCorrectnessMode;
        return this;
    }

    /**
     * Returns whether MRZ fields images are shown.
     *
     * @return <code>true</code> if MRZ fields images are shown, otherwise <code>false</code>.
     */
    public boolean isShowMRZFieldImagesEnabled() {
        return showMRZFieldImagesEnabled;
    }

    /**
     * Enables or disables the drawing of the recognition text boundaries and the showing leaf images depicting them.
     *
     * @param showMRZFieldImagesEnabled Whether MRZ fields images should be shown.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setShowMRZFieldImagesEnabled(boolean showMRZFieldImagesEnabled) {
        this.showMRZFieldImagesEnabled = showMRZFieldImagesEnabled;
        return this;
    }

    /**
     * Returns whether MRZ text is shown or not.
     *
     * @return <code>true</code> if MRZ text is shown, otherwise <code>false</code>.
     */
    public boolean isShowMRZTextEnabled() {
        return showMRZTextEnabled;
    }

    /**
     * Enables or disables showing the estimated MRZ text on the result screen.
     *
     * @param showMRZTextEnabled Whether MRZ text should be shown.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setShowMRZTextEnabled(boolean showMRZTextEnabled) {
        this.showMRZTextEnabled = showMRZTextEnabled;
        return this;
    }

    /**
     * Returns whether MRZ image is shown or not.
     *
     * @return <code>true</code> if MRZ image is shown or not, otherwise <code>false</code>.
     */
    public boolean isShowMRZImageEnabled() {
        return showMRZImageEnabled;
    }

    /**
     * Enables or disables whether the original image from which the MRZ text was captured will be shown on the result screen.
     *
     * @param showMRZImageEnabled Whether MRZ image should be shown or not.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setShowMRZImageEnabled(boolean showMRZImageEnabled) {
        this.showMRZImageEnabled = showMRZImageEnabled;
        return this;
    }

    /**
     * Returns whether VIZ (Visual Inspection Zone) image is shown or not.
     *
     * @return <code>true</code> if VIZ image is shown, otherwise <code>false</code>.
     */
    public boolean isShowVIZImageEnabled() {
        return showVIZImageEnabled;
    }

    /**
     * Enables or disables showing the VIZ (Visual Inspection Zone) image on the result screen.
     *
     * @param showVIZImageEnabled Whether VIZ image should be shown.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setShowVIZImageEnabled(boolean showVIZImageEnabled) {
        this.showVIZImageEnabled = showVIZImageEnabled;
        return this;
    }

    /**
     * Returns whether touch to focus option is used
     *
     * @return <code>true</code> if touch to focus is enabled, otherwise <code>false</code>.
     */
    public boolean isTouchToFocusEnabled() {
        return touchToFocusEnabled;
    }

    /**
     * Allows camera focus to be adjusted by tapping on the area where it should focus.
     *
     * @param touchToFocusEnabled Whether touch to focus should be enabled.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setTouchToFocusEnabled(boolean touchToFocusEnabled) {
        this.touchToFocusEnabled = touchToFocusEnabled;
        return this;
    }

    /**
     * Should the user be able to input the MRZ manually.
     *
     * @return <code>true</code> if manual MRZ input is enabled, otherwise <code>false</code>.
     */
    public boolean isManualInputEnabled() {
        return manualInputEnabled;
    }

    /**
     * Allow the input of MRZ manually.
     *
     * @param manualInputEnabled <code>true</code> if manual MRZ input (enter details manually) should be allowed, otherwise <code>false</code>.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setManualInputEnabled(boolean manualInputEnabled) {
        this.manualInputEnabled = manualInputEnabled;
        return this;
    }

    /**
     * Returns the current timeout of scanning attempts before showing the "Retry" button.
     *
     * @return Timeout of scanning attempts before showing the "Retry" button.
     */
    public long getOCRTimeout() {
        return ocrTimeout;
    }

    /**
     * Defines the timeout of scanning attempts before showing the "Retry" button.
     *
     * @param ocrTimeout Timeout of scanning attempts, after which a "Retry" button appears.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setOCRTimeout(long ocrTimeout) {
        this.ocrTimeout = ocrTimeout;
        return this;
    }

    /**
     * Returns whether OCR scan time is shown or not.
     *
     * @return <code>true</code> if OCR scan time is shown, otherwise <code>false</code>.
     */
    public boolean isShowOCRScanTimeEnabled() {
        return showOCRScanTimeEnabled;
    }

    /**
     * Shows (if enabled) OCR scan time (in ms).
     *
     * @param showOCRScanTimeEnabled Whether OCR scan speed time should be shown.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setShowOCRScanTimeEnabled(boolean showOCRScanTimeEnabled) {
        this.showOCRScanTimeEnabled = showOCRScanTimeEnabled;
        return this;
    }

    /**
     * Returns whether MRZ field scores are checked or not.
     *
     * @return <code>true</code> if MRZ field scores are checked, otherwise <code>false</code>.
     */
    public boolean isCheckMRZFieldScoresEnabled() {
        return checkMRZFieldScoresEnabled;
    }

    /**
     * Enables OCR scoring of all MRZ fields to ensure correctness of the scanned MRZ results.
     *
     * @param checkMRZFieldScoresEnabled Whether MRZ field scores should be checked.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setCheckMRZFieldScoresEnabled(boolean checkMRZFieldScoresEnabled) {
        this.checkMRZFieldScoresEnabled = checkMRZFieldScoresEnabled;
        return this;
    }

    /**
     * Returns whether MRZ field check digits are checked or not.
     *
     * @return <code>true</code> if MRZ field check digits are checked, otherwise <code>false</code>.
     */
    public boolean isCheckMRZCheckDigitsEnabled() {
        return checkMRZCheckDigitsEnabled;
    }

    /**
     * Enables check digit validation of every MRZ field with one.
     *
     * @param checkMRZCheckDigitsEnabled Whether MRZ field check digits should be checked.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setCheckMRZCheckDigitsEnabled(boolean checkMRZCheckDigitsEnabled) {
        this.checkMRZCheckDigitsEnabled = checkMRZCheckDigitsEnabled;
        return this;
    }

    /**
     * Returns whether MRZ assumptions are checked or not.
     *
     * @return <code>true</code> if MRZ assumptions are checked, otherwise <code>false</code>.
     */
    public boolean isCheckMRZAssumptionsEnabled() {
        return checkMRZAssumptionsEnabled;
    }

    /**
     * Allows rejection of MRZ results based on one or more MRZ field assumptions.
     *
     * <p>These assumptions are e.g. name word count or name length
     *
     * @param checkMRZAssumptionsEnabled Whether MRZ assumptions should be checked.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setCheckMRZAssumptionsEnabled(boolean checkMRZAssumptionsEnabled) {
        this.checkMRZAssumptionsEnabled = checkMRZAssumptionsEnabled;
        return this;
    }

    /**
     * Returns the current {@link Diligence} setting.
     *
     * @return Current {@link Diligence} setting.
     */
    @NonNull
    public Diligence getDiligence() {
        return diligence;
    }

    /**
     * Defines the diligence of the scanning process.
     *
     * @param diligence Balance between scan speed and accuracy.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setDiligence(@NonNull Diligence diligence) {
        this.diligence = diligence;
        return this;
    }

    /**
     * Returns whether commit session is enabled or not.
     *
     * @return <code>true</code> if commit session is enabled, otherwise <code>false</code>.
     */
    public boolean isCommitSessionEnabled() {
        return commitSessionEnabled;
    }

    /**
     * Instructs the system if the session should be closed on the client's side.
     *
     * @param commitSessionEnabled Whether the session should be committed on the client's side.
     * @return This <code>MRZConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public MRZConfiguration setCommitSessionEnabled(boolean commitSessionEnabled) {
        this.commitSessionEnabled = commitSessionEnabled;
        return this;
    }

}
