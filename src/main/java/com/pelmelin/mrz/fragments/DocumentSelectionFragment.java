/*
 * Shows a screen of document-type buttons, starts OCR engine initialization on a background thread
 * when the fragment is first created, and routes onward once a type is picked. initViews gives all
 * five buttons the shared primary-button look, clears any earlier selection, then hides the
 * buttons whose DocumentType is not in the MRZ configuration's shown list. A click maps the view
 * id to an InternalDocumentType and stores it in ReadIDData. It then navigates to the class that
 * getNextFragmentClass returns: the instructions animation or MRZFragment. Lifecycle hooks send
 * start, pause, cancel and success analytics events.
 */
package com.pelmelin.mrz.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.events.DocumentSelectionClicked;
import com.pelmelin.core.events.DocumentSelectionFinished;
import com.pelmelin.core.events.DocumentSelectionStarted;
import com.pelmelin.core.events.MRZProcessFinished;
import com.pelmelin.core.fragments.BaseFragment;
import com.pelmelin.core.fragments.Cancel;
import com.pelmelin.core.utils.InstructionsUtils;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.mrz.R;
import com.pelmelin.mrz.components.MRZAnimationTopic;

import java.util.List;

import nl.galtatia.ocr.engine.OCREngine;

public class DocumentSelectionFragment extends BaseFragment {
    /**
     * These button fields are set in initViews and nulled in onDestroyView; updateButtonVisibility
     * skips any that are null.
     */
    private Button passportButton;
    private Button idCardButton;
    private Button driversLicenseButton;
    private Button vehicleRegistrationButton;
    private Button visaButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null savedInstanceState means a fresh creation rather than a restore, so the engine is
        // not initialized again when the fragment is recreated.
        if (savedInstanceState == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OCREngine.init(getContext());
                }
            }).start();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.readid_fragment_document_selection, container, false);
        // 0 hides the primary button.
        initViews(view, 0);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Session data is cleared each time this screen starts, so coming back here from a later
        // screen begins without earlier results.
        ReadIDData.clearAllData(false);
    }

    @Override
    protected void trackFragmentStartedEvent() {
        trackEvent(new DocumentSelectionStarted());
        super.trackFragmentStartedEvent();
    }

    @Override
    protected void trackFragmentPausedEvent() {
        trackEvent(new DocumentSelectionFinished("paused"));
        super.trackFragmentPausedEvent();
    }

    @Override
    public void trackFragmentCanceledEvent() {
        trackEvent(new DocumentSelectionFinished("canceled"));
        // Cancelling on this screen also reports MRZProcessFinished, next to the screen's own
        // canceled event.
        trackEvent(new MRZProcessFinished());
        super.trackFragmentCanceledEvent();
    }

    @Override
    protected void trackFragmentSucceededEvent() {
        trackEvent(new DocumentSelectionFinished("succeeded"));
        super.trackFragmentSucceededEvent();
    }

    @Override
    protected void initViews(@NonNull View view, int buttonText) {
        Context context = getContext();
        // Without a context or resources configuration, the method returns before the base setup
        // runs; the button fields stay null and no visibility is applied.
        if (context == null || resourcesConfiguration == null) {
            return;
        }
        super.initViews(view, buttonText);

        View.OnClickListener documentButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDocumentButtonClicked(view);
            }
        };


        passportButton = view.findViewById(R.id.btnPassport);
        passportButton.setOnClickListener(documentButtonClickListener);
        passportButton.setBackground(resourcesConfiguration.getPrimaryButtonBackground(context));
        passportButton.setTextColor(resourcesConfiguration.getPrimaryButtonTextState(context));

        idCardButton = view.findViewById(R.id.btnIdCard);
        idCardButton.setOnClickListener(documentButtonClickListener);
        idCardButton.setBackground(resourcesConfiguration.getPrimaryButtonBackground(context));
        idCardButton.setTextColor(resourcesConfiguration.getPrimaryButtonTextState(context));

        driversLicenseButton = view.findViewById(R.id.btnDriversLicense);
        driversLicenseButton.setOnClickListener(documentButtonClickListener);
        driversLicenseButton.setBackground(resourcesConfiguration.getPrimaryButtonBackground(context));
        driversLicenseButton.setTextColor(resourcesConfiguration.getPrimaryButtonTextState(context));

        vehicleRegistrationButton = view.findViewById(R.id.btnVehicleRegistration);
        vehicleRegistrationButton.setOnClickListener(documentButtonClickListener);
        vehicleRegistrationButton.setBackground(resourcesConfiguration.getPrimaryButtonBackground(context));
        vehicleRegistrationButton.setTextColor(resourcesConfiguration.getPrimaryButtonTextState(context));

        visaButton = view.findViewById(R.id.btnVisa);

        visaButton.setOnClickListener(documentButtonClickListener);
        visaButton.setBackground(resourcesConfiguration.getPrimaryButtonBackground(context));
        visaButton.setTextColor(resourcesConfiguration.getPrimaryButtonTextState(context));
        // Clearing the selection both locally and in ReadIDData keeps getNextFragmentClass
        // returning null until a button is clicked.
        internalDocumentType = null;
        ReadIDData.setInternalDocumentType(null);

        // This must run after the fields are assigned, because it null-checks each button.
        updateButtonVisibility();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        passportButton = null;
        idCardButton = null;
        driversLicenseButton = null;
        vehicleRegistrationButton = null;
        visaButton = null;
    }

    protected void onDocumentButtonClicked(@NonNull View view) {
        // Any id not matched below falls through to PASSPORT, including btnPassport itself.
        if (view.getId() == R.id.btnIdCard) {
            internalDocumentType = InternalDocumentType.ID_CARD;
            trackEvent(new DocumentSelectionClicked("id_card"));
        } else if (view.getId() == R.id.btnDriversLicense) {
            internalDocumentType = InternalDocumentType.DRIVERS_LICENSE;
            trackEvent(new DocumentSelectionClicked("drivers_license"));
        } else if (view.getId() == R.id.btnVehicleRegistration) {
            internalDocumentType = InternalDocumentType.VEHICLE_REGISTRATION;
            trackEvent(new DocumentSelectionClicked("vehicle_registration"));
        } else if (view.getId() == R.id.btnVisa) {
            internalDocumentType = InternalDocumentType.VISA;
            trackEvent(new DocumentSelectionClicked("visa"));
        } else {
            internalDocumentType = InternalDocumentType.PASSPORT;
            trackEvent(new DocumentSelectionClicked("passport"));
        }
        // The type is stored before navigating because getNextFragmentClass reads
        // internalDocumentType; the success event is tracked only after nextTo.
        ReadIDData.setInternalDocumentType(internalDocumentType);
        LogUtils.i("document_selection", internalDocumentType + " selected");

        nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
        trackFragmentSucceededEvent();
    }

    private void updateButtonVisibility() {
        // With no MRZ configuration, every button keeps the visibility it has in the layout.
        if (mrzConfiguration == null) {
            return;
        }
        // A button is VISIBLE only if its type is in this list, otherwise GONE; for example, a
        // list of PASSPORT and VISA leaves two buttons and removes the other three from the
        // layout.
        List<DocumentType> shownDocumentTypeButtons = mrzConfiguration.getShownDocumentTypeButtons();
        if (passportButton != null) {
            passportButton.setVisibility(shownDocumentTypeButtons.contains(DocumentType.PASSPORT) ? View.VISIBLE : View.GONE);
        }
        if (idCardButton != null) {
            idCardButton.setVisibility(shownDocumentTypeButtons.contains(DocumentType.ID_CARD) ? View.VISIBLE : View.GONE);
        }
        if (driversLicenseButton != null) {
            driversLicenseButton.setVisibility(shownDocumentTypeButtons.contains(DocumentType.DRIVERS_LICENSE) ? View.VISIBLE : View.GONE);
        }
        if (vehicleRegistrationButton != null) {
            vehicleRegistrationButton.setVisibility(shownDocumentTypeButtons.contains(DocumentType.VEHICLE_REGISTRATION) ? View.VISIBLE : View.GONE);
        }
        if (visaButton != null) {
            visaButton.setVisibility(shownDocumentTypeButtons.contains(DocumentType.VISA) ? View.VISIBLE : View.GONE);
        }
    }

    @Nullable
    @Override
    public Bundle getNextFragmentArguments() {
        // Either possible next screen receives the MRZ animation topic in addition to the base
        // arguments.
        Bundle arguments = getFragmentArguments();
        arguments.putSerializable("argument_animation_topic", MRZAnimationTopic.getInstance());
        return arguments;
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        // Null means there is no navigation target, which is the case before any button is
        // clicked.
        if (configuration == null || internalDocumentType == null) {
            return null;
        }
        // The instructions decision uses the context, the configuration, the topic and the chosen
        // document type; true leads to the animation and false leads straight to MRZFragment.
        if (InstructionsUtils.shouldShowInstructions(getContext(), configuration, MRZAnimationTopic.getInstance(), internalDocumentType)) {
            return MRZAnimationFragment.class;
        } else {
            return MRZFragment.class;
        }
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        // Going back also clears session data before routing to Cancel.
        ReadIDData.clearAllData(false);
        return Cancel.class;
    }

    @NonNull
    @Override
    protected String getScreenName() {
        return "document_selection";
    }
}
