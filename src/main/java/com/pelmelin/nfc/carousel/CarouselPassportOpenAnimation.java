/*
 * Passport drawing whose cover and first inner page turn together about the Y axis. init() sets
 * the page and back-cover images, and reset() restores the closed, unrotated state. open() returns
 * the animator that turns both by 180 degrees, and the caller sets its duration.
 */
package com.pelmelin.nfc.carousel;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;

import androidx.annotation.NonNull;

import com.pelmelin.core.animations.AnimatableOpenablePassport;
import com.pelmelin.nfc.R;

public class CarouselPassportOpenAnimation extends AnimatableOpenablePassport {

    public CarouselPassportOpenAnimation(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(@NonNull Context context) {
        super.init(context);

        setInitialPageImageResource(R.drawable.readid_svg_passport_front_inner);
        setInitialBackCoverImageResource(R.drawable.readid_svg_passport_back_barcode);
    }

    @Override
    protected void reset() {
        super.reset();

        if (frontImage == null || pageImage == null || touchPoint == null) {
            return;
        }

        // Cover lies above the inner page
        frontImage.setElevation(3);
        pageImage.setElevation(2);
        // The touch point pivots on its centre, using touchPointWidth for both axes. All rotations
        // are cleared so the next open() starts from a closed passport.
        touchPoint.setPivotX(touchPointWidth / 2f);
        touchPoint.setPivotY(touchPointWidth / 2f);

        frontImage.setRotationY(0f);
        pageImage.setRotationY(0f);
        touchPoint.setRotationY(0f);
    }

    @NonNull
    @Override
    public AnimatorSet open() {
        AnimatorSet animatorSet = new AnimatorSet();
        // The cover's elevation falls from 3 to 1 while it turns, ending below the page held at 2,
        // so the opened page draws on top.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(frontImage, ROTATION_Y, 0, -180),
                ObjectAnimator.ofFloat(frontImage, "elevation", 3, 1),
                ObjectAnimator.ofFloat(pageImage, ROTATION_Y, 0, -180),
                ObjectAnimator.ofFloat(pageImage, "elevation", 2, 2)
        );

        return animatorSet;
    }
}
