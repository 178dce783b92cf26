/*
 * Builds the animated MRZ scanning instruction. init reads the current document type from
 * ReadIDData, falling back to passport, adds a document and a phone to the canvas, and chains
 * their animations into the inherited instruction sequence. start then sets the first top tip for
 * that type, and the zoom step later replaces it with the general MRZ explanation, so the tip
 * changes once during playback. init and start each read the type on their own, so a change in
 * ReadIDData between the two calls would give them different types.
 */
package com.pelmelin.mrz.instructions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;

import androidx.annotation.NonNull;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.animations.AnimatableDocument;
import com.pelmelin.core.animations.AnimatableDriversLicense;
import com.pelmelin.core.animations.AnimatableIdCard;
import com.pelmelin.core.animations.AnimatableObject;
import com.pelmelin.core.animations.AnimatableOpenablePassport;
import com.pelmelin.core.animations.AnimatablePhone;
import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.mrz.R;

public class MRZInstructionView extends InstructionView {

    public MRZInstructionView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(@NonNull Context context) {
        super.init(context);

        // With no type stored, the passport variant is drawn, matching the default branch of each
        // switch below.
        InternalDocumentType internalDocumentType = InternalDocumentType.PASSPORT;
        if (ReadIDData.getInternalDocumentType() != null) {
            internalDocumentType = ReadIDData.getInternalDocumentType();
        }

        // Create animatable objects & assign properties
        AnimatableDocument document;
        // ID_CARD and CNIS share the card drawing, both license types share the license drawing,
        // and every other type, VISA and VEHICLE_REGISTRATION included, gets the openable
        // passport.
        switch (internalDocumentType) {
            case ID_CARD:
            case CNIS:
                document = createIdCard(context);
                break;
            case DRIVERS_LICENSE:
            case DRIVERS_LICENSE_FRA:
                document = createDriversLicense(context);
                break;
            default:
                document = createPassport(context);
        }
        // The document is pinned to the top left and the phone to the bottom right in createPhone,
        // so the two start apart before each moves its touch point to the canvas center.
        document.setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT);

        AnimatablePhone phone = createPhone(context);

        // Prepare animations
        AnimatorSet doublePageOpenAnim = new AnimatorSet();
        // Both sets are filled only for PASSPORT, ID_CARD and DRIVERS_LICENSE below; for CNIS,
        // DRIVERS_LICENSE_FRA and the other passport-drawn types they stay empty, and licenses
        // never get a page-open step.
        AnimatorSet documentTranslationAnim = new AnimatorSet();

        if (internalDocumentType == InternalDocumentType.PASSPORT) {
            // Only PASSPORT reaches this cast, and the default switch branch above built an
            // AnimatableOpenablePassport for it, so the cast holds.
            doublePageOpenAnim.play(((AnimatableOpenablePassport) document).open());
            documentTranslationAnim.playTogether(
                    document.moveWithTouchPointToCanvasCenter(-90f),
                    document.rotate(-90f));
        } else if (internalDocumentType == InternalDocumentType.ID_CARD) {
            //animations for the id card
            doublePageOpenAnim.play(document.flipHorizontal(false));
            documentTranslationAnim.play(document.moveWithTouchPointToCanvasCenter(0));
        } else if (internalDocumentType == InternalDocumentType.DRIVERS_LICENSE) {
            documentTranslationAnim.play(document.moveWithTouchPointToCanvasCenter(0));
        }

        AnimatorSet phoneTranslationAnim = new AnimatorSet();
        // The phone gets the same -90 turn as the passport, so for passports both end up turned
        // alike over the document's center.
        phoneTranslationAnim.playTogether(
                phone.rotate(-90f),
                phone.moveWithTouchPointToCanvasCenter(-90f));

        // The passport zooms to 0.8 over 1000 ms; other documents zoom to 0.85 over 2000 ms, per
        // the zoom duration in the sequence.
        float scaleFactor = 0.85f;
        if (internalDocumentType == InternalDocumentType.PASSPORT) {
            scaleFactor = 0.8f;
        }
        Animator zoomInAnim = document.zoom(scaleFactor);
        zoomInAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // This tip replaces the type-specific one set in start, at the moment the zoom
                // begins, after the phone has moved over the document.
                setTopTip(R.string.readid_mrz_explanation);
            }
        });

        int phoneResGray;
        int phoneResGreen;
        // The gray image is shown before the phone moves and the green one after the zoom; for
        // PASSPORT the sequence lasts 100+3000+3000+1000+500+3000+1000+3000+1 = 14601 ms, and for
        // ID_CARD 15601 ms because its zoom takes 2000 ms.
        switch (internalDocumentType) {
            case ID_CARD:
            case CNIS:
                phoneResGray = R.drawable.readid_svg_phone_mrz_gray_id_card;
                phoneResGreen = R.drawable.readid_svg_phone_mrz_green_id_card;
                break;
            case DRIVERS_LICENSE:
            case DRIVERS_LICENSE_FRA:
                phoneResGray = R.drawable.readid_svg_phone_mrz_gray_drivers_license;
                phoneResGreen = R.drawable.readid_svg_phone_mrz_green_drivers_license;
                break;
            default:
                phoneResGray = R.drawable.readid_svg_phone_mrz_gray_passport;
                phoneResGreen = R.drawable.readid_svg_phone_mrz_green_passport;
        }

        // Complete instruction animation
        instruction.playSequentially(
                ValueAnimator.ofInt(1).setDuration(100), //wait
                doublePageOpenAnim.setDuration(3000),
                documentTranslationAnim.setDuration(3000),
                ValueAnimator.ofInt(1).setDuration(1000), //wait
                phone.replaceFrontImageResource(phoneResGray).setDuration(500),
                phoneTranslationAnim.setDuration(3000),
                zoomInAnim.setDuration(internalDocumentType == InternalDocumentType.PASSPORT ? 1000 : 2000),
                phone.replaceFrontImageResource(phoneResGreen).setDuration(3000),
                ValueAnimator.ofInt(1).setDuration(1)); //wait

    }

    @Override
    public void start() {
        super.start();

        // Same passport fallback as init, so the first tip matches the drawn document; VISA and
        // the other unlisted types get the passport text.
        InternalDocumentType internalDocumentType = InternalDocumentType.PASSPORT;
        if (ReadIDData.getInternalDocumentType() != null) {
            internalDocumentType = ReadIDData.getInternalDocumentType();
        }

        // Top tip depends on the document type
        switch (internalDocumentType) {
            case ID_CARD:
            case CNIS:
                setTopTip(R.string.readid_mrz_id_card_explanation);
                break;
            case DRIVERS_LICENSE:
            case DRIVERS_LICENSE_FRA:
                setTopTip(R.string.readid_mrz_drivers_license_explanation);
                break;
            default:
                setTopTip(R.string.readid_mrz_passport_explanation);
                break;
        }
    }

    // region Private methods

    @NonNull
    private AnimatableOpenablePassport createPassport(@NonNull Context context) {
        AnimatableOpenablePassport passport = new AnimatableOpenablePassport(context);
        passport.setContentScaleFactor(0.8f);
        passport.setTouchPointScaleFactor(0);
        // The passport's touch point sits at -0.4 horizontally, the card's at 0.5 and the
        // license's at 0.65 vertically, and the phone's at -0.5 horizontally;
        // moveWithTouchPointToCanvasCenter brings that point to the center.
        passport.setTouchPointLocation(-0.4f, 0);
        addAnimatableObject(passport);
        return passport;
    }

    @NonNull
    private AnimatableIdCard createIdCard(@NonNull Context context) {
        AnimatableIdCard idCard = new AnimatableIdCard(context);
        idCard.setTouchPointScaleFactor(0);
        idCard.setTouchPointLocation(0f, 0.5f);
        addAnimatableObject(idCard);
        return idCard;
    }

    @NonNull
    private AnimatableDriversLicense createDriversLicense(@NonNull Context context) {
        AnimatableDriversLicense driversLicense = new AnimatableDriversLicense(context);
        driversLicense.setTouchPointScaleFactor(0);
        driversLicense.setTouchPointLocation(0f, 0.65f);
        addAnimatableObject(driversLicense);
        return driversLicense;
    }

    @NonNull
    private AnimatablePhone createPhone(@NonNull Context context) {
        AnimatablePhone phone = new AnimatablePhone(context);
        // The phone starts with the gray camera front, which the sequence later swaps for the
        // type's gray MRZ image and then the green one.
        phone.setInitialFrontImageResource(R.drawable.readid_svg_phone_camera_gray_front);
        phone.setCanvasAlignment(AnimatableObject.CanvasAlignment.BOTTOM_RIGHT);
        phone.setTouchPointScaleFactor(0f);
        phone.setTouchPointLocation(-0.5f, 0f);
        addAnimatableObject(phone);
        return phone;
    }

    // endregion
}
