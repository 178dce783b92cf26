/*
 * Animates two passports side by side: an openable one opens, has its back-cover artwork swapped
 * to an inner page, then closes and slides left while a plain one slides right. init creates and
 * registers both objects, wires the listeners and queues the timed steps on the inherited
 * instruction sequence. start adds the bottom tip.
 */
package com.pelmelin.nfc.carousel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;

import androidx.annotation.NonNull;

import com.pelmelin.core.animations.AnimatableObject;
import com.pelmelin.core.animations.AnimatableOpenablePassport;
import com.pelmelin.core.animations.AnimatablePassport;
import com.pelmelin.nfc.R;

public class PassportCoverInstruction extends CarouselInstruction {
    public PassportCoverInstruction(@NonNull Context context, int maxRepeats) {
        super(context, maxRepeats);
    }

    @Override
    protected void init(@NonNull Context context) {
        super.init(context);

        // Both objects are created and registered here, the plain passport first. The listeners
        // below close over these locals, which is why they are final.
        final AnimatablePassport passport = createPassport();
        final AnimatableOpenablePassport openPassport = createOpenPassport();

        Animator open = openPassport.open();
        // When the opening ends, the openable passport's back cover is swapped for the inner-page
        // artwork and the plain passport is raised to elevation 1. The swap runs as its own
        // animator, started on the spot rather than queued in the sequence.
        open.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                openPassport.replaceBackCoverImageResource(R.drawable.readid_svg_passport_cover_innerpage).start();
                passport.setElevation(1f);
            }
        });

        // The openable passport closes while it shifts 0.2 left and the plain one shifts 0.2
        // right. The 3000 ms set on the set below applies to all three.
        AnimatorSet slide = new AnimatorSet();
        slide.playTogether(
                openPassport.close(),
                openPassport.moveHorizontal(-0.2F),
                passport.moveHorizontal(0.2F)
        );

        // Each time the whole instruction starts, the raise from the previous run is undone, so
        // every repeat begins with the plain passport at elevation 0.
        instruction.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                passport.setElevation(0f);
            }
        });

        // The sequence is a 1000 ms pause, 3000 ms open, 3000 ms slide and 1000 ms pause, 8000 ms
        // per run. The ofInt(1) animators change nothing visible and only hold time.
        instruction.playSequentially(
                ValueAnimator.ofInt(1)
                        .setDuration(1000),
                open
                        .setDuration(3000),
                slide
                        .setDuration(3000),
                ValueAnimator.ofInt(1)
                        .setDuration(1000)
        );
    }

    @Override
    public void start() {
        super.start();
        setBottomTip(R.string.readid_carousel_general_remove_document_covers);
    }

    @NonNull
    private AnimatableOpenablePassport createOpenPassport() {
        AnimatableOpenablePassport openablePassport = new AnimatableOpenablePassport(getContext());
        openablePassport.setCanvasAlignment(AnimatableObject.CanvasAlignment.CENTER);
        openablePassport.setInitialFrontImageResource(R.drawable.readid_svg_passport_cover);
        openablePassport.setInitialPageImageResource(R.drawable.readid_svg_passport_cover_innerpage);
        openablePassport.setInitialBackCoverImageResource(R.drawable.readid_svg_passport_front);
        openablePassport.setInitialBackImageResource(R.drawable.readid_svg_passport_cover);
        openablePassport.setInitialTranslationXPercentage(-0.32F);
        openablePassport.setContentScaleFactor(0.8F);
        openablePassport.setTouchPointScaleFactor(0.0F);

        addAnimatableObject(openablePassport);

        return openablePassport;
    }

    @NonNull
    private AnimatablePassport createPassport() {
        AnimatablePassport passport = new AnimatablePassport(getContext());
        passport.setCanvasAlignment(AnimatableObject.CanvasAlignment.CENTER);
        passport.setContentScaleFactor(0.8F);
        passport.setTouchPointScaleFactor(0.0F);

        addAnimatableObject(passport);

        return passport;
    }
}
