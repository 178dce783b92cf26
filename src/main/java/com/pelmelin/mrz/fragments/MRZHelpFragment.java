/*
 * A help screen built on the shared animation screen. Its primary button is relabelled as a close
 * button that records success and goes back to MRZFragment. The instruction animation restarts
 * whenever it completes, so it loops until the user leaves. Lifecycle hooks send MRZHelpStarted or
 * MRZHelpFinished events before calling the base class.
 */
package com.pelmelin.mrz.fragments;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.events.MRZHelpFinished;
import com.pelmelin.core.events.MRZHelpStarted;
import com.pelmelin.core.fragments.BaseAnimationFragment;
import com.pelmelin.mrz.R;

public class MRZHelpFragment extends BaseAnimationFragment {
    @Override
    protected void initViews(@NonNull View view, int buttonText) {
        super.initViews(view, buttonText);
        // super.initViews runs first; setting a new listener here replaces any listener the base
        // class attached to btnPrimary, so only the close behaviour below runs.
        Button closeButton = view.findViewById(R.id.btnPrimary);
        closeButton.setText(R.string.readid_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackFragmentSucceededEvent();
                backTo(getBackFragmentClass());
            }
        });
    }

    @Override
    protected void trackFragmentStartedEvent() {
        trackEvent(new MRZHelpStarted());
        super.trackFragmentStartedEvent();
    }

    @Override
    protected void trackFragmentPausedEvent() {
        trackEvent(new MRZHelpFinished("paused"));
        super.trackFragmentPausedEvent();
    }

    @Override
    public void trackFragmentCanceledEvent() {
        trackEvent(new MRZHelpFinished("canceled"));
        super.trackFragmentCanceledEvent();
    }

    @Override
    protected void trackFragmentSucceededEvent() {
        trackEvent(new MRZHelpFinished("succeeded"));
        super.trackFragmentSucceededEvent();
    }

    @Override
    public void onCompletion(@NonNull InstructionView instructionView) {
        // Restarting on completion makes the instruction animation loop for as long as the screen
        // is shown.
        instructionView.start();
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        // Both the close button and back navigation return to MRZFragment.
        return MRZFragment.class;
    }

    @NonNull
    @Override
    protected String getScreenName() {
        return "mrz_help";
    }
}
