/*
 * Phone drawing for the NFC carousel with four overlays: a sweeping bar and a glow in the
 * progress-bar colour, a sound icon and a checkmark. init() adds them to contentView and places
 * the touch point from the device NFC location. reset() returns them to hidden, scaled start
 * states and turns the phone to its back once flip() has been called. onMeasure() sizes the bar
 * from the phone image, and the create…Animator methods return animators that show and hide the
 * overlays for instructions to chain.
 */
package com.pelmelin.nfc.carousel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.animations.AnimatablePhone;
import com.pelmelin.core.animations.TouchPointLocation;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.location.NfcLocationHelper;

import nl.galtatia.nfcjmrtd.NFCLocation.NFCLocationManager;

public class CarouselPhoneAnimation extends AnimatablePhone {

    /**
     * These are built in init() and stay null when it returns early, which is why every method
     * checks them first.
     */
    @Nullable protected ImageView soundImage;
    @Nullable protected ImageView checkmarkImage;
    @Nullable protected View sweepView;
    @Nullable protected View glowView;
    /**
     * Set by flip() and read only in reset(); nothing in this class clears it.
     */
    private boolean flipped;

    public CarouselPhoneAnimation(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(@NonNull Context context) {
        super.init(context);

        // Without the superclass's content view and front image there is nothing to attach
        // overlays to, so none are created.
        if (contentView == null || frontImage == null) {
            return;
        }

        setInitialFrontImageResource(R.drawable.readid_svg_phone_front);
        setInitialBackImageResource(R.drawable.readid_svg_phone_back);

        // Bar and glow start as MATCH_PARENT, and onMeasure() then replaces their width and height
        // with sizes taken from the phone image.
        sweepView = new View(context);
        RelativeLayout.LayoutParams layoutParamsSweep = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParamsSweep.addRule(RelativeLayout.CENTER_IN_PARENT);
        sweepView.setLayoutParams(layoutParamsSweep);
        contentView.addView(sweepView);

        glowView = new View(context);
        RelativeLayout.LayoutParams layoutParamsGlow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParamsGlow.addRule(RelativeLayout.CENTER_IN_PARENT);
        glowView.setLayoutParams(layoutParamsGlow);
        contentView.addView(glowView);

        int progressBarColor = ReadIDData.getResourcesConfiguration().getProgressBarColor(context);
        sweepView.setBackgroundColor(progressBarColor);
        glowView.setBackgroundColor(progressBarColor);
        // The glow uses the bar's colour at 60% opacity, and reset() gives it a lower elevation
        // than the bar.
        glowView.setAlpha(0.6f);

        soundImage = new ImageView(context);
        soundImage.setAdjustViewBounds(true);
        soundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Sound icon and checkmark take the front image's layout params, so they are laid out over
        // the phone the way the front image is.
        soundImage.setLayoutParams(frontImage.getLayoutParams());
        soundImage.setImageResource(R.drawable.readid_svg_sound);
        contentView.addView(soundImage);

        checkmarkImage = new ImageView(context);
        checkmarkImage.setAdjustViewBounds(true);
        checkmarkImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        checkmarkImage.setLayoutParams(frontImage.getLayoutParams());
        checkmarkImage.setImageResource(R.drawable.readid_svg_checkmark);
        contentView.addView(checkmarkImage);

        NFCLocationManager.DeviceNFCLocation location = NfcLocationHelper.getDeviceNfcLocation(context);
        setNFCLocation(location);
    }

    @Override
    protected void reset() {
        super.reset();

        // If init() returned early, only the superclass part of the reset runs.
        if (contentView == null || frontImage == null || touchPoint == null || sweepView == null || glowView == null || soundImage == null || checkmarkImage == null) {
            return;
        }

        sweepView.setTranslationX(0);
        // scaleX 0 collapses the bar so createSweepAnimator can grow it to full width. scaleY 2
        // doubles its height, and the glow gets the same doubling.
        sweepView.setScaleX(0);
        sweepView.setScaleY(2);
        sweepView.setVisibility(INVISIBLE);

        glowView.setVisibility(INVISIBLE);
        glowView.setScaleY(2);

        sweepView.setElevation(2);
        glowView.setElevation(1);

        soundImage.setVisibility(INVISIBLE);
        soundImage.setScaleX(0.5f);
        soundImage.setScaleY(0.5f);
        // The sound icon starts at half size, shifted one phone-image width to the right, at the
        // touch point's height.
        soundImage.setTranslationX(mainImageWidth);
        soundImage.setTranslationY(touchPoint.getTranslationY());

        checkmarkImage.setElevation(2);
        checkmarkImage.setVisibility(INVISIBLE);
        checkmarkImage.setScaleX(0.35f);
        checkmarkImage.setScaleY(0.35f);

        if (flipped) {
            // Start with the back side of the phone facing the viewer
            contentView.setRotationY(180);
            // With the content turned 180 degrees, the front image goes below and the touch point
            // above, so the touch point stays drawn.
            frontImage.setElevation(-1);
            touchPoint.setElevation(1);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (sweepView == null || glowView == null) {
            return;
        }

        // For a 400 × 800 phone image, the bar and glow become 300 × 16 pixels before reset()'s
        // scaleY of 2 is applied.
        int sweepWidth = (int) (mainImageWidth * 0.75f);
        int sweepHeight = (int) (mainImageHeight * 0.02f);

        sweepView.getLayoutParams().width = sweepWidth;
        sweepView.getLayoutParams().height = sweepHeight;
        glowView.getLayoutParams().width = sweepWidth;
        glowView.getLayoutParams().height = sweepHeight;
    }

    public void flip() {
        flipped = true;
    }

    /**
     * Maps the device NFC location to touch point offsets. On X, back-left locations give 0.4, and
     * FRONT_TOP_LEFT and back-right give -0.4. On Y, top rows give -0.86, above-middle -0.65 and
     * bottom 0.6. Any location not listed gets 0 on that axis, so BACK_MIDDLE_LEFT ends at (0.4,
     * 0) and BACK_TOP_MIDDLE at (0, -0.86). Both values are recomputed from the captured location
     * on each call.
     */
    public void setNFCLocation(@NonNull NFCLocationManager.DeviceNFCLocation location) {
        setTouchPointLocation(new TouchPointLocation() {
            @Override
            public float getOffsetXPercentage() {
                switch (location) {
                    case BACK_TOP_LEFT:
                    case BACK_ABOVE_MIDDLE_LEFT:
                    case BACK_MIDDLE_LEFT:
                    case BACK_BOTTOM_LEFT:
                        return 0.4f;
                    case FRONT_TOP_LEFT:
                    case BACK_TOP_RIGHT:
                    case BACK_ABOVE_MIDDLE_RIGHT:
                    case BACK_MIDDLE_RIGHT:
                    case BACK_BOTTOM_RIGHT:
                        return -0.4f;
                    default:
                        return 0;
                }
            }

            @Override
            public float getOffsetYPercentage() {
                switch (location) {
                    case FRONT_TOP_LEFT:
                    case BACK_TOP_LEFT:
                    case BACK_TOP_RIGHT:
                    case BACK_TOP_MIDDLE:
                        return -0.86f;
                    case BACK_ABOVE_MIDDLE_LEFT:
                    case BACK_ABOVE_MIDDLE_RIGHT:
                    case BACK_ABOVE_MIDDLE:
                        return -0.65f;
                    case BACK_BOTTOM_LEFT:
                    case BACK_BOTTOM_RIGHT:
                    case BACK_BOTTOM_MIDDLE:
                        return 0.6f;
                    default:
                        return 0;
                }
            }
        });
    }

    @NonNull
    public Animator createSweepAnimator() {
        // The values given here are replaced in onAnimationStart by (minus half the bar width, 0),
        // because the width is only known after measuring.
        final ObjectAnimator sweepAnimator = ObjectAnimator.ofFloat(sweepView, View.TRANSLATION_X, 0);
        sweepAnimator.setStartDelay(1);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(sweepView, View.SCALE_X, 0, 1),
                sweepAnimator
        );
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

                if (sweepView == null || glowView == null) {
                    return;
                }

                // A width of 300 gives a translation from -150 to 0 while scaleX runs from 0 to 1.
                // With the default centre pivot, the left edge stays fixed and the bar grows
                // rightwards to full width at constant speed.
                sweepAnimator.setFloatValues(sweepView.getLayoutParams().width * -0.5f, 0);
                sweepView.setVisibility(VISIBLE);
                glowView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (sweepView == null || glowView == null) {
                    return;
                }

                // The bar and glow are hidden on end and on cancel alike, so a cancelled sweep
                // leaves nothing on screen.
                sweepView.setVisibility(INVISIBLE);
                glowView.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (sweepView == null || glowView == null) {
                    return;
                }

                sweepView.setVisibility(INVISIBLE);
                glowView.setVisibility(INVISIBLE);
            }
        });

        return animatorSet;
    }

    @NonNull
    public Animator createSoundAnimator() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ValueAnimator.ofInt(1));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (soundImage == null) {
                    return;
                }

                soundImage.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (soundImage == null) {
                    return;
                }

                soundImage.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (soundImage == null) {
                    return;
                }

                soundImage.setVisibility(INVISIBLE);
            }
        });
        return animatorSet;
    }

    @NonNull
    public AnimatorSet createCheckmarkAnimator() {
        // The checkmark is shown on updates while the animator runs and is never hidden here; only
        // reset() makes it invisible again.
        ValueAnimator setVisibleAnimator = ValueAnimator.ofInt(0);
        setVisibleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation.isRunning() && checkmarkImage != null) {
                    checkmarkImage.setVisibility(VISIBLE);
                }
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(setVisibleAnimator);

        return animatorSet;
    }
}
