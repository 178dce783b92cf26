/*
 * Reads an identity document's chip over NFC and turns the outcome into a stored result, recorded
 * errors and navigation. onCreateView builds the access key and an MRTDConfiguration from
 * ReadIDData, the NFC configuration and shared preferences. onStart, factoryReady, the NFC state
 * receiver and the retry dialog all call startReader, which hands this fragment to
 * MRTDManager.readDocument as its progress callback. onDocumentFinished then either commits the
 * session or checks verification and loads the face and signature images before moving on. A
 * ViewSwitcher holds an animation page (0) and a reading page (1); displayedChild, tagFound and
 * finishTracked decide which analytics events fire, and finishTracked stops terminal events from
 * being tracked twice.
 */
package com.pelmelin.nfc.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.activities.BaseActivity;
import com.pelmelin.core.configuration.AccessControlType;
import com.pelmelin.core.configuration.DocumentInfo;
import com.pelmelin.core.configuration.MRZResultMode;
import com.pelmelin.core.configuration.NFCResultMode;
import com.pelmelin.core.events.NFCAnimationFinished;
import com.pelmelin.core.events.NFCAnimationStarted;
import com.pelmelin.core.events.NFCDisabled;
import com.pelmelin.core.events.NFCEnabled;
import com.pelmelin.core.events.NFCFinished;
import com.pelmelin.core.events.NFCProcessFinished;
import com.pelmelin.core.events.NFCReadProcessFinished;
import com.pelmelin.core.events.NFCReadProcessStarted;
import com.pelmelin.core.events.NFCSkipClicked;
import com.pelmelin.core.events.NFCStarted;
import com.pelmelin.core.events.NFCTagFound;
import com.pelmelin.core.events.NFCVerificationProcessFinished;
import com.pelmelin.core.events.NFCVerificationProcessStarted;
import com.pelmelin.core.fragments.BaseAnimationFragment;
import com.pelmelin.core.fragments.Cancel;
import com.pelmelin.core.fragments.Finish;
import com.pelmelin.core.results.CANNFCAccessKey;
import com.pelmelin.core.results.EDLNFCAccessKey;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.results.ICAONFCAccessKey;
import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.core.utils.FormatUtils;
import com.pelmelin.core.utils.InstructionsUtils;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.components.InstructionAnimationTopic;
import com.pelmelin.nfc.components.InstructionCarousel;
import com.pelmelin.nfc.location.DocumentRules;
import com.pelmelin.nfc.results.NFCResultStore;

import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.euedl.service.BAPKey;
import nl.galtatia.iddoc.connector.api.Committable;
import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.util.Cancellable;
import nl.galtatia.mrtd.util.Completable;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;
import nl.galtatia.nfcjmrtd.MRTDConfiguration;
import nl.galtatia.nfcjmrtd.MRTDManager;
import nl.galtatia.nfcjmrtd.MRTDProgressCallback;

import org.jmrtd.BACKey;
import org.jmrtd.PACEKeySpec;

/**
 * Receives the reader's callbacks directly, because startReader passes this instance to
 * MRTDManager.readDocument; the callbacks only update progress, set flags and choose the outcome
 * in onDocumentFinished.
 */
public class NfcReadFragment extends BaseAnimationFragment implements MRTDProgressCallback {

    @Nullable
    private ViewSwitcher viewSwitcher;
    @Nullable
    private TextView instructionText;
    @Nullable
    private InstructionCarousel instructionCarousel;
    @Nullable
    private ProgressBar waitProgress;
    @Nullable
    private ProgressBar readProgress;
    @Nullable
    private TextView readProgressText;
    @Nullable
    private TextView errorText;
    @Nullable
    private TextView skipReadingText;

    /**
     * Page index of the view switcher: 0 is the instruction animation and 1 is the reading page.
     * It is saved in onSaveInstanceState and read by every tracking method and by getScreenName.
     */
    private int displayedChild = 0;
    /**
     * Set by acquireNavigationLock and cleared 500 ms later by a posted runnable.
     */
    private boolean navigationPending = false;
    /**
     * Reset at the top of each startReader and set in onTagFound, so it reflects only the current
     * read attempt.
     */
    private boolean tagFound = false;
    /**
     * Reset before each readDocument call and set when any access control step reports
     * insufficient credentials; onDocumentFinished uses it to choose the access control error over
     * the tag lost retry.
     */
    private boolean accessControlFailed = false;
    /**
     * Holds a PACE CAN key, a BACKey or a BAPKey depending on the type of the framework's access
     * key; if that key is of another type this stays null and startReader never starts a read.
     */
    @Nullable
    private KeySpec accessKeySpec;
    @Nullable
    private MRTDConfiguration readerConfiguration;
    /**
     * Handle returned by readDocument; stopReader cancels it and clears it, so at most one read is
     * active.
     */
    @Nullable
    private Cancellable cancellable;
    /**
     * Face and signature bitmaps are cached between loadImage calls so a retry only fetches the
     * missing one; onStop clears both.
     */
    @Nullable
    private Bitmap faceBitmap;
    @Nullable
    private Bitmap signatureBitmap;
    /**
     * Each loadImage call sets one of these two flags, and the call that makes both true stores
     * the result and navigates.
     */
    private boolean faceLoaded = false;
    private boolean signatureLoaded = false;
    /**
     * Two image requests can fail at once, so this flag keeps it to one error dialog; the dialog's
     * retry clears it again.
     */
    private boolean imageErrorShown = false;
    /**
     * Counts readDocument calls; updateSkipButton compares it with the configured skip button
     * attempts.
     */
    private int readAttempts = 0;
    @Nullable
    private BroadcastReceiver nfcStateReceiver;
    private boolean skipped = false;
    /**
     * Once a cancel path has tracked its final events, later success or failure events are no
     * longer sent.
     */
    private boolean finishTracked = false;
    /**
     * Set when the user chooses to keep trying after the no chip or unsupported document dialog,
     * so startReader stops showing that dialog and attempts a real read.
     */
    private boolean retryRequested = false;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The counters are reset here because setRetainInstance keeps this instance alive across
        // view recreation.
        animationTopic = InstructionAnimationTopic.getInstance(); // set the topic to determine which instructions to display
        autoStartEnabled = false;
        readAttempts = 0;
        skipped = false;

        // Get the ID card information from the framework
        NFCAccessKey nfcAccessKey = ReadIDData.getNFCAccessKey();
        // ICAO_MRTD is the fallback when the access key matches none of the three branches below.
        DocumentType documentType = DocumentType.ICAO_MRTD;

        if (nfcAccessKey instanceof CANNFCAccessKey) {
            CANNFCAccessKey canNFCAccessKey = (CANNFCAccessKey) nfcAccessKey;

            // A CAN key is shared by both document kinds, so its own document type picks EU_EDL
            // for driving licences and ICAO_MRTD otherwise.
            if (canNFCAccessKey.getDocumentType() == com.pelmelin.core.configuration.DocumentType.DRIVERS_LICENSE) {
                documentType = DocumentType.EU_EDL;
            } else {
                documentType = DocumentType.ICAO_MRTD;
            }

            // A CAN key is used with PACE; configureAccessControl enables PACE in AUTO mode for
            // exactly this key type.
            this.accessKeySpec = PACEKeySpec.createCANKey(canNFCAccessKey.getCAN());

        } else if (nfcAccessKey instanceof ICAONFCAccessKey) {
            ICAONFCAccessKey icaoNFCAccessKey = (ICAONFCAccessKey) nfcAccessKey;

            // The template character used when substituting character fields
            String templateCharacter = getString(R.string.readid_value_x);

            documentType = DocumentType.ICAO_MRTD;
            // Every occurrence of the readid_value_x template string in the two dates is replaced
            // by "<", the MRZ filler character, before the BAC key is derived.
            this.accessKeySpec = new BACKey(
                    icaoNFCAccessKey.getDocumentNumber(),
                    icaoNFCAccessKey.getDateOfBirth().replace(templateCharacter, "<"),
                    icaoNFCAccessKey.getDateOfExpiry().replace(templateCharacter, "<"));

        } else if (nfcAccessKey instanceof EDLNFCAccessKey) {
            EDLNFCAccessKey edlNFCAccessKey = (EDLNFCAccessKey) nfcAccessKey;
            documentType = DocumentType.EU_EDL;
            // The full MRZ string goes into the BAP key; isDrivingLicenseKey later reads its
            // character at index 5.
            this.accessKeySpec = new BAPKey(edlNFCAccessKey.getMRZ());
        }

        // Set the runtime reader configuration
        readerConfiguration = new MRTDConfiguration();
        // accessKeySpec must already be set at this point, since the driving licence check used by
        // configureAccessControl and the extended length block reads it.
        readerConfiguration.setDocumentType(documentType)
                .setAllowedFIDs(allowedFileIds(documentType))
                .setDebugModeEnabled(configuration != null && configuration.isDebugEnabled()); // enable debug mode only when configured

        // set the access control configuration
        configureAccessControl(readerConfiguration);

        // set preference configuration
        Context context = getContext();
        if (context != null) {

            // Retrieve child value from preferences
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // These defaults of true must match the ones read again in checkVerification, where a
            // missing AA or EAC-CA check counts as a failure only while the same preference is
            // enabled.
            readerConfiguration.setAAEnabled(sharedPrefs.getBoolean("boolean_setting_aa_enabled", true));
            readerConfiguration.setEACCAEnabled(sharedPrefs.getBoolean("boolean_setting_eac_ca_enabled", true));
            readerConfiguration.setNFCMinimalIsoDepTimeout(sharedPrefs.getInt(ReadIDData.INTERNAL_SETTING_INTEGER_MINIMUM_ISO_DEP_TIMEOUT, ReadIDData.INTERNAL_SETTING_DEFAULT_MINIMUM_ISO_DEP_TIMEOUT)); // 30 seconds

            int extendedLengthMaxBufferBlockSize = sharedPrefs.getInt(ReadIDData.INTERNAL_SETTING_INTEGER_EXTENDED_LENGTH_MAX_BUFFER_BLOCK_SIZE, ReadIDData.INTERNAL_SETTING_DEFAULT_EXTENDED_LENGTH_MAX_BUFFER_BLOCK_SIZE);  // disabled by default

            // Use extended length APDUs only when configured and supported by the document
            if (extendedLengthMaxBufferBlockSize > 0 && !isDrivingLicenseKey() && DocumentRules.isNotBritishPassport(ReadIDData.getDocumentInfo())) {
                readerConfiguration.setExtendedLengthAPDUEnabled(true);
                readerConfiguration.setExtendedLengthMaxBufferBlockSize(extendedLengthMaxBufferBlockSize);
            } else {
                readerConfiguration.setExtendedLengthAPDUEnabled(false);
            }

            // Set Trusted certificate store
            if (nfcConfiguration != null && !nfcConfiguration.getTrustedCertStores().isEmpty()) {
                for (Object store : nfcConfiguration.getTrustedCertStores()) {
                    if (store instanceof TrustedCertStore) {
                        readerConfiguration.addTrustedCertStore((TrustedCertStore) store);
                    }
                }
            } else {
                // Set CSCA keystore from raw resources, if present
                int cscaRawResourceId = context.getResources().getIdentifier("csca", "raw", context.getPackageName());
                if (cscaRawResourceId != 0) {
                    readerConfiguration.setCSCAKeyStoreFromRawResource(context, cscaRawResourceId);
                }
            }
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.readid_fragment_nfc, container, false);
        // Because the instance is retained, fields such as readerConfiguration and the cached
        // bitmaps survive a configuration change while onCreateView still runs again.
        setRetainInstance(true);
        // A restored page index wins; on first creation the page is 0 when instructions should be
        // shown and 1 otherwise.
        if (savedInstanceState != null) {
            displayedChild = savedInstanceState.getInt("instance_state_displayed_child");
        } else {
            displayedChild = InstructionsUtils.shouldShowInstructions(getContext(), configuration, InstructionAnimationTopic.getInstance(), internalDocumentType) ? 0 : 1;
        }
        initViews(view, R.string.readid_next);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag passed is true only while the animation page is displayed.
        startAnimation(displayedChild == 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAnimation(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered before startReader so that NFC being switched on while the
        // disabled dialog is open restarts the reader; onStop undoes all three steps.
        registerNfcReceiver();

        View view = getView();
        if (view != null) {
            initViews(view, R.string.readid_next);
        }

        startReader();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterNfcReceiver();
        setInstructionsVisible(false);
        stopReader();
        // Dropping the bitmaps makes a later loadImage fetch them again instead of reusing them.
        faceBitmap = null;
        signatureBitmap = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("instance_state_displayed_child", displayedChild);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every UI helper checks these references for null, so runnables posted after the view is
        // gone do nothing.
        viewSwitcher = null;
        instructionText = null;
        instructionCarousel = null;
        readProgress = null;
        waitProgress = null;
        readProgressText = null;
        errorText = null;
        skipReadingText = null;
    }

    @Override
    protected void trackFragmentStartedEvent() {
        // The animation started event belongs only to page 0; the reading page only gets the base
        // event.
        if (displayedChild == 0) {
            trackEvent(new NFCAnimationStarted());
        }
        super.trackFragmentStartedEvent();
    }

    @Override
    protected void trackFragmentPausedEvent() {
        trackEvent(new NFCFinished("paused"));
        if (displayedChild == 0) {
            trackEvent(new NFCAnimationFinished("paused"));
        }
        super.trackFragmentPausedEvent();
    }

    @Override
    public void trackFragmentCanceledEvent() {
        // On the reading page the cancel events are only tracked when instructions would not be
        // shown, because otherwise getBackFragmentClass returns to the animation page instead of
        // leaving the screen.
        boolean shouldShowInstructions = InstructionsUtils.shouldShowInstructions(getContext(), configuration, InstructionAnimationTopic.getInstance(), internalDocumentType);
        finishTracking(!shouldShowInstructions);
    }

    /**
     * This has to be called when going back, from this fragment to the previous flow,
     * so that events are tracked correctly, depending on the state.
     *
     * @param cancelEvent True to track the canceled events also when the reading page is shown
     */
    public void finishTracking(boolean cancelEvent) {
        // Page 0 always records the cancel chain, and page 1 only when cancelEvent is true; in the
        // page 1 case without cancelEvent finishTracked stays false while the base cancel event is
        // still tracked.
        if (!finishTracked) {
            if (displayedChild == 0) {
                finishTracked = true;
                if (tagFound) {
                    trackEvent(new NFCReadProcessFinished("canceled"));
                }
                trackEvent(new NFCFinished("canceled"));
                trackEvent(new NFCAnimationFinished("canceled"));
                trackEvent(new NFCProcessFinished());
            } else if (displayedChild == 1 && cancelEvent) {
                finishTracked = true;
                if (tagFound) {
                    trackEvent(new NFCReadProcessFinished("canceled"));
                }
                trackEvent(new NFCFinished("canceled"));
                trackEvent(new NFCProcessFinished());
            }
            super.trackFragmentCanceledEvent();
        }
    }

    @Override
    protected void trackFragmentAutoSucceededEvent() {
        if (displayedChild == 0) {
            trackEvent(new NFCAnimationFinished("succeeded", "auto"));
        }
        super.trackFragmentAutoSucceededEvent();
    }

    @Override
    protected void trackFragmentButtonSucceededEvent() {
        if (displayedChild == 0) {
            trackEvent(new NFCAnimationFinished("succeeded", "button"));
        }
        super.trackFragmentButtonSucceededEvent();
    }

    @Override
    protected void trackFragmentSucceededEvent() {
        // NFCProcessFinished is only sent from the reading page when the result mode is NONE or
        // the user skipped, since in both cases no result screen follows.
        if (displayedChild == 1 && ((nfcConfiguration != null && nfcConfiguration.getNFCResultMode() == NFCResultMode.NONE) || skipped)) {
            // here we either skipped or finished the process with result mode none
            trackEvent(new NFCProcessFinished());
        }
        super.trackFragmentSucceededEvent();
    }


    @Override
    protected void initViews(@NonNull View view, int buttonText) {
        // set text for buttons listed in the layout
        Context context = getContext(); // check context to prevent illegal state exception

        // Called from onCreateView, onStart, the NFC state receiver and the retry dialog; without
        // a context or the configurations nothing is bound and the view references keep their
        // earlier values.
        if (context == null || configuration == null || this.resourcesConfiguration == null || this.internalDocumentType == null) {
            return;
        }
        setLayoutVisible(true); // make sure it is visible
        viewSwitcher = view.findViewById(R.id.vsAnimationVsReading);
        // The reading page child gets no button text (0) and the animation page child gets the
        // text passed in.
        super.initViews(viewSwitcher.getChildAt(1), 0);
        super.initViews(viewSwitcher.getChildAt(0), buttonText);

        instructionText = view.findViewById(R.id.tvInstruction);
        instructionText.setTextColor(resourcesConfiguration.getTextColor(context));
        instructionCarousel = view.findViewById(R.id.instructionCarousel);
        setInstructionsVisible(true);
        waitProgress = view.findViewById(R.id.pbWaitProgress);

        readProgress = view.findViewById(R.id.pbReadProgress);
        // Both drawables are tinted because updateReadProgress switches the bar between
        // indeterminate and determinate mode.
        readProgress.getIndeterminateDrawable().setColorFilter(resourcesConfiguration.getProgressBarColor(context), PorterDuff.Mode.SRC_IN);
        readProgress.getProgressDrawable().setColorFilter(resourcesConfiguration.getProgressBarColor(context), PorterDuff.Mode.SRC_IN);
        readProgressText = view.findViewById(R.id.tvReadProgress);
        readProgressText.setTextColor(resourcesConfiguration.getTextColor(context));
        errorText = view.findViewById(R.id.tvError);
        errorText.setTextColor(resourcesConfiguration.getErrorColor(context));
        skipReadingText = view.findViewById(R.id.tvSkipReading);
        skipReadingText.setTextColor(resourcesConfiguration.getTextColor(context));
        // Html.fromHtml with u tags underlines the skip text so it reads as a link.
        skipReadingText.setText(Html.fromHtml("<u>" + getString(R.string.readid_skip_reading) + "</u>"));
        skipReadingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSkip();
            }
        });
        updateSkipButton();

        // show view initially without animation
        showPage(displayedChild, false);
    }

    /**
     * All work is posted to the UI thread so reader callbacks may call this from any thread; it
     * also keeps the tracking tied to the page that is actually shown.
     */
    private void showPage(final int page, final boolean animate) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Set animation
                if (viewSwitcher != null) {
                    // Going back to page 0 slides in from the left and going to page 1 from the
                    // right; without animation both animations are cleared.
                    if (animate) {
                        if (page == 0) {
                            viewSwitcher.setInAnimation(getContext(), R.anim.readid_slide_in_left);
                            viewSwitcher.setOutAnimation(getContext(), R.anim.readid_slide_out_right);
                        } else {
                            viewSwitcher.setInAnimation(getContext(), R.anim.readid_slide_in_right);
                            viewSwitcher.setOutAnimation(getContext(), R.anim.readid_slide_out_left);
                        }
                    } else {
                        viewSwitcher.setInAnimation(null);
                        viewSwitcher.setOutAnimation(null);
                    }
                }

                // Show or hide animation
                if (page == 0) {
                    startAnimation(true);
                    setInstructionsVisible(false);
                } else {
                    stopAnimation(true);
                    // After a tag has been seen the reading page shows hold still with an
                    // indeterminate bar; before that it shows waiting for chip with the
                    // instructions and no bar.
                    if (tagFound) {
                        setInstructionText(R.string.readid_hold_still);
                        setInstructionsVisible(false);
                        updateReadProgress(true, 0, 0, R.string.readid_accessing_nfc_chip);
                    } else {
                        setInstructionText(R.string.readid_waiting_for_chip);
                        setInstructionsVisible(true);
                        updateReadProgress(false, 0, 0, 0);
                    }
                    setErrorVisible(false);
                    showProgress(false);
                }

                // Change page
                if (viewSwitcher != null && viewSwitcher.getDisplayedChild() != page &&
                        (!animate || (activity instanceof BaseActivity && !((BaseActivity) activity).isNavigationBlocked()))) {
                    // When animating, only change the page if the navigation is not blocked

                    displayedChild = page;
                    viewSwitcher.setDisplayedChild(displayedChild);

                    if (animate) {
                        trackScreenPresentedEvent();
                        trackFragmentStartedEvent();
                    }
                } else if (tagFound) {
                    // The page didn't change, but a tag was found. Track screen presenting.
                    trackScreenPresentedEvent();
                }
            }
        });
    }

    private void setInstructionText(@StringRes final int text) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instructionText != null) {
                        // A resource id of 0 clears the text; the error and dialog paths use this
                        // before hiding the layout.
                        if (text == 0) {
                            instructionText.setText(null);
                        } else {
                            instructionText.setText(text);
                        }
                    }
                }
            });
        }
    }

    /**
     * Hides or shows every child of rlLayout except the header, and stops or starts the animation
     * along with it; the dialog paths use it to clear the screen behind a dialog.
     */
    private void setLayoutVisible(final boolean visible) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = getView();
                    if (view != null) {
                        RelativeLayout rlLayout = view.findViewById(R.id.rlLayout);
                        if (rlLayout != null) {
                            if (visible) {
                                startAnimation(true);
                            } else {
                                stopAnimation(true);
                            }
                            for (int i = 0; i < rlLayout.getChildCount(); i++) {
                                View child = rlLayout.getChildAt(i);
                                if (R.id.header != child.getId()) {
                                    child.setVisibility(visible ? View.VISIBLE : View.GONE);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    private void setInstructionsVisible(final boolean visible) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instructionCarousel != null) {
                        // The carousel is shown only when the caller asks for it and the
                        // configuration enables instructions.
                        instructionCarousel.setVisibility(visible && configuration != null && configuration.isShowInstructionsEnabled() ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    @Override
    protected void showProgress(final boolean visible) {
        super.showProgress(visible);
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (waitProgress != null) {
                        waitProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    /**
     * A max of 0 makes the bar indeterminate; for example onDGProgress with 3 of 10 blocks gives a
     * determinate bar at 3/10, while onVerificationStart passes 0 and 0 for a spinning bar. A
     * description id of 0 hides the text below it.
     */
    private void updateReadProgress(final boolean visible, final int progress, final int max, @StringRes final int readProgressDescriptionResId) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (readProgress != null) {
                        readProgress.setIndeterminate(max == 0);
                        readProgress.setProgress(progress);
                        readProgress.setMax(max);
                        readProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (readProgressText != null) {
                        if (readProgressDescriptionResId != 0) {
                            readProgressText.setText(readProgressDescriptionResId);
                            readProgressText.setVisibility(View.VISIBLE);
                        } else {
                            readProgressText.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    private void setErrorVisible(final boolean visible) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (errorText != null) {
                        errorText.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    /**
     * A negative attempt limit keeps the skip text INVISIBLE, which still reserves its space;
     * otherwise it becomes visible once readAttempts reaches the limit. With a limit of 2 it stays
     * hidden after the first read and shows after the second.
     */
    private void updateSkipButton() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (skipReadingText != null && nfcConfiguration != null) {
                        // Show the skip button when the maximum of attempts has been reached or show invisible with alignment
                        int skipButtonAttempts = nfcConfiguration.getSkipButtonAttempts();
                        if (skipButtonAttempts < 0 || readAttempts < skipButtonAttempts) {
                            skipReadingText.setVisibility(View.INVISIBLE);
                        } else {
                            skipReadingText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

        }
    }

    /**
     * Confirming clears the recorded errors before skipping so a skipped read carries no earlier
     * error; the keep trying button has no listener and only closes the dialog.
     */
    protected void confirmSkip() {
        showDialog(R.string.readid_skip_reading, R.string.readid_confirm_skip_message,
                R.string.readid_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ReadIDData.getErrors().clear();
                        skipReading();
                    }
                }, R.string.readid_keep_trying, null, true, null);

    }

    /**
     * missing selects the no chip warning and NO_CHIP error, otherwise the unsupported document
     * warning and NOT_SUPPORTED_DOCUMENT. The negative button skips when skipping is configured
     * (attempts of 0 or more) and otherwise cancels the flow.
     */
    private void showChipError(boolean missing) {
        // Hide interface and show dialog
        setInstructionText(0);
        setLayoutVisible(false);
        setInstructionsVisible(false);

        // Show dialog
        @StringRes int cancelButton;
        if (nfcConfiguration != null && nfcConfiguration.getSkipButtonAttempts() >= 0) {
            cancelButton = R.string.readid_skip_reading;
        } else {
            cancelButton = R.string.readid_cancel;
        }

        // Show the chip warning
        @StringRes int title;
        @StringRes int message;
        if (missing) {
            LogUtils.w("nfc_read", "No chip warning");
            ReadIDData.setError(ErrorCode.NO_CHIP);
            title = R.string.readid_no_chip_warning_title;
            message = R.string.readid_no_chip_warning_message;
        } else {
            LogUtils.w("nfc_read", "Not supported document warning");
            ReadIDData.setError(ErrorCode.NOT_SUPPORTED_DOCUMENT);
            title = R.string.readid_not_supported_chip_warning_title;
            message = R.string.readid_not_supported_chip_warning_message;
        }
        showDialog(title, message, cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (nfcConfiguration != null && nfcConfiguration.getSkipButtonAttempts() >= 0) {
                            skipReading();
                        } else {
                            finishTracking(true);
                            backTo(Cancel.class);
                        }
                    }
                }, R.string.readid_keep_trying, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Setting the flag before startReader makes startReader skip the document
                        // rule checks, so the same dialog does not appear again.
                        retryRequested = true;
                        View view = getView();
                        if (view != null) {
                            initViews(view, R.string.readid_next);
                        }
                        startReader();
                    }
                }
                , false, null);
    }

    /**
     * Without a session the skip cannot finish and a session expired error is returned instead;
     * with one, the chip is marked as read and finishSession runs with skipped set.
     */
    protected void skipReading() {
        ReadIDSession session = ReadIDData.getReadIDSession();
        if (session != null) {
            trackEvent(new NFCSkipClicked());
            skipped = true;
            ReadIDData.setChipRead(true);
            stopReader();
            finishSession(session);
        } else {
            returnSessionExpiredError();
        }
    }

    /**
     * startReader shows the requesting session state while the session factory starts; once it is
     * ready this second call starts the real read.
     */
    @Override
    public void factoryReady() {
        super.factoryReady();
        startReader();
    }

    /**
     * A configured access control type wins unless it is AUTO, in which case the stored preference
     * may replace it. An unknown preference name makes valueOf throw, which is caught and leaves
     * AUTO. PACE is then enabled for PACE_BAC, or for AUTO with a Polish ID card or a CAN key; for
     * example a stored PACE_BAC with a driving licence BAP key falls back to AUTO.
     */
    private void configureAccessControl(@NonNull MRTDConfiguration readerConfiguration) {
        // Determine which access control type to use
        AccessControlType preferredType = AccessControlType.AUTO;
        if (this.nfcConfiguration != null) {
            preferredType = this.nfcConfiguration.getAccessControlType();
        }

        Context context = getContext();
        if (context != null && preferredType == AccessControlType.AUTO) {
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                String preferredTypeString = sharedPref.getString("string_setting_preferred_access_control_type", null);
                if (preferredTypeString != null) {
                    preferredType = AccessControlType.valueOf(preferredTypeString);

                    // Don't use PACE_BAC for driving licence keys
                    if (preferredType == AccessControlType.PACE_BAC && isDrivingLicenseKey()) {
                        preferredType = AccessControlType.AUTO;
                    }
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

        boolean isPolishIdCard = false;
        DocumentInfo documentInfo = ReadIDData.getDocumentInfo();
        if (documentInfo != null) {
            // The issuing country POL together with document code I< marks a Polish ID card, which
            // turns PACE on in AUTO mode.
            isPolishIdCard = "POL".equals(documentInfo.getIssuingCountry()) && "I<".equals(documentInfo.getDocumentCode());
        }

        readerConfiguration
                .setBACByDefaultEnabled(true)
                .setPACEEnabled(preferredType == AccessControlType.PACE_BAC || (preferredType == AccessControlType.AUTO && (isPolishIdCard || ReadIDData.getNFCAccessKey() instanceof CANNFCAccessKey)));
    }

    /**
     * Check if the access key is a BAP key whose MRZ string has the driving licence marker '1' at index 5.
     */
    private boolean isDrivingLicenseKey() {
        // For example an MRZ string starting with ABCDE1 has '1' at index 5 and counts as a
        // driving licence; strings shorter than six characters, a null string and non BAP keys
        // give false.
        if (accessKeySpec instanceof BAPKey) {
            String mrzString = ((BAPKey) accessKeySpec).getMRZString();

            if (mrzString != null && mrzString.length() >= 6) {
                return mrzString.charAt(5) == '1';

            }
        }

        return false;
    }

    /**
     * Any previous read is cancelled first. With NFC off the disabled dialog is shown, and unless
     * a retry was requested special documents get the no chip dialog and German or USA documents
     * the unsupported dialog. Otherwise, on the UI thread, either the session factory is started
     * and factoryReady calls back here, or a read begins with the current session; a missing
     * session or reader configuration ends in a session expired error.
     */
    protected void startReader() {
        LogUtils.i("nfc_read", "Start reader");
        tagFound = false;

        stopReader();

        if (!isNfcEnabled(getContext())) {
            showNfcDisabledError();
            return;
        }

        // Display message when no chip is in card or when document is not supported by the SDK
        if (!retryRequested && DocumentRules.isSpecialDocument(internalDocumentType, ReadIDData.getDocumentInfo())) {
            showChipError(true);
            return;
        }
        if (!retryRequested && DocumentRules.isGermanOrUsaDocument(internalDocumentType, ReadIDData.getDocumentInfo())) {
            showChipError(false);
            return;
        }

        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateReadProgress(false, 0, 0, 0);

                    // While the factory is still being started no read begins; the wait spinner
                    // and requesting session text are shown until factoryReady.
                    if (startReadIDSessionFactory()) {
                        showProgress(true);
                        setInstructionText(R.string.readid_requesting_session);

                    } else {
                        showProgress(false);
                        final ReadIDSession session = ReadIDData.getReadIDSession();

                        if (session != null && readerConfiguration != null) {
                            if (mrzConfiguration == null) {
                                // Without an MRZ configuration, restart the analytics here.
                                restartReadIDAnalytics(session);
                            }

                            setInstructionText(R.string.readid_waiting_for_chip);
                            accessControlFailed = false;
                            // Counted before the key check, so an attempt is recorded even when no
                            // read starts because accessKeySpec is null.
                            readAttempts++;
                            FragmentActivity fragmentActivity = getActivity();
                            if (fragmentActivity != null && accessKeySpec != null) {
                                cancellable = MRTDManager.readDocument(fragmentActivity, readerConfiguration, accessKeySpec, NfcReadFragment.this, session);
                                trackEvent(new NFCStarted());
                            }

                        } else {
                            returnSessionExpiredError();
                        }
                    }

                    // Runs after every branch on this path, so the chip is marked unread whenever
                    // a read is (re)started.
                    ReadIDData.setChipRead(false);
                }
            });
        }
    }

    /**
     * Calling this with no active read does nothing, which lets startReader, onStop and
     * skipReading call it unconditionally.
     */
    private void stopReader() {
        LogUtils.i("nfc_read", "Stop reader");
        if (cancellable != null) {
            cancellable.cancel();
            cancellable = null;
        }
    }

    //
    // MRTDProgressCallback
    //

    @Override
    public void onTagFound(@Nullable ReadIDSession session, @NonNull Tag tag) {
        // tagFound is set before showPage so the reading page shows the hold still state rather
        // than the waiting text.
        LogUtils.i("nfc_read", "onTagFound: " + tag.toString());
        trackEvent(new NFCTagFound());
        trackEvent(new NFCReadProcessStarted());
        trackFragmentAutoSucceededEvent(); // track the animation as finished automatically
        tagFound = true;
        showPage(1, true);
    }

    @Override
    public void onDocumentStart(@Nullable ReadIDSession session, @NonNull DocumentType documentType) {
        LogUtils.i("nfc_read", "onDocumentStart: " + documentType);
    }

    @Override
    public void onAccessControlStart(@Nullable ReadIDSession session, @NonNull KeySpec accessCredentials) {
        LogUtils.i("nfc_read", "onAccessControlStart");
    }

    @Override
    public void onAccessControlFinished(@Nullable ReadIDSession session, @NonNull KeySpec accessCredentials, @NonNull AccessControlStatus acStatus, @NonNull ReaderStatus readerStatus) {
        LogUtils.i("nfc_read", "onAccessControlFinished: " + acStatus);
        // Insufficient credentials from BAC, PACE or EAC terminal authentication all count as an
        // access control failure, which onDocumentFinished turns into an error dialog instead of a
        // retry.
        if (acStatus.getBACReason() == AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS ||
                acStatus.getPACEReason() == AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS ||
                acStatus.getEACTAReason() == AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS) {
            accessControlFailed = true;
        }
    }

    @Override
    public void onLDSStart(@Nullable ReadIDSession session, @Nullable Map<Integer, Integer> ldsEntries, int numberOfEntries, @Nullable byte[] sod, @Nullable Object parsedSOD, @Nullable byte[] com, @Nullable Object parsedCOM, @Nullable AccessControlStatus acStatus, @Nullable VerificationStatus verificationStatus) {
        LogUtils.i("nfc_read", "onLDSStart");
        // The bar's maximum is the number of LDS entries; with 0 entries the bar stays
        // indeterminate.
        updateReadProgress(true, 0, numberOfEntries, R.string.readid_reading_personal_data);
    }

    @Override
    public void onDGStart(@Nullable ReadIDSession session, @IntRange(from = 1, to = 16) int dgNumber) {
        LogUtils.i("nfc_read", "onDGStart " + dgNumber);
    }

    @Override
    public void onDGProgress(@Nullable ReadIDSession session, @IntRange(from = 1, to = 16) int dgNumber, int bytesReadTotal, int bytesToRead, int progressBlock, int totalBlocks) {
        LogUtils.i("nfc_read", "onDGProgress " + dgNumber);
        LogUtils.i("nfc_read", "Total bytes: " + progressBlock + "/" + totalBlocks);

        // Show the read progress screen (this will stop the animation)
        if (viewSwitcher != null && viewSwitcher.getDisplayedChild() == 0) {
            showPage(1, true);
        }

        // Case 1 shows the personal data text and cases 2 and 6 the photo text, each with block
        // progress; other data groups leave the bar as it was.
        switch (dgNumber) {
            case 1:
                updateReadProgress(true, progressBlock, totalBlocks, R.string.readid_reading_personal_data);
                break;
            case 6:
            case 2:
                updateReadProgress(true, progressBlock, totalBlocks, R.string.readid_reading_photo);
                break;
        }
    }

    @Override
    public void onDGFinished(@Nullable ReadIDSession session, @IntRange(from = 1, to = 16) int dgNumber, @Nullable byte[] dgFileBytes, @NonNull ReaderStatus readerStatus) {
        LogUtils.i("nfc_read", "onDGFinished " + dgNumber + ": " + readerStatus);
    }

    @Override
    public void onLDSFinished(@Nullable ReadIDSession session, @Nullable byte[] comFileBytes, @Nullable Map<Integer, byte[]> ldsEntries, @NonNull ReaderStatus readerStatus) {
        LogUtils.i("nfc_read", "onLDSFinished: " + readerStatus);
        // Progress 1 of 1 fills the bar once all entries have been read.
        updateReadProgress(true, 1, 1, R.string.readid_reading_personal_data);
    }

    @Override
    public void onVerificationStart(@Nullable ReadIDSession session) {
        LogUtils.i("nfc_read", "onVerificationStart");

        // Don't track local NFC verification events when commit based session
        if (!(session instanceof Committable)) {
            trackEvent(new NFCVerificationProcessStarted("local"));
        }
        updateReadProgress(true, 0, 0, R.string.readid_checking_validity);
    }

    @Override
    public void onVerificationFinished(@Nullable ReadIDSession session, @NonNull ReaderStatus readerStatus) {
        LogUtils.i("nfc_read", "onVerificationFinished: " + readerStatus);

        // Don't track local NFC verification events when commit based session
        if (!(session instanceof Committable)) {
            // Only READING counts as a local verification success; every other status is tracked
            // as failed.
            if (readerStatus == ReaderStatus.READING) {
                trackEvent(new NFCVerificationProcessFinished("succeeded", "local"));
            } else {
                trackEvent(new NFCVerificationProcessFinished("failed", "local"));
            }
        }
    }

    @Override
    public void onDocumentFinished(@Nullable ReadIDSession session, @Nullable byte[] cardSecurityFileBytes, @Nullable Map<Integer, byte[]> daFiles, @NonNull ReaderStatus readerStatus) {

        LogUtils.i("nfc_read", "onDocumentFinished: " + readerStatus);

        // Errors are cleared and the chip marked read before the outcome is known, so each branch
        // starts from an empty error list.
        ReadIDData.getErrors().clear();
        ReadIDData.setChipRead(true);
        stopReader();

        // Success needs a session, status READING or FAILED_CAN_CONTINUE, and no access control
        // failure; for example FAILED_CAN_CONTINUE without a credential problem still finishes the
        // session. A credential failure shows the access control dialog without restarting, and
        // any other outcome is treated as a lost tag that shows an error and restarts the reader.
        if (session != null && (readerStatus == ReaderStatus.READING || readerStatus == ReaderStatus.FAILED_CAN_CONTINUE) && !accessControlFailed) {
            // Successful read, finish the session and continue

            trackEvent(new NFCReadProcessFinished("succeeded"));

            // finish the session
            finishSession(session);

            // Store that the user can scan without instructions now
            InstructionsUtils.storeUserUnderstoodInstructions(getContext(), InstructionAnimationTopic.getInstance(), internalDocumentType);

        } else if (accessControlFailed) {
            if (!finishTracked) {
                trackEvent(new NFCReadProcessFinished("failed", "access_control_error"));
                trackEvent(new NFCFinished("failed"));
            }
            showAccessControlError();
            updateSkipButton();

        } else {
            if (!finishTracked) {
                trackEvent(new NFCReadProcessFinished("failed", "tag_lost"));
                trackEvent(new NFCFinished("failed"));
            }
            showNfcError();
            updateSkipButton();
            startReader();
        }
    }

    /**
     * A Committable session is committed unless the user skipped and the preference disables
     * committing for skipped users; the completion and error handlers come from
     * connectionListenerWrapper. Otherwise the session is stored uncommitted, verified and its
     * images loaded. For a skip without commit, checkVerification returns at once and both
     * loadImage calls mark their image loaded, so the second one navigates to Cancel.
     */
    private void finishSession(@NonNull ReadIDSession session) {
        boolean commitForSkippedUser = true;

        Context context = getContext();
        if (context != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            commitForSkippedUser = sharedPrefs.getBoolean("boolean_setting_commit_session_for_user_skipped_enabled", true);
        }

        if (session instanceof Committable && (!skipped || commitForSkippedUser)) {
            if (connectionListenerWrapper != null) {
                if (skipped) {
                    // A skip has no reading progress on screen, so the wait spinner is shown while
                    // the commit runs.
                    showProgress(true);
                }
                if (!finishTracked) {
                    trackEvent(new NFCVerificationProcessStarted("remote"));
                }
                ((Committable) session).commit(connectionListenerWrapper.getCompletionHandler(), connectionListenerWrapper.getErrorHandler());
            } else {
                LogUtils.e("nfc_read", "onDocumentFinished: connectionListenerWrapper == null");
                returnSessionExpiredError();
            }

        } else {
            if (!finishTracked) {
                trackEvent(new NFCFinished("succeeded"));
            }
            ReadIDData.setReadIDSession(session);//set session in case needed later, without committing
            checkVerification(session);

            loadImage(session, ImageType.FACE);
            loadImage(session, ImageType.SIGNATURE);
        }
    }

    /**
     * Tracks the remote verification as succeeded, then runs the same verification check and image
     * loading as the uncommitted path in finishSession.
     */
    @Override
    public void requestSucceeded(@Nullable ReadIDSession session) {
        if (!finishTracked) {
            trackEvent(new NFCVerificationProcessFinished("succeeded", "remote"));
            trackEvent(new NFCFinished("succeeded"));
        }
        super.requestSucceeded(session);
        checkVerification(session);

        loadImage(session, ImageType.FACE);
        loadImage(session, ImageType.SIGNATURE);
    }

    @Override
    public void onError(@Nullable Throwable throwable) {
        if (!finishTracked) {
            trackEvent(new NFCVerificationProcessFinished("failed", "remote"));
            trackEvent(new NFCFinished("failed"));
        }
        super.onError(throwable);
        showProgress(false);
    }

    /**
     * Adds passive authentication, clone detection and expiry errors to ReadIDData; nothing is
     * added without a context or session, or after a skip.
     */
    private void checkVerification(@Nullable ReadIDSession session) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (session == null) {
            return;
        }
        if (skipped) {
            return;
        }

        if (session.getNFCSession() != null) {
            boolean verificationFailed;
            VerificationStatus verificationStatus = session.getNFCSession().getVerificationStatus();

            if (verificationStatus != null) {

                // Passive authentication
                verificationFailed = (verificationStatus.getCS() != null && !verificationStatus.isCSSucceeded() && verificationStatus.getCS() != VerificationStatus.Verdict.UNKNOWN) ||
                        (verificationStatus.getDS() != null && !verificationStatus.isDSSucceeded() && verificationStatus.getDS() != VerificationStatus.Verdict.UNKNOWN) ||
                        (verificationStatus.getHT() != null && !verificationStatus.isHTSucceeded() && verificationStatus.getHT() != VerificationStatus.Verdict.UNKNOWN);
                if (verificationFailed) {
                    ReadIDData.addError(ErrorCode.PASSIVE_AUTHENTICATION_ERROR);
                }

                // Clone detection
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean aaEnabled = sharedPrefs.getBoolean("boolean_setting_aa_enabled", true);
                boolean eacCaEnabled = sharedPrefs.getBoolean("boolean_setting_eac_ca_enabled", true);
                // A chip authentication counts as failed when it is PRESENT_FAILED, or
                // PRESENT_NOT_CHECKED while its preference is enabled. The clone error is added
                // only when one fails and the other did not succeed: AA PRESENT_FAILED with EAC-CA
                // PRESENT_SUCCEEDED adds nothing, while AA PRESENT_FAILED with EAC-CA
                // PRESENT_NOT_CHECKED adds the error.
                boolean aaFailed = verificationStatus.getAA() == VerificationStatus.Verdict.PRESENT_FAILED || (aaEnabled && verificationStatus.getAA() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED);
                boolean eacCaFailed = verificationStatus.getEACCA() == VerificationStatus.Verdict.PRESENT_FAILED || (eacCaEnabled && verificationStatus.getEACCA() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED);

                // one chip authentication failed and the other one did not succeed
                if ((aaFailed && verificationStatus.getEACCA() != VerificationStatus.Verdict.PRESENT_SUCCEEDED) ||
                        (eacCaFailed && verificationStatus.getAA() != VerificationStatus.Verdict.PRESENT_SUCCEEDED)) {
                    ReadIDData.addError(ErrorCode.CLONE_DETECTION_ERROR);
                }
            }

        }

        if (session.getDocumentContent() != null) {
            // Expired document
            String expiryDateString = session.getDocumentContent().getInterpretedDateOfExpiry();
            // An expiry string that cannot be parsed gives null and adds no error; otherwise the
            // document is expired when its date lies before the current instant.
            Date expiryDate = FormatUtils.formatStringToDate(expiryDateString);
            if (expiryDate != null) {
                boolean expired = expiryDate.before(new Date());
                if (expired) {
                    ReadIDData.addError(ErrorCode.DOCUMENT_EXPIRED);
                }
            }
        }
    }

    //
    // Helper methods
    //

    private enum ImageType {
        FACE,
        SIGNATURE
    }

    /**
     * Returns an explicit file id list only when image reading is disabled, with one list for each
     * of the two document types and an empty list for any other; with images enabled or without an
     * NFC configuration it returns null, which is passed straight to setAllowedFIDs.
     */
    @Nullable
    private List<Short> allowedFileIds(@NonNull DocumentType documentType) {
        // When images are not read, leave out the image data groups
        if (nfcConfiguration != null && !nfcConfiguration.isReadImagesEnabled()) {
            ArrayList<Short> allowedFIDs = new ArrayList<>();

            if (documentType == DocumentType.ICAO_MRTD) {
                allowedFIDs.add((short) 0x0101);
                allowedFIDs.add((short) 0x0103);
                allowedFIDs.add((short) 0x0104);
                allowedFIDs.add((short) 0x0105);
                allowedFIDs.add((short) 0x0106);
                allowedFIDs.add((short) 0x0108);
                allowedFIDs.add((short) 0x0109);
                allowedFIDs.add((short) 0x010A);
                allowedFIDs.add((short) 0x010B);
                allowedFIDs.add((short) 0x010C);
                allowedFIDs.add((short) 0x010D);
                allowedFIDs.add((short) 0x010E);
                allowedFIDs.add((short) 0x010F);
                allowedFIDs.add((short) 0x0110);
            } else if (documentType == DocumentType.EU_EDL) {
                allowedFIDs.add((short) 0x0001);
                allowedFIDs.add((short) 0x0002);
                allowedFIDs.add((short) 0x0003);
                allowedFIDs.add((short) 0x0004);
                allowedFIDs.add((short) 0x0007);
                allowedFIDs.add((short) 0x0008);
                allowedFIDs.add((short) 0x0009);
                allowedFIDs.add((short) 0x000A);
                allowedFIDs.add((short) 0x000B);
                allowedFIDs.add((short) 0x000C);
                allowedFIDs.add((short) 0x000D);
                allowedFIDs.add((short) 0x000E);
            }

            return allowedFIDs;
        }

        return null;
    }

    /**
     * Helper method for loading images depending on face or signature flag
     *
     * @param session   ReadIDSession containing DocumentContent from chip
     * @param imageType ImageType
     */
    protected void loadImage(@Nullable final ReadIDSession session, @NonNull final ImageType imageType) {
        // Each call resolves one image. It uses the cached bitmap when skipped, already loaded or
        // image reading is off, fetches the first image of the requested kind asynchronously, or
        // marks the image as absent. Whichever call or callback completes the second flag stores
        // the result with both bitmaps and navigates.
        LogUtils.i("nfc_read", "Load image: " + imageType);

        if (nfcConfiguration == null) {
            LogUtils.e("nfc_read", "downloadImage: nfcConfiguration == null");
            returnSessionExpiredError();
            return;
        }

        Bitmap bitmap = null;
        if (imageType == ImageType.FACE) {
            // With images disabled or after a skip the cached bitmap, possibly null, is accepted
            // as the final value without a request.
            if (skipped || faceBitmap != null || !nfcConfiguration.isReadImagesEnabled()) {
                bitmap = faceBitmap;
                faceLoaded = true;
            }
        } else {
            if (skipped || signatureBitmap != null || !nfcConfiguration.isReadImagesEnabled()) {
                bitmap = signatureBitmap;
                signatureLoaded = true;
            }
        }

        if (!skipped && bitmap == null && nfcConfiguration.isReadImagesEnabled()) {
            if (session != null) {
                DocumentContent content = session.getDocumentContent();
                if (content != null) {
                    List<Image> images;
                    if (imageType == ImageType.FACE) {
                        images = content.getFaceImages();
                    } else {
                        images = content.getSignatureImages();
                    }

                    if (images != null && !images.isEmpty()) {
                        // Only the first face or signature image is fetched; any further images
                        // are ignored.
                        Image image = images.get(0);
                        if (image != null) {
                            Completable<Bitmap> imageRequest = image.getImage(Bitmap.class);
                            if (imageRequest != null) {
                                imageRequest.andThen(new SuccessHandler<Bitmap>() {
                                    @Override
                                    public void onSuccess(Bitmap bitmap) {
                                        storeBitmap(bitmap);
                                    }

                                    // Runs in the request's success callback, so the check of both
                                    // flags sees whichever image finished last.
                                    public void storeBitmap(Bitmap bitmap) {
                                        if (imageType == ImageType.FACE) {
                                            faceBitmap = bitmap;
                                            faceLoaded = true;
                                        } else {
                                            signatureBitmap = bitmap;
                                            signatureLoaded = true;
                                        }

                                        if (faceLoaded && signatureLoaded) {
                                            NFCResultStore.storeResult(session, faceBitmap, signatureBitmap);
                                            trackFragmentSucceededEvent();
                                            nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
                                        }
                                    }
                                }, new ErrorHandler() {
                                    @Override
                                    public void onError(Throwable e) {
                                        LogUtils.w("nfc_read", "Requesting " + imageType + " image failed.", e);
                                        // The flag keeps a second failing request from opening
                                        // another dialog while the first is shown.
                                        if (!imageErrorShown) {
                                            imageErrorShown = true;
                                            DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    imageErrorShown = false;
                                                    // The retry reloads both images, but an image whose
                                                    // bitmap is already cached is accepted straight away
                                                    // without a new request.
                                                    loadImage(session, ImageType.FACE);
                                                    loadImage(session, ImageType.SIGNATURE);
                                                }
                                            };
                                            handleError(e, retryListener, true);
                                        }
                                    }
                                });
                                return;
                            }
                        }
                    }

                    // An empty image list or a null first entry still counts as loaded, so a
                    // document without a signature image does not block navigation.
                    if (imageType == ImageType.FACE) {
                        faceLoaded = true;
                    } else {
                        signatureLoaded = true;
                    }
                    LogUtils.d("nfc_read", imageType + " image does not exist.");
                    if (faceLoaded && signatureLoaded) {
                        NFCResultStore.storeResult(session, faceBitmap, signatureBitmap);
                        trackFragmentSucceededEvent();
                        nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
                    }
                    return;
                }
            }

            // Without a session or document content no result is stored, but the flow still
            // navigates once both flags are set.
            if (imageType == ImageType.FACE) {
                faceLoaded = true;
            } else {
                signatureLoaded = true;
            }
            LogUtils.d("nfc_read", "No image data. Echo is disabled or the data is filtered on the server.");
            if (faceLoaded && signatureLoaded) {
                trackFragmentSucceededEvent();
                nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
            }
            return;
        }

        // Reached when the image came from the cache or reading was skipped or disabled; the
        // result is stored with whatever bitmaps are held.
        if (faceLoaded && signatureLoaded) {
            NFCResultStore.storeResult(session, faceBitmap, signatureBitmap);
            trackFragmentSucceededEvent();
            nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
        }
    }

    //
    // NFC status methods
    //

    private void registerNfcReceiver() {
        // Any existing receiver is unregistered first so at most one is registered. When the
        // adapter comes back on it hides the dialog, rebuilds the views and restarts the reader;
        // when it goes off it shows the disabled dialog.
        LogUtils.i("nfc_read", "Register NFC state receiver");
        unregisterNfcReceiver();

        nfcStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isNfcEnabled(context)) {
                    hideDialog();
                    View view = getView();
                    if (view != null) {
                        initViews(view, R.string.readid_next);
                    }
                    startReader();
                } else {
                    showNfcDisabledError();
                }
            }
        };
        Activity activity = getActivity();
        if (activity != null) {
            activity.registerReceiver(nfcStateReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        }
    }

    /**
     * Only a registered receiver is removed and the field cleared, so repeated calls from
     * registerNfcReceiver and onStop do nothing extra.
     */
    private void unregisterNfcReceiver() {
        LogUtils.i("nfc_read", "Unregister NFC state receiver");
        Activity activity = getActivity();
        if (activity != null && nfcStateReceiver != null) {
            activity.unregisterReceiver(nfcStateReceiver);
            nfcStateReceiver = null;
        }
    }

    /**
     * Every call tracks an NFCEnabled or NFCDisabled event, so each startReader and each adapter
     * broadcast records the current state. No context, no NFC manager or no adapter all count as
     * disabled.
     */
    protected boolean isNfcEnabled(@Nullable Context context) {
        if (context == null) {
            return false;
        }

        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        if (manager != null) {
            NfcAdapter nfcAdapter = manager.getDefaultAdapter();
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                trackEvent(new NFCEnabled());
            } else {
                trackEvent(new NFCDisabled());
            }
            return nfcAdapter != null && nfcAdapter.isEnabled();
        }

        return false;
    }

    /**
     * Falls back to the wireless settings screen when no activity handles the NFC settings action.
     */
    protected void openNfcSettings(@Nullable Context context) {
        LogUtils.i("nfc_read", "Open NFC settings");
        if (context == null) {
            return;
        }
        try {
            context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    protected void showNfcDisabledError() {
        LogUtils.i("nfc_read", "Show NFC not enabled error");
        // Returns when a dialog is already shown, so repeated adapter broadcasts or restarts do
        // not stack dialogs.
        if (getContext() == null || isDialogShown()) {
            return;
        }

        // Hide interface and show dialog
        setInstructionText(0);
        setLayoutVisible(false);
        setInstructionsVisible(false);

        // Show dialog
        showCancelDialog(R.string.readid_nfc_not_enabled_title, R.string.readid_nfc_not_enabled_message,
                R.string.readid_cancel, R.string.readid_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openNfcSettings(getActivity());
                    }
                });
    }

    //
    // Error methods
    //

    private void showAccessControlError() {
        // In an NFC only flow (no MRZ configuration) all data is cleared and the flow is cancelled
        // at once. Otherwise a dialog offers manual input correction when enabled, or a rescan of
        // the MRZ after clearing data, and its cancel button clears data and cancels.
        LogUtils.w("nfc_read", "Show access control error");

        if (mrzConfiguration == null) {
            // If only NFC is enabled, stop the session and show cancel
            ReadIDData.setTaskId(null);
            ReadIDData.clearAllData(true);
            ReadIDData.setError(ErrorCode.NFC_ACCESS_CONTROL_ERROR);
            backTo(Cancel.class);
            return;
        }

        ReadIDData.setError(ErrorCode.NFC_ACCESS_CONTROL_ERROR);

        @StringRes
        int message;
        @StringRes
        int positiveButtonText;
        if (mrzConfiguration.isManualInputEnabled()) {
            message = R.string.readid_access_control_error_message;
            positiveButtonText = R.string.readid_check_input;
        } else {
            message = R.string.readid_access_control_error_without_manual_input_message;
            positiveButtonText = R.string.readid_scan_mrz;
        }


        showDialog(R.string.readid_access_control_error_title, message,
                positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finishTracking(false) here leaves the reading page's cancel events
                        // untracked because the flow continues with a corrected key instead of
                        // ending.
                        finishTracking(false);

                        ReadIDData.setChipRead(false);

                        if (mrzConfiguration != null && mrzConfiguration.isManualInputEnabled()) {
                            nextTo(NFCManualInputFragment.class, getNextFragmentArguments(), true);
                        } else {
                            ReadIDData.clearAllData(false);
                            backTo("com.pelmelin.mrz.fragments.MRZFragment");
                        }
                    }
                }, R.string.readid_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // track canceled event (because dialog is shown)
                        finishTracking(true);

                        ReadIDData.clearAllData(false);
                        backTo(Cancel.class);

                    }
                });
    }

    private void showNfcError() {
        LogUtils.w("nfc_read", "Show NFC error");

        // The error is recorded and shown inline instead of in a dialog because onDocumentFinished
        // restarts the reader right after this.
        ReadIDData.setError(ErrorCode.NFC_ERROR);

        setErrorVisible(true);
        updateReadProgress(false, 0, 0, 0);

        // Wait for 5 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // startReader has already reset tagFound, so after 5000 ms the error is replaced
                // by the instructions only if the reading page is still shown and no new tag
                // arrived meanwhile.
                if (displayedChild == 1 && !tagFound) {
                    setErrorVisible(false);
                    setInstructionsVisible(true);
                    trackScreenPresentedEvent();
                }
            }
        }, 5000);
    }

    //
    // Navigation methods
    //

    private boolean acquireNavigationLock() {
        if (navigationPending) {
            // Prevent another navigation action (can happen if next button is pressed twice in a short time)
            return true;
        }

        navigationPending = true;

        // Remove lock
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigationPending = false;
            }
        }, 500);

        return false;
    }

    @Override
    @NonNull
    protected String getScreenName() {
        // Page 0 is nfc_animation, page 1 before a tag is nfc_help or nfc_start depending on the
        // instruction setting, and page 1 after a tag is nfc_read.
        if (displayedChild == 0) {
            return "nfc_animation";
        } else if (!tagFound) {
            boolean instructionsEnabled = configuration != null && configuration.isShowInstructionsEnabled();
            return instructionsEnabled ? "nfc_help" : "nfc_start";
        } else {
            return "nfc_read";
        }
    }

    @Override
    @Nullable
    public Class<? extends Fragment> getNextFragmentClass() {
        // Without a configuration or while the navigation lock is held nothing is returned.
        // Otherwise a skip leads to Cancel, page 1 with result mode NONE to Finish, page 0
        // switches to the reading page and returns null, and the remaining case goes to the result
        // fragment.
        if (nfcConfiguration != null && !acquireNavigationLock()) {
            if (skipped) {
                return Cancel.class;
            } else if (displayedChild == 1 && nfcConfiguration.getNFCResultMode() == NFCResultMode.NONE) {
                return Finish.class;
            } else if (displayedChild == 0) {
                showPage(1, true);
                return null;
            } else {
                return NFCResultFragment2.class;
            }
        } else {
            return null;
        }
    }

    @Override
    @Nullable
    public Class<? extends Fragment> getBackFragmentClass() {
        if (nfcConfiguration == null) {
            return null;
        }

        // From the reading page with instructions enabled, back returns to the animation page
        // after tracking the cancel, and null keeps this fragment.
        if (displayedChild != 0 && InstructionsUtils.shouldShowInstructions(getContext(), configuration, InstructionAnimationTopic.getInstance(), internalDocumentType)) {
            trackFragmentCanceledEvent();
            showPage(0, true);
        } else if (mrzConfiguration != null) {
            // With an MRZ step the MRZ result screen is reopened when it has a result mode;
            // otherwise data is cleared and the MRZ scanner reopened, and null is returned after
            // the backTo call.
            if (mrzConfiguration.getMRZResultMode() != MRZResultMode.NONE) {
                backTo("com.pelmelin.mrz.fragments.MRZResultFragment");
            } else {
                ReadIDData.clearAllData(false);
                backTo("com.pelmelin.mrz.fragments.MRZFragment");
            }
        } else {
            // In an NFC only flow, back clears all data and cancels.
            ReadIDData.clearAllData(false);
            return Cancel.class;
        }
        return null;
    }
}
