/*
 * Builds a looping carousel instruction that shows a single document whose touch point blinks.
 * init() picks an ID card drawing when ReadIDData reports ID_CARD and a passport otherwise,
 * registers it with addAnimatableObject, and queues one cycle of fades on the inherited
 * instruction set. start() then sets the bottom tip, while repeats and auto-continue are handled
 * by CarouselInstruction.
 */
package com.pelmelin.nfc.carousel;

import android.animation.ValueAnimator;
import android.content.Context;

import androidx.annotation.NonNull;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.animations.AnimatableDocument;
import com.pelmelin.core.animations.AnimatableIdCard;
import com.pelmelin.core.animations.AnimatablePassport;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.nfc.R;

public class CarouselDocumentInstruction extends CarouselInstruction {

    public CarouselDocumentInstruction(@NonNull Context context, int maxRepeats) {
        super(context, maxRepeats);
    }

    @Override
    protected void init(@NonNull Context context) {
        super.init(context);

        AnimatableDocument documentAnimation;
        // A null document type falls back to PASSPORT, so every type other than ID_CARD, including
        // a missing one, gets the passport drawing.
        InternalDocumentType documentType = ReadIDData.getInternalDocumentType() != null ? ReadIDData.getInternalDocumentType() : InternalDocumentType.PASSPORT;
        if (documentType == InternalDocumentType.ID_CARD) {
            documentAnimation = createIdCardAnimation(context);
        } else {
            documentAnimation = createPassportAnimation(context);
        }

        // One cycle lasts 1 + 1000 + 9 × 500 + 2000 = 7501 ms. The touch point is hidden within 1
        // ms and stays hidden for a second, then fades in three times and out twice, ending
        // visible. The leading 1 ms fade-out clears that visible state when the cycle restarts.
        // The ValueAnimator.ofInt(1) steps only take time and act as pauses.
        instruction.playSequentially(
                documentAnimation.fadeOutTouchPoint().setDuration(1),
                ValueAnimator.ofInt(1).setDuration(1000),
                documentAnimation.fadeInTouchPoint().setDuration(500),
                ValueAnimator.ofInt(1).setDuration(500),
                documentAnimation.fadeOutTouchPoint().setDuration(500),
                ValueAnimator.ofInt(1).setDuration(500),
                documentAnimation.fadeInTouchPoint().setDuration(500),
                ValueAnimator.ofInt(1).setDuration(500),
                documentAnimation.fadeOutTouchPoint().setDuration(500),
                ValueAnimator.ofInt(1).setDuration(500),
                documentAnimation.fadeInTouchPoint().setDuration(500),
                ValueAnimator.ofInt(1).setDuration(2000)
        );
    }

    @Override
    public void start() {
        super.start();
        setBottomTip(R.string.readid_carousel_general_check_symbol);
    }

    @NonNull
    private AnimatablePassport createPassportAnimation(@NonNull Context context) {
        AnimatablePassport passportAnimatable = new AnimatablePassport(context);
        passportAnimatable.setInitialTouchPointImageResource(R.drawable.readid_touch_point_oval_green);
        passportAnimatable.setInitialTouchPointWidthPercentage(0.2f);
        passportAnimatable.setTouchPointLocation(0f, 0.7f);
        addAnimatableObject(passportAnimatable);

        return passportAnimatable;
    }

    @NonNull
    private AnimatableIdCard createIdCardAnimation(@NonNull Context context) {
        AnimatableIdCard idCardAnimatable = new AnimatableIdCard(context);
        idCardAnimatable.setInitialTouchPointWidthPercentage(0.2f);
        idCardAnimatable.setInitialTouchPointImageResource(R.drawable.readid_touch_point_oval_red);
        idCardAnimatable.setTouchPointLocation(0.31f, -0.5f);
        addAnimatableObject(idCardAnimatable);
        return idCardAnimatable;
    }
}
