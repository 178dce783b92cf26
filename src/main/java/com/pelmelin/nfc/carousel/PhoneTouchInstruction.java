/*
 * Animates a side-view phone moving until its touch point meets a document's, then swaps the
 * phone's front artwork twice. The document drawn depends on the stored document type, which falls
 * back to passport when none is set. The phone's touch point and the passport's artwork and
 * placement depend on the device and document NFC locations from NfcLocationHelper. init builds
 * the objects and queues the steps. start picks the per-type bottom tip, which is replaced once
 * the touch movement ends.
 */
package com.pelmelin.nfc.carousel;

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
import com.pelmelin.core.animations.AnimatablePassport;
import com.pelmelin.core.animations.AnimatablePhone;
import com.pelmelin.core.animations.TouchPointLocation;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.location.NfcLocationHelper;

import nl.galtatia.nfcjmrtd.NFCLocation.NFCLocationManager;
import nl.galtatia.nfcjmrtd.NFCLocation.NFCLocationManager.DocumentNFCLocation;

public class PhoneTouchInstruction extends CarouselInstruction {

    public PhoneTouchInstruction(@NonNull Context context, int maxRepeats) {
        super(context, maxRepeats);
    }

    @Override
    protected void init(@NonNull Context context) {
        super.init(context);
        // A null stored type is treated as a passport. start repeats the same lookup, so the
        // document built here and the tip chosen there match as long as the stored type does not
        // change between the two calls.
        InternalDocumentType internalDocumentType = ReadIDData.getInternalDocumentType() != null
                ? ReadIDData.getInternalDocumentType()
                : InternalDocumentType.PASSPORT;

        AnimatableDocument document;
        switch (internalDocumentType) {
            case ID_CARD:
                document = createIdCardDocument(context);
                break;
            case DRIVERS_LICENSE:
                document = createDriversLicenseDocument(context);
                break;
            case PASSPORT:
            default:
                document = createPassportDocument(context);
                break;
        }

        AnimatablePhone phone = createPhone(context);

        // The phone moves so its touch point meets the document's, using the offsets set in
        // createPhone and in the document builders.
        AnimatorSet touch = phone.moveWithTouchPointTo(document);
        // The tip switches once the phone has arrived, so the per-type tip set in start covers
        // only the approach.
        touch.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setBottomTip(R.string.readid_carousel_general_keep_still);
            }
        });

        // The sequence is a 100 ms pause, 2000 ms approach, 500 ms pause, 3000 ms and 2000 ms
        // artwork swaps, then a 1 ms trailing step, 7601 ms per run. The ofInt(1) steps only hold
        // time.
        instruction.playSequentially(
                ValueAnimator.ofInt(1)
                        .setDuration(100),
                touch
                        .setDuration(2000),
                ValueAnimator.ofInt(1)
                        .setDuration(500),
                phone.replaceFrontImageResource(R.drawable.readid_svg_phone_front_sideview_read)
                        .setDuration(3000),
                phone.replaceFrontImageResource(R.drawable.readid_svg_phone_front_sideview_check)
                        .setDuration(2000),
                ValueAnimator.ofInt(1)
                        .setDuration(1)
        );
    }

    @Override
    public void start() {
        super.start();

        // This uses the same null-to-passport fallback as init, and any type not listed also gets
        // the passport tip through default.
        InternalDocumentType internalDocumentType = ReadIDData.getInternalDocumentType() != null
                ? ReadIDData.getInternalDocumentType()
                : InternalDocumentType.PASSPORT;

        switch (internalDocumentType) {
            case ID_CARD:
                setBottomTip(R.string.readid_carousel_id_card_keep);
                break;
            case DRIVERS_LICENSE:
                setBottomTip(R.string.readid_carousel_drivers_license_keep);
                break;
            case PASSPORT:
            default:
                setBottomTip(R.string.readid_carousel_passport_keep);
                break;
        }
    }

    /**
     * Builds and registers the side-view phone. Its touch point offsets come from the device NFC
     * location, which is read once here.
     */
    @NonNull
    private AnimatablePhone createPhone(@NonNull Context context) {
        AnimatablePhone phone = new AnimatablePhone(context);

        phone.setInitialFrontImageResource(R.drawable.readid_svg_phone_front_sideview);
        phone.setInitialImageWidthPercentage(0.6F);
        phone.setInitialTranslationXPercentage(-0.07F);
        phone.setInitialTranslationYPercentage(-0.2F);
        phone.setInitialTouchPointWidthPercentage(0.0F);

        final NFCLocationManager.DeviceNFCLocation deviceLocation = NfcLocationHelper.getDeviceNfcLocation(context);
        // The anonymous location captures deviceLocation, so each getter returns a fixed value for
        // this phone. For example, BACK_TOP_LEFT yields X 0.65 and Y 0.5, while BACK_BOTTOM_MIDDLE
        // yields X -0.4 and Y -0.15.
        phone.setTouchPointLocation(new TouchPointLocation() {
            @Override
            public float getOffsetXPercentage() {
                // FRONT_TOP_LEFT shares the X offset of BACK_TOP_RIGHT. Locations not listed here
                // fall through to 0.
                switch (deviceLocation) {
                    case BACK_TOP_LEFT:
                        return 0.65F;
                    case BACK_TOP_MIDDLE:
                        return 0.75F;
                    case BACK_TOP_RIGHT:
                    case FRONT_TOP_LEFT:
                        return 0.85F;
                    case BACK_ABOVE_MIDDLE_LEFT:
                        return 0.4F;
                    case BACK_ABOVE_MIDDLE:
                        return 0.5F;
                    case BACK_ABOVE_MIDDLE_RIGHT:
                        return 0.6F;
                    case BACK_MIDDLE_LEFT:
                        return -0.1F;
                    case BACK_MIDDLE_RIGHT:
                        return 0.1F;
                    case BACK_BOTTOM_LEFT:
                    case BACK_BOTTOM_MIDDLE:
                    case BACK_BOTTOM_RIGHT:
                        return -0.4F;
                    default:
                        return 0.0F;
                }
            }
            @Override
            public float getOffsetYPercentage() {
                // Left-side locations give 0.5, right-side ones and FRONT_TOP_LEFT give -0.6, and
                // middle ones or any other value give -0.15.
                switch (deviceLocation) {
                    case BACK_TOP_LEFT:
                    case BACK_ABOVE_MIDDLE_LEFT:
                    case BACK_MIDDLE_LEFT:
                    case BACK_BOTTOM_LEFT:
                        return 0.5F;
                    case BACK_TOP_RIGHT:
                    case FRONT_TOP_LEFT:
                    case BACK_ABOVE_MIDDLE_RIGHT:
                    case BACK_MIDDLE_RIGHT:
                    case BACK_BOTTOM_RIGHT:
                        return -0.6F;
                    case BACK_TOP_MIDDLE:
                    case BACK_ABOVE_MIDDLE:
                    case BACK_BOTTOM_MIDDLE:
                    default:
                        return -0.15F;
                }
            }
        });
        addAnimatableObject(phone);

        return phone;
    }

    /**
     * Chooses the passport's artwork and touch point from the document NFC location, and its
     * horizontal start from the device location as well.
     */
    @NonNull
    private AnimatableDocument createPassportDocument(@NonNull Context context) {
        final DocumentNFCLocation location = NfcLocationHelper.getDocumentNfcLocation(context);
        final NFCLocationManager.DeviceNFCLocation deviceLocation = NfcLocationHelper.getDeviceNfcLocation(context);

        AnimatablePassport passport = new AnimatablePassport(context);

        // An inner-back chip uses the open side-view artwork at width 0.5 with a touch point Y
        // offset of 0.65. Any other location uses the closed artwork at width 0.6 with the touch
        // point at Y -0.2.
        if(location == DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
            passport.setInitialImageWidthPercentage(0.5F);
            passport.setInitialFrontImageResource(R.drawable.readid_svg_passport_front_sideview_open);
            float touchPointOffsetYPercentage = 0.65F;
            passport.setTouchPointLocation(0, touchPointOffsetYPercentage);
        } else {
            passport.setInitialImageWidthPercentage(0.6F);
            passport.setInitialFrontImageResource(R.drawable.readid_svg_passport_front_sideview);
            // Only PASSPORT_FRONT_LOW shifts the touch point sideways, to -0.30.
            float touchPointOffsetXPercentage = location == NFCLocationManager.DocumentNFCLocation.PASSPORT_FRONT_LOW ? -0.30F : 0.0F;
            passport.setTouchPointLocation(touchPointOffsetXPercentage, -0.2F);
        }

        passport.setInitialBackImageResource(0);
        passport.setInitialTouchPointWidthPercentage(0.0F);
        // This 0.07 is the default start, and the block below may override it.
        passport.setInitialTranslationXPercentage(0.07F);
        // A front-low chip with the phone's reader in the top or above-middle back rows starts at
        // 0.17 instead. For example, PASSPORT_FRONT_LOW with BACK_TOP_MIDDLE gives a touch point
        // of (-0.30, -0.2) and a start of 0.17, while with BACK_BOTTOM_LEFT the start stays 0.07.
        if(location == DocumentNFCLocation.PASSPORT_FRONT_LOW) {
            switch (deviceLocation) {
                case BACK_TOP_LEFT:
                case BACK_TOP_MIDDLE:
                case BACK_TOP_RIGHT:
                case BACK_ABOVE_MIDDLE_LEFT:
                case BACK_ABOVE_MIDDLE:
                case BACK_ABOVE_MIDDLE_RIGHT:
                    passport.setInitialTranslationXPercentage(0.17F);
                    break;
                default:
                    break;
            }
        }
        addAnimatableObject(passport);

        return passport;
    }

    /**
     * The ID card and driving licence builders differ only in artwork. Both use width 0.35, a
     * start of 0.07 and a fixed touch point (0, -0.2), and neither reads the NFC locations.
     */
    @NonNull
    private AnimatableDocument createIdCardDocument(@NonNull Context context) {
        AnimatableIdCard idCard = new AnimatableIdCard(context);

        idCard.setInitialFrontImageResource(R.drawable.readid_svg_id_card_front_sideview);
        idCard.setInitialBackImageResource(0);
        idCard.setInitialImageWidthPercentage(0.35F);
        idCard.setInitialTranslationXPercentage(0.07F);
        idCard.setInitialTouchPointWidthPercentage(0.0F);

        idCard.setTouchPointLocation(0.0F, -0.2F);

        addAnimatableObject(idCard);

        return idCard;
    }

    @NonNull
    private AnimatableDocument createDriversLicenseDocument(@NonNull Context context) {
        AnimatableDriversLicense driversLicense = new AnimatableDriversLicense(context);

        driversLicense.setInitialFrontImageResource(R.drawable.readid_svg_drivers_license_front_sideview);
        driversLicense.setInitialBackImageResource(0);
        driversLicense.setInitialImageWidthPercentage(0.35F);
        driversLicense.setInitialTranslationXPercentage(0.07F);
        driversLicense.setInitialTouchPointWidthPercentage(0.0F);

        driversLicense.setTouchPointLocation(0.0F, -0.2F);

        addAnimatableObject(driversLicense);

        return driversLicense;
    }

}
