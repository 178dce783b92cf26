/*
 * Adds MRZ-specific analytics to the shared instruction animation screen. Each overridden hook
 * first sends an MRZAnimationStarted or MRZAnimationFinished event with its outcome and then calls
 * the base class. Success is split into an "auto" variant and a "button" variant.
 */
package com.pelmelin.mrz.fragments;

import androidx.annotation.NonNull;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.events.MRZAnimationFinished;
import com.pelmelin.core.events.MRZAnimationStarted;
import com.pelmelin.core.events.MRZProcessFinished;
import com.pelmelin.core.fragments.BaseAnimationFragment;

public class MRZAnimationFragment extends BaseAnimationFragment {
    @Override
    protected void trackFragmentStartedEvent() {
        trackEvent(new MRZAnimationStarted());
        super.trackFragmentStartedEvent();
    }

    @Override
    protected void trackFragmentPausedEvent() {
        trackEvent(new MRZAnimationFinished("paused"));
        super.trackFragmentPausedEvent();
    }

    @Override
    public void trackFragmentCanceledEvent() {
        trackEvent(new MRZAnimationFinished("canceled"));
        MRZConfiguration mrzConfiguration = ReadIDData.getMRZConfiguration();
        // MRZProcessFinished is sent only when zero or one document type buttons are configured;
        // with two or more, cancelling here records only the animation's canceled event.
        if (mrzConfiguration != null && mrzConfiguration.getShownDocumentTypeButtons().size() <= 1) {
            trackEvent(new MRZProcessFinished());
        }
        super.trackFragmentCanceledEvent();
    }

    @Override
    protected void trackFragmentAutoSucceededEvent() {
        trackEvent(new MRZAnimationFinished("succeeded", "auto"));
        super.trackFragmentAutoSucceededEvent();
    }

    @Override
    protected void trackFragmentButtonSucceededEvent() {
        trackEvent(new MRZAnimationFinished("succeeded", "button"));
        super.trackFragmentButtonSucceededEvent();
    }

    @NonNull
    @Override
    protected String getScreenName() {
        return "mrz_animation";
    }
}
