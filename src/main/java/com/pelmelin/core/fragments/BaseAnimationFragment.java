/*
 * Shows one instruction step for the AnimationTopic passed in the fragment arguments. onCreateView
 * reads the topic and inflates the layout, then initViews fills in the topic's text and either a
 * static image or an InstructionView built by the topic. onResume starts the animation, onPause
 * stops it, and onDestroyView force-stops it and drops the view. Each completed run increments
 * animationReplayCount. Once the configured replay count is reached, the fragment moves to the
 * topic's next page with the same arguments; until then, the animation is restarted.
 */
package com.pelmelin.core.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.R;
import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.interfaces.AnimationTopic;

@Keep
public abstract class BaseAnimationFragment extends BaseFragment
        implements InstructionView.OnCompletionListener
{
    /**
     * Set only when the topic has no static image, and cleared in onDestroyView. When it is null,
     * start, stop and the replay loop do nothing.
     */
    private InstructionView instructionView;

    /**
     * When false, the lifecycle calls start and stop nothing, and only callers passing true can
     * run or halt the animation.
     */
    protected boolean autoStartEnabled = true;
    @Nullable protected AnimationTopic animationTopic;
    private int animationReplayCount = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        Bundle args = getFragmentArguments();
        // If the argument is absent, animationTopic is null and initViews then skips all setup,
        // including super.initViews.
        animationTopic = (AnimationTopic)args.getSerializable("argument_animation_topic");
        View v = inflater.inflate(R.layout.readid_fragment_animation, container, false);
        initViews(v, R.string.readid_next);
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        startAnimation(false);
    }

    @Override
    public void onPause()
    {
        stopAnimation(false);
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Passes true so the animation is halted and the listener removed even when
        // autoStartEnabled is false, before the reference is dropped.
        stopAnimation(true);
        instructionView = null;
    }

    @Override
    protected void initViews(@NonNull View v, int nextButtonTextResourceId)
    {
        Context c = getContext();
        // All four values are required; if any is null the view is left exactly as inflated.
        if (c != null && resourcesConfiguration != null && animationTopic != null &&
                internalDocumentType != null)
        {
            super.initViews(v, nextButtonTextResourceId);
            int textResourceId = animationTopic.getTextId(internalDocumentType);
            TextView tvText = v.findViewById(R.id.tvText);
            if (tvText != null)
            {
                // A resource id of 0 means the topic has no text for this document type, so the
                // text view is hidden.
                if(textResourceId != 0)
                {
                    tvText.setText(textResourceId);
                    tvText.setVisibility(View.VISIBLE);
                }
                else
                {
                    tvText.setVisibility(View.GONE);
                }
            }

            int imageResourceId = animationTopic.getImageId(internalDocumentType);
            ImageView ivAnimation = v.findViewById(R.id.ivAnimation);
            // A non-zero image id selects the static image; otherwise the image is hidden and an
            // InstructionView fills the area instead.
            if(imageResourceId != 0)
            {
                if (ivAnimation != null)
                {
                    ivAnimation.setImageResource(imageResourceId);
                    ivAnimation.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (ivAnimation != null)
                {
                    ivAnimation.setVisibility(View.GONE);
                }
                RelativeLayout rlLayout = v.findViewById(R.id.rlLayout);
                // The null check keeps a repeated initViews call from adding a second
                // InstructionView while the first is still held.
                if (rlLayout != null && instructionView == null)
                {
                    instructionView = animationTopic.getInstructionView(c);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    // Together with MATCH_PARENT, these rules stretch the animation over the space
                    // between header and footer.
                    lp.addRule(RelativeLayout.BELOW, R.id.header);
                    lp.addRule(RelativeLayout.ABOVE, R.id.footer);
                    int margin =
                            Math.round(getResources().getDimension(R.dimen.readid_margin));
                    lp.setMargins(0, margin, 0, margin);
                    instructionView.setLayoutParams(lp);

                    rlLayout.addView(instructionView);
                }
            }
        }
    }

    /**
     * Resets the replay tally on every start, so a resumed fragment counts its replays from zero
     * again.
     */
    protected void startAnimation(boolean forceStart)
    {
        if (this.instructionView != null && (this.autoStartEnabled || forceStart))
        {
            this.animationReplayCount = 0;
            this.instructionView.setOnCompletionListener(this);
            this.instructionView.start();
        }
    }

    protected void stopAnimation(boolean forceStop)
    {
        if (this.instructionView != null && (this.autoStartEnabled || forceStop))
        {
            // The listener is cleared before stopping, so this fragment gets no completion
            // callbacks while stopped.
            this.instructionView.setOnCompletionListener(null);
            this.instructionView.stop();
        }
    }

    @Override
    public void onCompletion(@NonNull InstructionView instructionView)
    {
        ++this.animationReplayCount;
        // For example, with 3 replays the first two completions restart the animation and the
        // third moves on. A value of 0, or a null configuration, makes the animation loop forever.
        if (this.configuration != null &&
                this.animationReplayCount >= this.configuration.getInstructionsReplays() &&
                this.configuration.getInstructionsReplays() != 0)
        {
            trackFragmentAutoSucceededEvent();
            this.nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
        }
        else
        {
            // Restarts directly rather than through startAnimation, so the replay count is kept.
            instructionView.start();
        }
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getNextFragmentClass()
    {
        return (this.animationTopic != null) ? this.animationTopic.goToPage() : null;
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getBackFragmentClass()
    {
        return (this.animationTopic != null) ? this.animationTopic.goBackToPage() : null;
    }

    @Nullable
    @Override
    public Bundle getNextFragmentArguments()
    {
        // The next fragment receives the same arguments unchanged.
        return this.getFragmentArguments();
    }
}
