/*
 * Manual MRZ entry screen that adds analytics and result publishing to the shared manual input
 * screen. After the base class stores the entered data, storeMRZData publishes the session and the
 * NFC access key. getNextFragmentClass then routes by MRZ result mode: to the result screen, to
 * the NFC activity, or to Finish.
 */
package com.pelmelin.mrz.fragments;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.MRZResultMode;
import com.pelmelin.core.events.MRZManualInputFinished;
import com.pelmelin.core.events.MRZManualInputStarted;
import com.pelmelin.core.events.MRZProcessFinished;
import com.pelmelin.core.fragments.BaseManualInputFragment;
import com.pelmelin.core.fragments.Finish;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.mrz.activities.MRZActivity;
import com.pelmelin.mrz.results.MRZResultPublisher;

public class MRZManualInputFragment extends BaseManualInputFragment {
    @Override
    protected void trackFragmentStartedEvent() {
        trackEvent(new MRZManualInputStarted());
        super.trackFragmentStartedEvent();
    }

    @Override
    protected void trackFragmentPausedEvent() {
        trackEvent(new MRZManualInputFinished("paused"));
        super.trackFragmentPausedEvent();
    }

    @Override
    public void trackFragmentCanceledEvent() {
        trackEvent(new MRZManualInputFinished("canceled"));
        super.trackFragmentCanceledEvent();
    }

    @Override
    protected void trackFragmentButtonSucceededEvent() {
        trackEvent(new MRZManualInputFinished("succeeded"));
        super.trackFragmentButtonSucceededEvent();
    }

    @Override
    protected void storeMRZData() {
        super.storeMRZData();
        // Publishing happens after the base storage step; the three middle arguments are passed as
        // null.
        MRZResultPublisher.publish(ReadIDData.getReadIDSession(), null, null, null, ReadIDData.getNFCAccessKey());
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        if (mrzConfiguration == null) {
            // With no MRZ configuration, the error is logged and null is returned, so there is no
            // next screen.
            LogUtils.e("mrz_manual_input", "getNextFragmentClass: mrzConfiguration == null");
            return null;
        }
        // Result mode NONE skips the result screen and reports the end of the MRZ process. If the
        // host is MRZActivity and NFC is configured, the NFC activity is started and null is
        // returned, so no fragment navigation follows; otherwise the flow goes to Finish.
        if (mrzConfiguration.getMRZResultMode() == MRZResultMode.NONE) {
            trackEvent(new MRZProcessFinished());
            FragmentActivity activity = getActivity();
            if (activity instanceof MRZActivity && nfcConfiguration != null) {
                ((MRZActivity) activity).startNFCActivity();
                return null;
            }
            return Finish.class;
        }
        return MRZResultFragment.class;
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        // Going back from manual entry returns to MRZFragment.
        return MRZFragment.class;
    }

    @NonNull
    @Override
    protected String getScreenName() {
        return "mrz_manual_input";
    }
}
