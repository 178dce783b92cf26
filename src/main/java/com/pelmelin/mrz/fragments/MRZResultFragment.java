/*
 * Builds the screen that shows the result of an MRZ scan. It reads the stored scan result and lays
 * its fields out as labelled rows under section headers. Each value is coloured by a confidence
 * level worked out from check digits and recognition scores. It then adds the raw MRZ lines, crop
 * images and OCR timings when the configuration asks for them. initViews picks one of three
 * layouts from the configured result mode; each layout folds the worst ResultLevel it meets and
 * passes it to showMRZTextIfRequired, so the MRZ text takes the colour of its weakest field.
 * Without parsed MRZ data, rows come from the NFC access key, and getNextFragmentClass decides
 * between chip reading and finishing.
 */
package com.pelmelin.mrz.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.configuration.MRZResultMode;
import com.pelmelin.core.events.MRZProcessFinished;
import com.pelmelin.core.events.MRZResultFinished;
import com.pelmelin.core.events.MRZResultStarted;
import com.pelmelin.core.fragments.BaseResultFragment;
import com.pelmelin.core.fragments.Finish;
import com.pelmelin.core.results.CANNFCAccessKey;
import com.pelmelin.core.results.EDLNFCAccessKey;
import com.pelmelin.core.results.ICAONFCAccessKey;
import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.core.utils.FormatUtils;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.mrz.R;
import com.pelmelin.mrz.activities.MRZActivity;
import com.pelmelin.mrz.results.MRZResult;

import nl.galtatia.ocr.engine.mrz.MRZData;
import nl.galtatia.ocr.engine.mrz.cnis.CNISData;
import nl.galtatia.ocr.engine.mrz.edl.EDLData;
import nl.galtatia.ocr.engine.mrz.edl.EDLFraData;
import nl.galtatia.ocr.engine.mrz.icao.MRVAData;
import nl.galtatia.ocr.engine.mrz.icao.MRVBData;
import nl.galtatia.ocr.engine.mrz.icao.TD1Data;
import nl.galtatia.ocr.engine.mrz.icao.TD2Data;
import nl.galtatia.ocr.engine.mrz.icao.TD3Data;
import nl.galtatia.ocr.engine.mrz.icao.TDData;
import nl.galtatia.ocr.engine.mrz.vehicle.VehicleData;
import nl.galtatia.ocr.engine.mrz.vehicle.VehicleFraData;

@Keep
public class MRZResultFragment extends BaseResultFragment {
    /**
     * Serves both as the log tag for error messages and as the screen name returned by
     * getScreenName.
     */
    private static final String TAG = "mrz_result";

    /**
     * Keys read from the fragment arguments in initViews. Each holds a long that is divided by
     * 1000 for display, and the timing section appears only when both keys are present.
     */
    public static final String ARGUMENT_TOTAL_SCAN_TIME = "argument_total_scan_time";
    public static final String ARGUMENT_NET_SCAN_TIME = "argument_net_scan_time";

    /**
     * Transition names handed to addImage, one per image, so the MRZ crop and the VIZ image each
     * keep their own name.
     */
    private static final String TRANSITION_NAME_MRZ_IMAGE = "transition_name_mrz_image";
    private static final String TRANSITION_NAME_VIZ_IMAGE = "transition_name_viz_image";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.readid_fragment_result, container, false);
        // Fills every section before the view is returned; readid_next is the text for the base
        // class button.
        initViews(view, R.string.readid_next);
        return view;
    }

    @Override
    protected void trackFragmentStartedEvent() {
        // Records this screen's own event first, then lets the base class do its tracking.
        trackEvent(new MRZResultStarted());
        super.trackFragmentStartedEvent();
    }

    @Override
    protected void trackFragmentPausedEvent() {
        // The reason string ("paused", "canceled" or "succeeded") is the only thing that tells the
        // three finish events apart.
        trackEvent(new MRZResultFinished("paused"));
        super.trackFragmentPausedEvent();
    }

    @Override
    public void trackFragmentCanceledEvent() {
        // Public, unlike the other tracking hooks, so it can be called from outside the fragment.
        trackEvent(new MRZResultFinished("canceled"));
        super.trackFragmentCanceledEvent();
    }

    @Override
    protected void trackFragmentButtonSucceededEvent() {
        // Sent when the base class reports a successful button press.
        trackEvent(new MRZResultFinished("succeeded"));
        super.trackFragmentButtonSucceededEvent();
    }

    @Override
    protected void initViews(@NonNull View view, int buttonTextRes) {
        // If either configuration is null, nothing is built at all, including the base views from
        // super.initViews.
        if(configuration != null && mrzConfiguration != null) {
            super.initViews(view, buttonTextRes);

            // Looks up the shared result by class; a null here means no MRZ result was stored,
            // which only logs an error.
            MRZResult mrzResult = ReadIDData.getResult(MRZResult.class);
            if(mrzResult != null) {
                // Read here but used only at the end, for the OCR timing section.
                Bundle args = getFragmentArguments();

                MRZData mrzData = mrzResult.getMRZData();
                if(mrzData != null) {
                    // Each show method handles only some data types and hands every other MRZData
                    // type on to showAllData, so ALL is the common fallback.
                    switch (mrzConfiguration.getMRZResultMode()) {
                        case ACCESS_CONTROL:
                            showAccessControlData(mrzData);
                            break;
                        case ADVANCE_PASSENGER_INFORMATION:
                            showAdvancePassengerInformation(mrzData);
                            break;
                        case ALL:
                            showAllData(mrzData);
                            break;
                    }

                    // The MRZ and VIZ images are offered only when parsed MRZ data exists; the
                    // NFC-key branch below never adds them.
                    showMRZImageIfRequired();

                    showVIZImageIfRequired();

                } else {
                    // With no parsed MRZ data, rows come from the access key instead. A key of any
                    // type other than the three tested here adds no rows.
                    NFCAccessKey accessKey = mrzResult.getNfcAccessKey();
                    if(accessKey instanceof CANNFCAccessKey) {
                        CANNFCAccessKey canNFCAccessKey = (CANNFCAccessKey) accessKey;
                        DocumentType documentType = canNFCAccessKey.getDocumentType();
                        TableLayout tlSection = getH2Section(R.string.readid_collected_information);
                        // For a driving licence the CAN value is labelled as the document number;
                        // every other document type labels it as a CAN.
                        if(documentType == DocumentType.DRIVERS_LICENSE) {
                            addText(tlSection, R.string.readid_document_number, canNFCAccessKey.getCAN());
                        } else {
                            addText(tlSection, R.string.readid_can, canNFCAccessKey.getCAN());
                        }
                        addSectionIfHasContent(tlSection);
                    } else if(accessKey instanceof EDLNFCAccessKey) {
                        EDLNFCAccessKey edlnfcAccessKey = (EDLNFCAccessKey) accessKey;
                        // The EDL key carries one MRZ string, so it is shown as a single line.
                        // alwaysShow is true so it appears even when MRZ text is disabled, and
                        // CORRECT keeps the default colour.
                        String[] lines = new String[] { edlnfcAccessKey.getMRZ() };
                        showMRZTextIfRequired(lines, ResultLevel.CORRECT, true);
                    } else if(accessKey instanceof ICAONFCAccessKey) {
                        ICAONFCAccessKey icaonfcAccessKey = (ICAONFCAccessKey) accessKey;
                        TableLayout tlSection = getH2Section(R.string.readid_collected_information);
                        // The document number is masked (true) and, as the first row of the
                        // section, gets no divider (false).
                        addText(tlSection, R.string.readid_document_number, icaonfcAccessKey.getDocumentNumber(), true, false);
                        // Both dates pass through FormatUtils with the configuration, so their
                        // format follows that configuration rather than the key's raw form.
                        addText(tlSection, R.string.readid_date_of_birth, FormatUtils.formatDate(configuration, icaonfcAccessKey.getDateOfBirth()));
                        addText(tlSection, R.string.readid_date_of_expiry, FormatUtils.formatDate(configuration, icaonfcAccessKey.getDateOfExpiry()));
                        addSectionIfHasContent(tlSection);
                    }
                }

                // The outer test needs the feature on and at least one key; the inner test needs
                // both keys, so a single timing key still adds nothing.
                if(mrzConfiguration.isShowOCRScanTimeEnabled() && (args.containsKey(ARGUMENT_TOTAL_SCAN_TIME) || args.containsKey(ARGUMENT_NET_SCAN_TIME))) {
                    if(args.containsKey(ARGUMENT_TOTAL_SCAN_TIME) && args.containsKey(ARGUMENT_NET_SCAN_TIME)) {
                        TableLayout tlSection = getH2Section(R.string.readid_ocr_information);
                        // The long is divided by 1000.0f and passed as the format argument of
                        // readid_ocr_time; for example 2350 becomes 2.35. As the first row it gets
                        // no divider.
                        addText(tlSection, R.string.readid_total_ocr_time, getString(R.string.readid_ocr_time, args.getLong(ARGUMENT_TOTAL_SCAN_TIME) / 1000.0f), false, false);
                        addText(tlSection, R.string.readid_net_ocr_time, getString(R.string.readid_ocr_time, args.getLong(ARGUMENT_NET_SCAN_TIME) / 1000.0f));
                        addSectionIfHasContent(tlSection);
                    }
                }
            } else {
                // Only logs; the base views from super.initViews stay, but no result rows are
                // added.
                LogUtils.e(TAG, "initViews: mrzResult == null");
            }
        }
    }

    /**
     * Shows the short access-control set: document number, date of birth and date of expiry for TD
     * documents, or only the MRZ text for EDL documents other than EDLFraData. Every other type
     * goes to showAllData.
     */
    private void showAccessControlData(@NonNull MRZData mrzData) {
        // Starts at the best level; each field below can only raise it, never lower it.
        ResultLevel resultLevel = ResultLevel.CORRECT;

        if(mrzData instanceof TDData) {
            // This header is appended straight away, so it appears even when none of the following
            // rows get drawn.
            addH2Section(R.string.readid_collected_information);

            TDData tdData = (TDData) mrzData;
            // The level is CORRECT only when the check digit is correct and either the digit or
            // the field scored high. A correct digit with two low scores gives WARNING, and a
            // wrong digit gives ERROR whatever the scores. The document number is masked, and as
            // the first row it gets no divider.
            ResultLevel docNumberLevel = addText(R.string.readid_document_number, tdData.getDocumentNumber(), true, tdData.getDocumentNumberBitmap(), tdData.isDocumentNumberCheckDigitCorrect() && (tdData.isDocumentNumberCheckDigitScoreHigh() || tdData.isDocumentNumberScoreHigh()) ? ResultLevel.CORRECT : (tdData.isDocumentNumberCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR), false);
            // Keeps the worse of the two by ordinal. For example, CORRECT (0) then WARNING (1)
            // gives WARNING, and a later ERROR (2) makes it ERROR.
            if(docNumberLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = docNumberLevel;
            }

            ResultLevel doBLevel = addText(R.string.readid_date_of_birth, tdData.getDateOfBirth(), false, tdData.getDateOfBirthBitmap(), tdData.isDateOfBirthCheckDigitCorrect() && (tdData.isDateOfBirthCheckDigitScoreHigh() || tdData.isDateOfBirthScoreHigh()) ? ResultLevel.CORRECT : (tdData.isDateOfBirthCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR));
            if(doBLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = doBLevel;
            }

            ResultLevel doELevel = addText(R.string.readid_date_of_expiry, tdData.getDateOfExpiry(), false, tdData.getDateOfExpiryBitmap(), tdData.isDateOfExpiryCheckDigitCorrect() && (tdData.isDateOfExpiryCheckDigitScoreHigh() || tdData.isDateOfExpiryScoreHigh()) ? ResultLevel.CORRECT : (tdData.isDateOfExpiryCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR));
            if(doELevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = doELevel;
            }

            // The composite check digit adds no row; it only feeds the colour of the MRZ text.
            // Correct with a high score gives CORRECT, correct with a low score gives WARNING, and
            // incorrect gives ERROR.
            if(mrzData instanceof TD1Data) {
                TD1Data td1Data = (TD1Data) mrzData;
                ResultLevel finalCheckDigitLevel = td1Data.isCompositeCheckDigitCorrect() ? (td1Data.isCompositeCheckDigitScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING) : ResultLevel.ERROR;
                if(finalCheckDigitLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = finalCheckDigitLevel;
                }
            } else if(mrzData instanceof TD2Data) {
                TD2Data td2Data = (TD2Data) mrzData;
                ResultLevel finalCheckDigitLevel = td2Data.isCompositeCheckDigitCorrect() ? (td2Data.isCompositeCheckDigitScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING) : ResultLevel.ERROR;
                if(finalCheckDigitLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = finalCheckDigitLevel;
                }
            } else if(mrzData instanceof TD3Data) {
                // Casting tdData or mrzData gives the same object, since tdData is mrzData cast
                // earlier.
                TD3Data td3Data = (TD3Data) tdData;
                ResultLevel finalCheckDigitLevel = td3Data.isCompositeCheckDigitCorrect() ? (td3Data.isCompositeCheckDigitScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING) : ResultLevel.ERROR;
                if(finalCheckDigitLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = finalCheckDigitLevel;
                }
            }

            // The folded level colours every MRZ line alike, so one weak field tints the whole MRZ
            // text.
            String[] lines = mrzData.getLines();
            showMRZTextIfRequired(lines, resultLevel);
        } else if(mrzData instanceof EDLData && !(mrzData instanceof EDLFraData)) {
            EDLData edlData = (EDLData) mrzData;
            String[] lines = mrzData.getLines();

            // Only the composite check digit decides the colour here, because no field rows are
            // added for this type.
            ResultLevel finalCheckDigitLevel = edlData.isCompositeCheckDigitCorrect() ? (edlData.isCompositeCheckDigitScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING) : ResultLevel.ERROR;
            showMRZTextIfRequired(lines, finalCheckDigitLevel);
        } else {
            // Both non-TD and EDLFraData data end up here, so they show the full layout even in
            // access-control mode.
            showAllData(mrzData);
        }
    }

    /**
     * Shows the document and personal fields of TD documents, in that order, without the
     * optional-data section that showAllData adds. Non-TD data falls back to showAllData.
     */
    private void showAdvancePassengerInformation(@NonNull MRZData mrzData) {
        ResultLevel resultLevel = ResultLevel.CORRECT;

        if(mrzData instanceof TDData) {
            TDData tdData = (TDData) mrzData;
            addH2Section(R.string.readid_document_information);

            ResultLevel docNumberLevel = addText(R.string.readid_document_number, tdData.getDocumentNumber(), true, tdData.getDocumentNumberBitmap(), tdData.isDocumentNumberCheckDigitCorrect() && (tdData.isDocumentNumberCheckDigitScoreHigh() || tdData.isDocumentNumberScoreHigh()) ? ResultLevel.CORRECT : (tdData.isDocumentNumberCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR), false);
            if(docNumberLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = docNumberLevel;
            }

            // Fields without their own check digit are judged by score alone, so they can reach
            // WARNING but never ERROR.
            ResultLevel issuingCountryLevel = addText(R.string.readid_issuing_country, tdData.getIssuingCountry(), false, tdData.getIssuingCountryBitmap(), tdData.isIssuingCountryScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(issuingCountryLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = issuingCountryLevel;
            }

            ResultLevel documentCodeLevel = addText(R.string.readid_document_code, tdData.getDocumentCode(), false, tdData.getDocumentCodeBitmap(), tdData.isDocumentCodeScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(documentCodeLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = documentCodeLevel;
            }

            ResultLevel doELevel = addText(R.string.readid_date_of_expiry, tdData.getDateOfExpiry(), false, tdData.getDateOfExpiryBitmap(), tdData.isDateOfExpiryCheckDigitCorrect() && (tdData.isDateOfExpiryCheckDigitScoreHigh() || tdData.isDateOfExpiryScoreHigh()) ? ResultLevel.CORRECT : (tdData.isDateOfExpiryCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR));
            if(doELevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = doELevel;
            }

            // Starts the second header; its first row (last name) passes false so it gets no
            // divider under the header.
            addH2Section(R.string.readid_personal_information);

            ResultLevel lastNameLevel = addText(R.string.readid_last_name, tdData.getLastName(), false, tdData.getLastNameBitmap(), tdData.isLastNameScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING, false);
            if(lastNameLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = lastNameLevel;
            }

            ResultLevel firstNameLevel = addText(R.string.readid_first_name, tdData.getFirstName(), false, tdData.getFirstNameBitmap(), tdData.isFirstNameScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(firstNameLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = firstNameLevel;
            }

            ResultLevel nationalityLevel = addText(R.string.readid_nationality, tdData.getNationality(), false, tdData.getNationalityBitmap(), tdData.isNationalityScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(nationalityLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = nationalityLevel;
            }

            ResultLevel doBLevel = addText(R.string.readid_date_of_birth, tdData.getDateOfBirth(), false, tdData.getDateOfBirthBitmap(), tdData.isDateOfBirthCheckDigitCorrect() && (tdData.isDateOfBirthCheckDigitScoreHigh() || tdData.isDateOfBirthScoreHigh()) ? ResultLevel.CORRECT : (tdData.isDateOfBirthCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR));
            if(doBLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = doBLevel;
            }

            ResultLevel genderLevel = addText(R.string.readid_gender, tdData.getGender(), false, tdData.getGenderBitmap(), tdData.isGenderScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(genderLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = genderLevel;
            }

            // Same composite check as in showAccessControlData; it only affects the colour of the
            // MRZ text.
            if(mrzData instanceof TD1Data) {
                TD1Data td1Data = (TD1Data) mrzData;
                ResultLevel finalCheckDigitLevel = td1Data.isCompositeCheckDigitCorrect() ? (td1Data.isCompositeCheckDigitScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING) : ResultLevel.ERROR;
                if(finalCheckDigitLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = finalCheckDigitLevel;
                }
            } else if(mrzData instanceof TD2Data) {
                TD2Data td2Data = (TD2Data) mrzData;
                ResultLevel finalCheckDigitLevel = td2Data.isCompositeCheckDigitCorrect() ? (td2Data.isCompositeCheckDigitScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING) : ResultLevel.ERROR;
                if(finalCheckDigitLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = finalCheckDigitLevel;
                }
            } else if(mrzData instanceof TD3Data) {
                TD3Data td3Data = (TD3Data) tdData;
                ResultLevel finalCheckDigitLevel = td3Data.isCompositeCheckDigitCorrect() ? (td3Data.isCompositeCheckDigitScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING) : ResultLevel.ERROR;
                if(finalCheckDigitLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = finalCheckDigitLevel;
                }
            }

            // The lines are shown only when showMRZTextIfRequired's own conditions hold; the
            // folded level is lost otherwise.
            String[] lines = mrzData.getLines();
            showMRZTextIfRequired(lines, resultLevel);
        } else {
            showAllData(mrzData);
        }
    }

    /**
     * Shows every field this fragment knows for each supported data family: TD documents
     * (including the MRV types), EDL, CNIS and vehicle data. Each branch folds the worst level and
     * colours the MRZ text with it. Types outside these branches, and vehicle data that is not
     * VehicleFraData, add no rows.
     */
    private void showAllData(@NonNull MRZData mrzData) {
        ResultLevel resultLevel = ResultLevel.CORRECT;

        // TDData covers TD1, TD2, TD3, MRVA and MRVB; the branches below each add their own
        // optional-data rows.
        if(mrzData instanceof TDData) {
            TDData tdData = (TDData) mrzData;
            addH2Section(R.string.readid_document_information);

            ResultLevel docNumberLevel = addText(R.string.readid_document_number, tdData.getDocumentNumber(), true, tdData.getDocumentNumberBitmap(), tdData.isDocumentNumberCheckDigitCorrect() && (tdData.isDocumentNumberCheckDigitScoreHigh() || tdData.isDocumentNumberScoreHigh()) ? ResultLevel.CORRECT : (tdData.isDocumentNumberCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR), false);
            if(docNumberLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = docNumberLevel;
            }

            ResultLevel issuingCountryLevel = addText(R.string.readid_issuing_country, tdData.getIssuingCountry(), false, tdData.getIssuingCountryBitmap(), tdData.isIssuingCountryScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(issuingCountryLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = issuingCountryLevel;
            }

            ResultLevel documentCodeLevel = addText(R.string.readid_document_code, tdData.getDocumentCode(), false, tdData.getDocumentCodeBitmap(), tdData.isDocumentCodeScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(documentCodeLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = documentCodeLevel;
            }

            ResultLevel doELevel = addText(R.string.readid_date_of_expiry, tdData.getDateOfExpiry(), false, tdData.getDateOfExpiryBitmap(), tdData.isDateOfExpiryCheckDigitCorrect() && (tdData.isDateOfExpiryCheckDigitScoreHigh() || tdData.isDateOfExpiryScoreHigh()) ? ResultLevel.CORRECT : (tdData.isDateOfExpiryCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR));
            if(doELevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = doELevel;
            }

            addH2Section(R.string.readid_personal_information);

            ResultLevel lastNameLevel = addText(R.string.readid_last_name, tdData.getLastName(), false, tdData.getLastNameBitmap(), tdData.isLastNameScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING, false);
            if(lastNameLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = lastNameLevel;
            }

            ResultLevel firstNameLevel = addText(R.string.readid_first_name, tdData.getFirstName(), false, tdData.getFirstNameBitmap(), tdData.isFirstNameScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(firstNameLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = firstNameLevel;
            }

            ResultLevel nationalityLevel = addText(R.string.readid_nationality, tdData.getNationality(), false, tdData.getNationalityBitmap(), tdData.isNationalityScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(nationalityLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = nationalityLevel;
            }

            ResultLevel doBLevel = addText(R.string.readid_date_of_birth, tdData.getDateOfBirth(), false, tdData.getDateOfBirthBitmap(), tdData.isDateOfBirthCheckDigitCorrect() && (tdData.isDateOfBirthCheckDigitScoreHigh() || tdData.isDateOfBirthScoreHigh()) ? ResultLevel.CORRECT : (tdData.isDateOfBirthCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR));
            if(doBLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = doBLevel;
            }

            ResultLevel genderLevel = addText(R.string.readid_gender, tdData.getGender(), false, tdData.getGenderBitmap(), tdData.isGenderScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(genderLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = genderLevel;
            }

            // This header is added for every TD subtype, before knowing whether any optional row
            // follows.
            addH2Section(R.string.readid_optional_information);

            if(mrzData instanceof TD1Data) {
                TD1Data td1Data = (TD1Data) mrzData;
                // TD1 optional data has no check digit of its own, so it also relies on the
                // composite digit. A high score with a correct composite gives CORRECT, and
                // anything else gives WARNING, never ERROR. Optional data is masked.
                ResultLevel optionalDataLevel = addText(R.string.readid_optional_data, td1Data.getOptionalData(), true, td1Data.getOptionalDataBitmap(), td1Data.isOptionalDataScoreHigh() && td1Data.isCompositeCheckDigitCorrect() ? ResultLevel.CORRECT : ResultLevel.WARNING, false);
                if(optionalDataLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = optionalDataLevel;
                }

                // The second optional field follows the same rule; TD1 is the only type here with
                // two optional fields.
                ResultLevel optionalData2Level = addText(R.string.readid_optional_data_2, td1Data.getOptionalData2(), true, td1Data.getOptionalData2Bitmap(), td1Data.isOptionalData2ScoreHigh() && td1Data.isCompositeCheckDigitCorrect() ? ResultLevel.CORRECT : ResultLevel.WARNING);
                if(optionalData2Level.ordinal() > resultLevel.ordinal()) {
                    resultLevel = optionalData2Level;
                }

                ResultLevel finalCheckDigitLevel = td1Data.isCompositeCheckDigitCorrect() ? (td1Data.isCompositeCheckDigitScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING) : ResultLevel.ERROR;
                if(finalCheckDigitLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = finalCheckDigitLevel;
                }
            } else if(mrzData instanceof TD2Data) {
                TD2Data td2Data = (TD2Data) mrzData;
                // TD2 has a single optional field and uses the same score-and-composite rule as
                // TD1.
                ResultLevel optionalDataLevel = addText(R.string.readid_optional_data, td2Data.getOptionalData(), true, td2Data.getOptionalDataBitmap(), td2Data.isOptionalDataScoreHigh() && td2Data.isCompositeCheckDigitCorrect() ? ResultLevel.CORRECT : ResultLevel.WARNING, false);
                if(optionalDataLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = optionalDataLevel;
                }

                ResultLevel finalCheckDigitLevel = td2Data.isCompositeCheckDigitCorrect() ? (td2Data.isCompositeCheckDigitScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING) : ResultLevel.ERROR;
                if(finalCheckDigitLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = finalCheckDigitLevel;
                }
            } else if(mrzData instanceof TD3Data) {
                TD3Data td3Data = (TD3Data) mrzData;
                // TD3 optional data has its own check digit, so it uses the three-way rule and can
                // reach ERROR.
                ResultLevel optionalDataLevel = addText(R.string.readid_optional_data, td3Data.getOptionalData(), true, td3Data.getOptionalDataBitmap(), td3Data.isOptionalDataCheckDigitCorrect() && (td3Data.isOptionalDataCheckDigitScoreHigh() || td3Data.isOptionalDataScoreHigh()) ? ResultLevel.CORRECT : (td3Data.isOptionalDataCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR), false);
                if(optionalDataLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = optionalDataLevel;
                }

                ResultLevel finalCheckDigitLevel = td3Data.isCompositeCheckDigitCorrect() ? (td3Data.isCompositeCheckDigitScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING) : ResultLevel.ERROR;
                if(finalCheckDigitLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = finalCheckDigitLevel;
                }
            } else if(mrzData instanceof MRVAData) {
                MRVAData mrvaData = (MRVAData) mrzData;
                ResultLevel optionalDataLevel = addText(R.string.readid_optional_data, mrvaData.getOptionalData(), true, mrvaData.getOptionalDataBitmap(), mrvaData.isOptionalDataScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING, false);
                if(optionalDataLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = optionalDataLevel;
                }
            } else if(mrzData instanceof MRVBData) {
                MRVBData mrvbData = (MRVBData) mrzData;
                ResultLevel optionalDataLevel = addText(R.string.readid_optional_data, mrvbData.getOptionalData(), true, mrvbData.getOptionalDataBitmap(), mrvbData.isOptionalDataScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING, false);
                if(optionalDataLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = optionalDataLevel;
                }
            }

            String[] lines = mrzData.getLines();
            showMRZTextIfRequired(lines, resultLevel);
        } else if(mrzData instanceof EDLData) {
            EDLData edlData = (EDLData) mrzData;

            // All EDLFraData fields are judged by score alone, so only the composite check digit
            // can push the level to ERROR.
            if(edlData instanceof EDLFraData) {
                EDLFraData edlFraData = (EDLFraData) edlData;

                addH2Section(R.string.readid_document_information);

                ResultLevel docNumberLevel = addText(R.string.readid_document_number, edlFraData.getDocumentNumber(), true, edlFraData.getDocumentNumberBitmap(), edlFraData.isDocumentNumberScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING, false);
                if(docNumberLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = docNumberLevel;
                }

                ResultLevel issuingCountryLevel = addText(R.string.readid_issuing_country, edlFraData.getIssuingCountry(), false, edlFraData.getIssuingCountryBitmap(), edlFraData.isIssuingCountryScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
                if(issuingCountryLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = issuingCountryLevel;
                }

                // edlData and edlFraData are the same object, so the value and its bitmap come
                // from the same data.
                ResultLevel documentCodeLevel = addText(R.string.readid_document_code, edlData.getDocumentCode(), false, edlFraData.getDocumentCodeBitmap(), edlFraData.isDocumentCodeScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
                if(documentCodeLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = documentCodeLevel;
                }

                ResultLevel doELevel = addText(R.string.readid_date_of_expiry, edlFraData.getDateOfExpiry(), false, edlFraData.getDateOfExpiryBitmap(), edlFraData.isDateOfExpiryScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
                if(doELevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = doELevel;
                }

                addH2Section(R.string.readid_personal_information);

                ResultLevel lastNameLevel = addText(R.string.readid_last_name, edlFraData.getLastName(), false, edlFraData.getLastNameBitmap(), edlFraData.isLastNameScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING, false);
                if(lastNameLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = lastNameLevel;
                }
            } else {
                // The document code is this section's first row, hence false for the divider.
                addH2Section(R.string.readid_document_information);

                ResultLevel documentCodeLevel = addText(R.string.readid_document_code, edlData.getDocumentCode(), false, edlData.getDocumentCodeBitmap(), edlData.isDocumentCodeScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING, false);
                if(documentCodeLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = documentCodeLevel;
                }
            }

            // Applies to both EDL branches above and is the only check-digit input for EDL data.
            ResultLevel finalCheckDigitLevel = edlData.isCompositeCheckDigitCorrect() ? (edlData.isCompositeCheckDigitScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING) : ResultLevel.ERROR;
            if(finalCheckDigitLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = finalCheckDigitLevel;
            }

            String[] lines = mrzData.getLines();
            showMRZTextIfRequired(lines, resultLevel);
        } else if(mrzData instanceof CNISData) {
            CNISData cnisData = (CNISData) mrzData;

            addH2Section(R.string.readid_document_information);

            // The document number is masked and starts the section without a divider.
            ResultLevel docNumberLevel = addText(R.string.readid_document_number, cnisData.getDocumentNumber(), true, cnisData.getDocumentNumberBitmap(), cnisData.isDocumentNumberCheckDigitCorrect() && (cnisData.isDocumentNumberCheckDigitScoreHigh() || cnisData.isDocumentNumberScoreHigh()) ? ResultLevel.CORRECT : (cnisData.isDocumentNumberCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR), false);
            if(docNumberLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = docNumberLevel;
            }

            ResultLevel issuingCountryLevel = addText(R.string.readid_issuing_country, cnisData.getIssuingCountry(), false, cnisData.getIssuingCountryBitmap(), cnisData.isIssuingCountryScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(issuingCountryLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = issuingCountryLevel;
            }

            ResultLevel documentCodeLevel = addText(R.string.readid_document_code, cnisData.getDocumentCode(), false, cnisData.getDocumentCodeBitmap(), cnisData.isDocumentCodeScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(documentCodeLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = documentCodeLevel;
            }

            ResultLevel issuingDepartmentLevel = addText(R.string.readid_issuing_department, cnisData.getIssuingDepartment(), false, cnisData.getIssuingDepartmentBitmap(), cnisData.isIssuingDepartmentScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(issuingDepartmentLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = issuingDepartmentLevel;
            }

            ResultLevel issuingOfficeLevel = addText(R.string.readid_issuing_office, cnisData.getIssuingOffice(), false, cnisData.getIssuingOfficeBitmap(), cnisData.isIssuingOfficeScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(issuingOfficeLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = issuingOfficeLevel;
            }

            // The date of issue is judged by score only, unlike the date of birth below, which has
            // a check digit.
            ResultLevel dateOfIssueLevel = addText(R.string.readid_date_of_issue, cnisData.getDateOfIssue(), false, cnisData.getDateOfIssueBitmap(), cnisData.isDateOfIssueScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(dateOfIssueLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = dateOfIssueLevel;
            }

            addH2Section(R.string.readid_personal_information);

            // Starts the personal section, so it gets no divider.
            ResultLevel lastNameLevel = addText(R.string.readid_last_name, cnisData.getLastName(), false, cnisData.getLastNameBitmap(), cnisData.isLastNameScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING, false);
            if(lastNameLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = lastNameLevel;
            }

            ResultLevel firstNameLevel = addText(R.string.readid_first_name, cnisData.getFirstName(), false, cnisData.getFirstNameBitmap(), cnisData.isFirstNameScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(firstNameLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = firstNameLevel;
            }

            ResultLevel doBLevel = addText(R.string.readid_date_of_birth, cnisData.getDateOfBirth(), false, cnisData.getDateOfBirthBitmap(), cnisData.isDateOfBirthCheckDigitCorrect() && (cnisData.isDateOfBirthCheckDigitScoreHigh() || cnisData.isDateOfBirthScoreHigh()) ? ResultLevel.CORRECT : (cnisData.isDateOfBirthCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR));
            if(doBLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = doBLevel;
            }

            ResultLevel genderLevel = addText(R.string.readid_gender, cnisData.getGender(), false, cnisData.getGenderBitmap(), cnisData.isGenderScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
            if(genderLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = genderLevel;
            }

            // The composite digit is folded last, after every CNIS field.
            ResultLevel finalCheckDigitLevel = cnisData.isCompositeCheckDigitCorrect() ? (cnisData.isCompositeCheckDigitScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING) : ResultLevel.ERROR;
            if(finalCheckDigitLevel.ordinal() > resultLevel.ordinal()) {
                resultLevel = finalCheckDigitLevel;
            }

            String[] lines = mrzData.getLines();
            showMRZTextIfRequired(lines, resultLevel);
        } else if(mrzData instanceof VehicleData) {
            // Only the VehicleFraData branch below builds rows or MRZ text for vehicle data.
            VehicleData vehicleData = (VehicleData) mrzData;

            if(vehicleData instanceof VehicleFraData) {
                VehicleFraData vehicleFraData = (VehicleFraData) vehicleData;

                addH2Section(R.string.readid_document_information);

                // The three-way rule applies: a wrong check digit gives ERROR, and a correct digit
                // with two low scores gives WARNING.
                ResultLevel docNumberLevel = addText(R.string.readid_document_number, vehicleFraData.getDocumentNumber(), true, vehicleFraData.getDocumentNumberBitmap(), vehicleFraData.isDocumentNumberCheckDigitCorrect() && (vehicleFraData.isDocumentNumberCheckDigitScoreHigh() || vehicleFraData.isDocumentNumberScoreHigh()) ? ResultLevel.CORRECT : (vehicleFraData.isDocumentNumberCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR), false);
                if(docNumberLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = docNumberLevel;
                }

                ResultLevel issuingCountryLevel = addText(R.string.readid_issuing_country, vehicleFraData.getIssuingCountry(), false, vehicleFraData.getIssuingCountryBitmap(), vehicleFraData.isIssuingCountryScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
                if(issuingCountryLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = issuingCountryLevel;
                }

                ResultLevel documentCodeLevel = addText(R.string.readid_document_code, vehicleFraData.getDocumentCode(), false, vehicleFraData.getDocumentCodeBitmap(), vehicleFraData.isDocumentCodeScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
                if(documentCodeLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = documentCodeLevel;
                }

                // The vehicle section follows the document section; its first row passes false for
                // the divider.
                addH2Section(R.string.readid_vehicle_information);

                // Unlike the document number, this value is not masked (false), even though it
                // also has a check digit.
                ResultLevel idNumberLevel = addText(R.string.readid_identification_number, vehicleFraData.getIdentificationNumber(), false, vehicleFraData.getIdentificationNumberBitmap(), vehicleFraData.isIdentificationNumberCheckDigitCorrect() && (vehicleFraData.isIdentificationNumberCheckDigitScoreHigh() || vehicleFraData.isIdentificationNumberScoreHigh()) ? ResultLevel.CORRECT : (vehicleFraData.isIdentificationNumberCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR), false);
                if(idNumberLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = idNumberLevel;
                }

                ResultLevel brandLevel = addText(R.string.readid_brand, vehicleFraData.getBrand(), false, vehicleFraData.getBrandBitmap(), vehicleFraData.isBrandScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
                if(brandLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = brandLevel;
                }

                ResultLevel modelLevel = addText(R.string.readid_model, vehicleFraData.getModel(), false, vehicleFraData.getModelBitmap(), vehicleFraData.isModelScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
                if(modelLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = modelLevel;
                }

                ResultLevel categoryLevel = addText(R.string.readid_category, vehicleFraData.getCategory(), false, vehicleFraData.getCategoryBitmap(), vehicleFraData.isCategoryScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
                if(categoryLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = categoryLevel;
                }

                ResultLevel classificationLevel = addText(R.string.readid_classification, vehicleFraData.getClassification(), false, vehicleFraData.getClassificationBitmap(), vehicleFraData.isClassificationScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING);
                if(classificationLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = classificationLevel;
                }

                // The registration number and date of first registration each have a check digit,
                // so either one can raise the level to ERROR.
                ResultLevel registrationNumberLevel = addText(R.string.readid_registration_number, vehicleFraData.getRegistrationNumber(), false, vehicleFraData.getRegistrationNumberBitmap(), vehicleFraData.isRegistrationNumberCheckDigitCorrect() && (vehicleFraData.isRegistrationNumberCheckDigitScoreHigh() || vehicleFraData.isRegistrationNumberScoreHigh()) ? ResultLevel.CORRECT : (vehicleFraData.isRegistrationNumberCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR));
                if(registrationNumberLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = registrationNumberLevel;
                }

                ResultLevel dateOfFirstRegLevel = addText(R.string.readid_date_of_first_registration, vehicleFraData.getDateOfFirstRegistration(), false, vehicleFraData.getDateOfFirstRegistrationBitmap(), vehicleFraData.isDateOfFirstRegistrationCheckDigitCorrect() && (vehicleFraData.isDateOfFirstRegistrationCheckDigitScoreHigh() || vehicleFraData.isDateOfFirstRegistrationScoreHigh()) ? ResultLevel.CORRECT : (vehicleFraData.isDateOfFirstRegistrationCheckDigitCorrect()? ResultLevel.WARNING : ResultLevel.ERROR));
                if(dateOfFirstRegLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = dateOfFirstRegLevel;
                }

                // The composite digit is folded last, so a failure here turns the MRZ text red
                // even when every field row was correct.
                ResultLevel finalCheckDigitLevel = vehicleFraData.isCompositeCheckDigitCorrect() ? (vehicleFraData.isCompositeCheckDigitScoreHigh() ? ResultLevel.CORRECT : ResultLevel.WARNING) : ResultLevel.ERROR;
                if(finalCheckDigitLevel.ordinal() > resultLevel.ordinal()) {
                    resultLevel = finalCheckDigitLevel;
                }

                // These MRZ lines are shown only for VehicleFraData, inside its branch.
                String[] lines = mrzData.getLines();
                showMRZTextIfRequired(lines, resultLevel);
            }
        }
    }

    /**
     * The common entry point; alwaysShow stays false, so the configuration decides whether the
     * text appears.
     */
    private void showMRZTextIfRequired(@Nullable String[] lines, @NonNull ResultLevel resultLevel) {
        showMRZTextIfRequired(lines, resultLevel, false);
    }

    /**
     * Adds one row per MRZ line under an MRZ text header, coloured by the folded level. A null
     * array adds nothing, and an empty array gives a section with no content.
     */
    private void showMRZTextIfRequired(@Nullable String[] lines, @NonNull ResultLevel resultLevel, boolean alwaysShow) {
        if (mrzConfiguration != null && resourcesConfiguration != null) {
            // && binds tighter than ||, so the test reads: alwaysShow, or (driving licence and
            // access-control mode), or MRZ text enabled. A driving licence in access-control mode
            // therefore shows its MRZ text even when the setting is off.
            if(lines != null && (alwaysShow || (internalDocumentType == InternalDocumentType.DRIVERS_LICENSE && (mrzConfiguration.getMRZResultMode() == MRZResultMode.ACCESS_CONTROL) ||
                    (mrzConfiguration.isShowMRZTextEnabled())))) {
                // A separate section is built and added only if it ends up holding rows.
                TableLayout tlSection = getH2Section(R.string.readid_mrz_text);

                for(int i = 0; i < lines.length; i++) {
                    // The context is fetched for each line; when it is null the line is still
                    // added but keeps its default colour.
                    Context context = getContext();
                    // The flag is true only for index 0, so the first line is treated differently
                    // from the rest.
                    TextView tvLine = addText(tlSection, lines[i], i == 0);

                    if (context != null && tvLine != null) {
                        // CORRECT leaves the line in its default colour; only WARNING and ERROR
                        // change it.
                        if (resultLevel == ResultLevel.WARNING) {
                            tvLine.setTextColor(resourcesConfiguration.getWarningColor(context));
                        } else if (resultLevel == ResultLevel.ERROR) {
                            tvLine.setTextColor(resourcesConfiguration.getErrorColor(context));
                        }
                    }
                }

                // Done after the loop so that the section is added once, with all its lines.
                addSectionIfHasContent(tlSection);
            }
        }
    }

    /**
     * Adds the MRZ crop only when the setting is on and personal-data masking is off; a missing
     * image adds nothing. The result is fetched again rather than passed in.
     */
    private void showMRZImageIfRequired() {
        if(configuration != null && mrzConfiguration != null) {
            if (mrzConfiguration.isShowMRZImageEnabled() && !configuration.isMaskPersonalDataEnabled()) {
                MRZResult mrzResult = ReadIDData.getResult(MRZResult.class);
                if (mrzResult != null) {
                    Bitmap mrzImage = mrzResult.getMRZImage();
                    if (mrzImage != null) {
                        TableLayout tlSection = getH2Section(R.string.readid_mrz_image);
                        addImage(tlSection, mrzImage, TRANSITION_NAME_MRZ_IMAGE, "mrz_image", MRZResultFragment.class);
                        addSectionIfHasContent(tlSection);
                    }
                } else {
                    // Only logs, because a null result means there is no image to show.
                    LogUtils.e(TAG, "showMRZImageIfRequired: mrzResult == null");
                }
            }
        }
    }

    /**
     * Same conditions as the MRZ image, applied to the VIZ image. That image is rotated before it
     * is shown.
     */
    private void showVIZImageIfRequired() {
        if(configuration != null && mrzConfiguration != null) {
            if (mrzConfiguration.isShowVIZImageEnabled() && !configuration.isMaskPersonalDataEnabled()) {
                MRZResult mrzResult = ReadIDData.getResult(MRZResult.class);
                if (mrzResult != null) {
                    Bitmap vizImage = mrzResult.getVIZImage();
                    if (vizImage != null) {
                        TableLayout tlSection = getH2Section(R.string.readid_viz_image);

                        // postRotate(-90) turns the image a quarter turn counter-clockwise.
                        Matrix mat = new Matrix();
                        mat.postRotate(-90);

                        // Builds a rotated copy from the full image, so width and height swap, for
                        // example 800x600 becomes 600x800. The true flag asks for filtering while
                        // the pixels are transformed.
                        Bitmap bitmap = Bitmap.createBitmap(vizImage, 0, 0, vizImage.getWidth(), vizImage.getHeight(), mat, true);

                        // The rotated copy is shown, not the stored image.
                        addImage(tlSection, bitmap, TRANSITION_NAME_VIZ_IMAGE, "mrz_viz_image", MRZResultFragment.class);
                        addSectionIfHasContent(tlSection);
                    }
                } else {
                    LogUtils.e(TAG, "showVIZImageIfRequired: mrzResult == null");
                }
            }
        }
    }


    /**
     * This overload passes addDivider=true. In the callers, the first row after each section
     * header uses the six-argument overload with false instead.
     */
    @NonNull
    private ResultLevel addText(int labelId, @Nullable String value, boolean maskValue, @Nullable Bitmap image, @NonNull ResultLevel resultLevel) {
        return addText(labelId, value, maskValue, image, resultLevel, true);
    }

    /**
     * Appends one labelled row to the main tlContent table, carrying the value, an image and a
     * caption from readid_mrz_crop, then styles the value. It returns resultLevel unchanged so
     * callers can fold it in the same statement.
     */
    @NonNull
    private ResultLevel addText(int labelId, @Nullable String value, boolean maskValue, @Nullable Bitmap image, @NonNull ResultLevel resultLevel, boolean addDivider) {
        Context context = getContext();
        // Without a context, getString cannot run, so no row is added. The level is still returned
        // and still counts toward the fold.
        if(context != null) {
            ViewGroup infoRow = addText(tlContent, getString(labelId), getString(R.string.readid_mrz_crop), value, null, maskValue, true, image, addDivider);
            // A null row, or a missing resources configuration, skips styling; the row then keeps
            // its default look.
            if(infoRow != null && resourcesConfiguration != null) {
                TextView tvValue = infoRow.findViewById(R.id.tvValue);
                // One line, an ellipsis at the end, and uniform autosize from 8 to 48 sp in 1 sp
                // steps, so long values shrink before they are cut off.
                tvValue.setMaxLines(1);
                tvValue.setEllipsize(TextUtils.TruncateAt.END);
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvValue, 8, 48, 1, TypedValue.COMPLEX_UNIT_SP);

                // CORRECT is not tested, so correct values keep the layout's default text colour.
                if (resultLevel == ResultLevel.WARNING) {
                    tvValue.setTextColor(resourcesConfiguration.getWarningColor(context));
                } else if (resultLevel == ResultLevel.ERROR) {
                    tvValue.setTextColor(resourcesConfiguration.getErrorColor(context));
                }
            }
        }

        return resultLevel;
    }

    /**
     * Passes this fragment's own arguments on unchanged, so the scan-time keys reach the next
     * fragment too.
     */
    @Nullable
    @Override
    public Bundle getNextFragmentArguments() {
        return getFragmentArguments();
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        // Sent on every call, including calls that go on to NFC or end in the no-chip error.
        trackEvent(new MRZProcessFinished());

        // If a NFC Configuration is provided, start NFCActivity
        FragmentActivity activity = getActivity();
        // Moves to chip reading only when hosted by MRZActivity and an NFC configuration exists.
        // In any other case the flow moves to Finish.
        if(activity instanceof MRZActivity && nfcConfiguration != null) {
            // Without a stored access key, chip reading cannot start, so the no-chip error is
            // returned instead.
            if(ReadIDData.getNFCAccessKey() != null) {
                ((MRZActivity) activity).startNFCActivity();
            } else {
                // Reports the error through the inherited returnNoChipError method.
                returnNoChipError();
            }

            // Null tells the caller there is no next fragment, because the activity has already
            // been told what to do.
            return null;
        } else {
            // Ends the flow when NFC is not part of it.
            return Finish.class;
        }
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        // Going back leads to MRZFragment.
        return MRZFragment.class;
    }

    @NonNull
    @Override
    protected String getScreenName() {
        // Reuses the log tag as the screen name.
        return TAG;
    }

    // Ordered by severity; a higher ordinal is worse.
    private enum ResultLevel {
        /**
         * Leaves the value and MRZ text in their default colour.
         */
        CORRECT,
        /**
         * Used when a score is low but nothing failed; it applies the warning colour.
         */
        WARNING,
        /**
         * Set only by a failed check digit, own or composite; it applies the error colour.
         */
        ERROR
    }

}
