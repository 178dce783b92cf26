/*
 * Animates a document sliding along a vertical side-view phone and back again. init picks the
 * document from the stored type, falling back to passport when none is set, and for passports also
 * from the document NFC location. Each branch sets the slide distance and adjusts the phone's
 * horizontal start and scale to suit the document. The create methods only build objects, and init
 * registers the document, then the phone, and queues the steps. start sets the bottom tip.
 */
package com.pelmelin.nfc.carousel;

import android.animation.ValueAnimator;
import android.content.Context;

import androidx.annotation.NonNull;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.animations.AnimatableSimpleObject;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.location.NfcLocationHelper;

import nl.galtatia.nfcjmrtd.NFCLocation.NFCLocationManager.DocumentNFCLocation;

public class SlideInstruction extends CarouselInstruction {

    public SlideInstruction(@NonNull Context context, int maxRepeats) {
        super(context, maxRepeats);
    }

    @Override
    protected void init(@NonNull Context context) {
        super.init(context);
        // The phone is built first but registered after the document, and each branch below
        // finishes its setup.
        AnimatableSimpleObject phone = createVerticalPhone(context);

        AnimatableSimpleObject document;
        float translationY;
        InternalDocumentType internalDocumentType = ReadIDData.getInternalDocumentType() != null
                ? ReadIDData.getInternalDocumentType()
                : InternalDocumentType.PASSPORT;

        // Every path, default included, assigns translationY and sets the phone scale explicitly,
        // so nothing depends on earlier values.
        switch (internalDocumentType) {
            case ID_CARD:
                document = createVerticalIdCard(context);
                translationY = 0.46F;
                phone.setInitialTranslationXPercentage(0.02F);
                phone.setContentScaleFactor(1.0f);
                break;
            case DRIVERS_LICENSE:
                document = createVerticalDriversLicense(context);
                translationY = 0.46F;
                phone.setInitialTranslationXPercentage(0.02F);
                phone.setContentScaleFactor(1.0f);
                break;
            case PASSPORT:
            default:
                DocumentNFCLocation location = NfcLocationHelper.getDocumentNfcLocation(context);
                document = createVerticalPassport(context, location);
                // An inner-back chip uses the open passport with a shorter 0.28 slide and the
                // phone at 0.09 and scale 0.75. A closed passport slides 0.38 with the phone at
                // 0.01 and full scale.
                if(location == DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
                    translationY = 0.28F;
                    phone.setInitialTranslationXPercentage(0.09F);
                    phone.setContentScaleFactor(0.75f);
                } else {
                    translationY = 0.38F;
                    phone.setInitialTranslationXPercentage(0.01F);
                    phone.setContentScaleFactor(1.0f);
                }
                break;
        }

        addAnimatableObject(document);
        addAnimatableObject(phone);

        // The sequence is a 100 ms pause, a 7000 ms move by translationY, a 7000 ms move by its
        // negation, then a 1 ms trailing step, 14101 ms per run. For a closed passport the moves
        // are +0.38 then -0.38.
        instruction.playSequentially(
                ValueAnimator.ofInt(1)
                        .setDuration(100),
                document
                        .moveVertical(translationY)
                        .setDuration(7000),
                document
                        .moveVertical(-translationY)
                        .setDuration(7000),
                ValueAnimator.ofInt(1)
                        .setDuration(1)
        );
    }

    @Override
    public void start() {
        super.start();
        setBottomTip(R.string.readid_carousel_general_slide_up_down);
    }

    /**
     * Builds a plain phone at width 0.2 and leaves its horizontal start and scale to init.
     */
    @NonNull
    private AnimatableSimpleObject createVerticalPhone(@NonNull Context context) {
        AnimatableSimpleObject phone = new AnimatableSimpleObject(context);

        phone.setInitialFrontImageResource(R.drawable.readid_svg_phone_front_vertical_sideview);
        phone.setInitialImageWidthPercentage(0.2F);

        return phone;
    }

    /**
     * The open artwork is wider at 0.28 and starts at Y -0.1, while the closed artwork uses width
     * 0.2 and starts at Y -0.18. The object is returned unregistered.
     */
    @NonNull
    private AnimatableSimpleObject createVerticalPassport(@NonNull Context context,
                                                          @NonNull DocumentNFCLocation location) {
        AnimatableSimpleObject passport;

        if(location == DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
            passport = new AnimatableSimpleObject(context);
            passport.setInitialFrontImageResource(R.drawable.readid_svg_passport_front_vertical_sideview_open);
            passport.setInitialImageWidthPercentage(0.28F);;
            float initialTranslationY = -0.1F;
            passport.setInitialTranslationYPercentage(initialTranslationY);
        } else {
            passport = new AnimatableSimpleObject(context);
            passport.setInitialFrontImageResource(R.drawable.readid_svg_passport_front_vertical_sideview);
            passport.setInitialImageWidthPercentage(0.2F);;
            float initialTranslationY = -0.18F;
            passport.setInitialTranslationYPercentage(initialTranslationY);
        }
        return passport;
    }

    /**
     * Uses the same width of 0.21 and Y start of -0.28 as the driving licence builder, with only
     * the artwork differing.
     */
    @NonNull
    private AnimatableSimpleObject createVerticalIdCard(@NonNull Context context) {
        AnimatableSimpleObject idCard = new AnimatableSimpleObject(context);

        idCard.setInitialFrontImageResource(R.drawable.readid_svg_id_card_front_vertical_sideview);
        idCard.setInitialImageWidthPercentage(0.21F);;
        idCard.setInitialTranslationYPercentage(-0.28F);

        return idCard;
    }

    @NonNull
    private AnimatableSimpleObject createVerticalDriversLicense(@NonNull Context context) {
        AnimatableSimpleObject driversLicense = new AnimatableSimpleObject(context);

        driversLicense.setInitialFrontImageResource(R.drawable.readid_svg_drivers_license_front_vertical_sideview);
        driversLicense.setInitialImageWidthPercentage(0.21F);;
        driversLicense.setInitialTranslationYPercentage(-0.28F);

        return driversLicense;
    }

}
