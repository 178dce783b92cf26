/*
 * Manual-input screen of the NFC flow, built on BaseManualInputFragment. Its primary button,
 * relabelled OK, stores the entered MRZ data, records success and returns to NfcReadFragment. Each
 * tracking hook sends its own NFC manual-input event first and then calls the base hook.
 */
package com.pelmelin.nfc.fragments;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.events.NFCManualInputFinished;
import com.pelmelin.core.events.NFCManualInputStarted;
import com.pelmelin.core.fragments.BaseManualInputFragment;
import com.pelmelin.nfc.R;

public class NFCManualInputFragment extends BaseManualInputFragment {

    @Override
    protected void initViews(@NonNull View root, int buttonText) {
        super.initViews(root, buttonText);

        Button primaryButton = root.findViewById(R.id.btnPrimary);
        primaryButton.setText(R.string.readid_ok);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The data is stored before the success event and the navigation back, so it is
                // saved before this screen is left.
                storeMRZData();

                trackFragmentSucceededEvent();

                backTo(getBackFragmentClass());
            }
        });
    }

    @Override
    protected void trackFragmentStartedEvent() {
        trackEvent(new NFCManualInputStarted());

        super.trackFragmentStartedEvent();
    }

    @Override
    protected void trackFragmentPausedEvent() {
        // The finish event carries a reason string; this class sends paused, canceled and
        // succeeded.
        trackEvent(new NFCManualInputFinished("paused"));

        super.trackFragmentPausedEvent();
    }

    @Override
    public void trackFragmentCanceledEvent() {
        trackEvent(new NFCManualInputFinished("canceled"));

        super.trackFragmentCanceledEvent();
    }

    @Override
    protected void trackFragmentButtonSucceededEvent() {
        trackEvent(new NFCManualInputFinished("succeeded"));

        super.trackFragmentButtonSucceededEvent();
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        return NfcReadFragment.class;
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        // No forward screen is declared; this screen only leads back.
        return null;
    }

    @NonNull
    @Override
    protected String getScreenName() {
        return "nfc_manual_input";
    }
}
