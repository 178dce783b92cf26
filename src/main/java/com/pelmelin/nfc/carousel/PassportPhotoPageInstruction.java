/*
 * Carousel step with the same layout and timing as the last-page instruction, but with a plain
 * AnimatableOpenablePassport, so opening uses that class's own open(). init() reads the NFC
 * location and builds the passport and phone. It wraps the opening and the flip in their own
 * AnimatorSets and queues every step in one sequence. start() sets the photo-page tip.
 */
package com.pelmelin.nfc.carousel;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;

import androidx.annotation.NonNull;

import com.pelmelin.core.animations.AnimatableObject;
import com.pelmelin.core.animations.AnimatableOpenablePassport;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.location.NfcLocationHelper;

import nl.galtatia.nfcjmrtd.NFCLocation.NFCLocationManager;

public class PassportPhotoPageInstruction extends CarouselInstruction {

    public PassportPhotoPageInstruction(@NonNull Context context, int maxRepeats) {
        super(context, maxRepeats);
    }

    @Override
    protected void init(@NonNull Context context) {
        super.init(context);

        NFCLocationManager.DeviceNFCLocation location = NfcLocationHelper.getDeviceNfcLocation(context);

        AnimatableOpenablePassport passportAnimation = createPassportAnimation();
        CarouselPhoneAnimation phoneAnimation = createPhoneAnimation(location);

        AnimatorSet passportAnimator = new AnimatorSet();
        passportAnimator.play(passportAnimation.open().setDuration(3000));

        AnimatorSet phoneAndPassportBlinkingAnimation = new AnimatorSet();
        phoneAndPassportBlinkingAnimation.playTogether(
                phoneAnimation.blinkTouchPoint(),
                passportAnimation.blinkTouchPoint()
        );

        AnimatorSet phoneFlipAnimator = new AnimatorSet();
        phoneFlipAnimator.play(phoneAnimation.flipHorizontal(false).setDuration(3000));

        // emptyAnimatorSet has no children and adds no time between the blink and the flip.
        // longPauseAnimator and oneFrameAnimator are timed gaps that open and close each cycle.
        AnimatorSet emptyAnimatorSet = new AnimatorSet();
        ValueAnimator longPauseAnimator = ValueAnimator.ofInt(1).setDuration(1000);
        ValueAnimator oneFrameAnimator = ValueAnimator.ofInt(1).setDuration(1);

        AnimatorSet phoneAndPassportMoveTouchPointToCenterAnimation = new AnimatorSet();
        phoneAndPassportMoveTouchPointToCenterAnimation.playTogether(
                phoneAnimation.moveWithTouchPointToCanvasCenter(0),
                passportAnimation.moveWithTouchPointToCanvasCenter(0)
        );

        AnimatorSet phoneFeedbackAnimator = new AnimatorSet();
        // FRONT_TOP_LEFT plays only the sound cue and then holds for 3000 ms. Other locations add
        // the sweep, a 300 ms gap and the checkmark, matching the last-page instruction.
        if (location == NFCLocationManager.DeviceNFCLocation.FRONT_TOP_LEFT) {
            phoneFeedbackAnimator.playSequentially(
                    phoneAnimation.createSoundAnimator().setDuration(1000),
                    ValueAnimator.ofInt(1).setDuration(3000)
            );
        } else {
            phoneFeedbackAnimator.playSequentially(
                    phoneAnimation.createSoundAnimator().setDuration(1000),
                    phoneAnimation.createSweepAnimator().setDuration(3000),
                    ValueAnimator.ofInt(1).setDuration(300),
                    phoneAnimation.createCheckmarkAnimator().setDuration(3000)
            );
        }

        // One cycle is 11001 ms plus phoneFeedbackAnimator: 15001 ms or 18301 ms, the same as the
        // last-page instruction.
        instruction.playSequentially(
                longPauseAnimator,
                passportAnimator,
                phoneAndPassportBlinkingAnimation.setDuration(1000),
                emptyAnimatorSet,
                phoneFlipAnimator,
                phoneAndPassportMoveTouchPointToCenterAnimation.setDuration(3000),
                phoneFeedbackAnimator,
                oneFrameAnimator
        );
    }

    @NonNull
    private CarouselPhoneAnimation createPhoneAnimation(@NonNull NFCLocationManager.DeviceNFCLocation location) {
        CarouselPhoneAnimation phoneAnimation = new CarouselPhoneAnimation(getContext());
        phoneAnimation.setCanvasAlignment(AnimatableObject.CanvasAlignment.BOTTOM_RIGHT);
        phoneAnimation.setContentScaleFactor(0.8f);
        // Phones whose NFC location is not FRONT_TOP_LEFT start turned to their back.
        // setNFCLocation() then applies the location read in this init(), on top of the one
        // CarouselPhoneAnimation read for itself.
        if (location != NFCLocationManager.DeviceNFCLocation.FRONT_TOP_LEFT) {
            phoneAnimation.flip();
        }
        phoneAnimation.setNFCLocation(location);
        addAnimatableObject(phoneAnimation);
        return phoneAnimation;
    }

    @NonNull
    private AnimatableOpenablePassport createPassportAnimation() {
        // No touch point location is set here, so the passport keeps the touch point that
        // AnimatableOpenablePassport gives it.
        AnimatableOpenablePassport passportAnimation = new AnimatableOpenablePassport(getContext());
        passportAnimation.setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT);
        passportAnimation.setContentScaleFactor(0.8f);
        addAnimatableObject(passportAnimation);
        return passportAnimation;
    }

    @Override
    public void start() {
        super.start();
        setBottomTip(R.string.readid_carousel_passport_photo_page);
    }
}
