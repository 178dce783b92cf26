/*
 * Carousel step with an opening passport at the top-left and a phone at the bottom-right, both at
 * 80% scale. init() reads the device NFC location once and builds both animations. It then queues
 * one cycle: a pause, the passport opening, both touch points blinking, the phone flip, both
 * moving their touch points to the canvas centre, the phone feedback, and a 1 ms tail. start()
 * sets the bottom tip after the superclass starts.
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

public class PassportLastPageInstruction extends CarouselInstruction {

    public PassportLastPageInstruction(@NonNull Context context, int maxRepeats) {
        super(context, maxRepeats);
    }

    @Override
    protected void init(@NonNull Context context) {
        super.init(context);

        NFCLocationManager.DeviceNFCLocation location = NfcLocationHelper.getDeviceNfcLocation(context);

        AnimatableOpenablePassport passportAnimation = createPassportAnimation();
        CarouselPhoneAnimation phoneAnimation = createPhoneAnimation(location);

        AnimatorSet phoneAndPassportBlinkingAnimation = new AnimatorSet();
        phoneAndPassportBlinkingAnimation.playTogether(
                phoneAnimation.blinkTouchPoint(),
                passportAnimation.blinkTouchPoint()
        );

        AnimatorSet phoneAndPassportMoveTouchPointToCenterAnimation = new AnimatorSet();
        phoneAndPassportMoveTouchPointToCenterAnimation.playTogether(
                phoneAnimation.moveWithTouchPointToCanvasCenter(0),
                passportAnimation.moveWithTouchPointToCanvasCenter(0)
        );

        AnimatorSet phoneAnimator = new AnimatorSet();
        // FRONT_TOP_LEFT gets only the sound cue and a 3000 ms hold, 4000 ms in all. Any other
        // location adds the sweep, a 300 ms gap and the checkmark, 7300 ms in all. A full cycle is
        // 11001 ms plus this.
        if (location == NFCLocationManager.DeviceNFCLocation.FRONT_TOP_LEFT) {
            phoneAnimator.playSequentially(
                    phoneAnimation.createSoundAnimator().setDuration(1000),
                    ValueAnimator.ofInt(1).setDuration(3000)
            );
        } else {
            phoneAnimator.playSequentially(
                    phoneAnimation.createSoundAnimator().setDuration(1000),
                    phoneAnimation.createSweepAnimator().setDuration(3000),
                    ValueAnimator.ofInt(1).setDuration(300),
                    phoneAnimation.createCheckmarkAnimator().setDuration(3000)
            );
        }

        instruction.playSequentially(
                ValueAnimator.ofInt(1).setDuration(1000),
                passportAnimation.open().setDuration(3000),
                phoneAndPassportBlinkingAnimation.setDuration(1000),
                phoneAnimation.flipHorizontal(false).setDuration(3000),
                phoneAndPassportMoveTouchPointToCenterAnimation.setDuration(3000),
                phoneAnimator,
                ValueAnimator.ofInt(1).setDuration(1)
        );
    }

    @Override
    public void start() {
        super.start();
        setBottomTip(R.string.readid_carousel_passport_last_page);
    }

    @NonNull
    private CarouselPhoneAnimation createPhoneAnimation(@NonNull NFCLocationManager.DeviceNFCLocation location) {
        CarouselPhoneAnimation phoneAnimation = new CarouselPhoneAnimation(getContext());
        phoneAnimation.setCanvasAlignment(AnimatableObject.CanvasAlignment.BOTTOM_RIGHT);
        phoneAnimation.setContentScaleFactor(0.8f);
        // For every location except FRONT_TOP_LEFT the phone starts turned to its back. Its touch
        // point comes from the location that CarouselPhoneAnimation.init() reads itself.
        if (location != NFCLocationManager.DeviceNFCLocation.FRONT_TOP_LEFT) {
            phoneAnimation.flip();
        }
        addAnimatableObject(phoneAnimation);
        return phoneAnimation;
    }

    @NonNull
    private AnimatableOpenablePassport createPassportAnimation() {
        // Using CarouselPassportOpenAnimation means open() turns cover and page together and drops
        // the cover below the page.
        AnimatableOpenablePassport passportAnimation = new CarouselPassportOpenAnimation(getContext());
        passportAnimation.setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT);
        passportAnimation.setContentScaleFactor(0.8f);
        passportAnimation.setTouchPointLocation(2f, 0f);
        addAnimatableObject(passportAnimation);
        return passportAnimation;
    }
}
