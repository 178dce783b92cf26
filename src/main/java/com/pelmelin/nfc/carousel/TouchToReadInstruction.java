/*
 * Animates a document and a phone whose NFC touch points meet, then runs the phone's sound, sweep
 * and checkmark animators. The document type comes from stored data with a passport fallback. The
 * document NFC location chooses the passport variant and both touch points, and the device NFC
 * location decides whether the phone or the document flips and whether the phone's flip() is
 * applied. The document is aligned top-left and the phone bottom-right. start sets the top tip,
 * and the end of the sound step replaces it.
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
import com.pelmelin.core.animations.AnimatableObject;
import com.pelmelin.core.animations.AnimatablePassport;
import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.animations.TouchPointLocation;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.location.NfcLocationHelper;

import nl.galtatia.nfcjmrtd.NFCLocation.NFCLocationManager.DeviceNFCLocation;
import nl.galtatia.nfcjmrtd.NFCLocation.NFCLocationManager.DocumentNFCLocation;

public class TouchToReadInstruction extends InstructionView {
    public TouchToReadInstruction(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(@NonNull Context context) {
        super.init(context);
        AnimatableDocument document;

        final DocumentNFCLocation location = NfcLocationHelper.getDocumentNfcLocation(context);

        InternalDocumentType internalDocumentType = ReadIDData.getInternalDocumentType() != null
                ? ReadIDData.getInternalDocumentType()
                : InternalDocumentType.PASSPORT;

        switch (internalDocumentType) {
            case ID_CARD:
                document = createIdCardDocument(location);
                break;
            case DRIVERS_LICENSE:
                document = createDriversLicenseDocument(location);
                break;
            case PASSPORT:
            default:
                document = createPassportDocument(location);
                break;
        }

        document.setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT);

        final DeviceNFCLocation deviceLocation = NfcLocationHelper.getDeviceNfcLocation(context);
        final CarouselPhoneAnimation nfcPhone = createNfcPhone(deviceLocation, location);

        // All step sets are created up front so the sequence below has a fixed shape. Any set the
        // branches leave empty adds no time to a run.
        AnimatorSet open = new AnimatorSet();
        AnimatorSet blink = new AnimatorSet();

        blink.playTogether(
                nfcPhone.blinkTouchPoint(),
                document.blinkTouchPoint()
        );

        AnimatorSet flipDocument = new AnimatorSet();
        AnimatorSet flipPhone = new AnimatorSet();
        AnimatorSet touch = new AnimatorSet();
        // Each object moves halfway towards the other's touch point.
        touch.playTogether(
                nfcPhone.moveWithTouchPointHalfwayTo(document),
                document.moveWithTouchPointHalfwayTo(nfcPhone)
        );

        // This mirrors the remap in createNfcPhone. Unless the reader is FRONT_TOP_LEFT with a
        // non-inner-back document, the phone flips. Otherwise the phone gets elevation -1 and, for
        // passports only, the document flips. For example, FRONT_TOP_LEFT with PASSPORT_FRONT_LOW
        // flips the passport, while FRONT_TOP_LEFT with PASSPORT_INNER_BACK_MIDDLE flips the
        // phone.
        if(deviceLocation != DeviceNFCLocation.FRONT_TOP_LEFT
            || location == DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
            flipPhone.play(nfcPhone
                    .flipHorizontal(false)
                    .setDuration(3000)
            );
        } else {
            nfcPhone.setElevation(-1.0f);
            if(internalDocumentType == InternalDocumentType.PASSPORT) {
                flipDocument.play(document
                        .flipHorizontal(true)
                        .setDuration(3000)
                );
            }
        }

        // Only a passport with an inner-back chip is built as CarouselPassportOpenAnimation. Only
        // then does the open step get 3000 ms, and the touch set gains moves towards the canvas
        // centre that play alongside the halfway moves.
        if(document instanceof CarouselPassportOpenAnimation) {
            CarouselPassportOpenAnimation passport = (CarouselPassportOpenAnimation)document;
            open.play(passport.open()
                    .setDuration(3000)
            );

            touch.playTogether(
                    nfcPhone.moveWithTouchPointToCanvasCenter(0.0f),
                    document.moveWithTouchPointToCanvasCenter(0.0f)
            );
        }

        // Once the sound step ends, the top tip changes to the hold-together text.
        Animator sound = nfcPhone
                .createSoundAnimator();
        sound.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setTopTip(R.string.readid_hold_together);
            }
        });

        // The sequence is a 1000 ms pause, an optional 3000 ms open, a 1000 ms blink, at most one
        // 3000 ms flip, a 3000 ms touch, 1000 ms sound, 3000 ms sweep, a 300 ms pause, a 3000 ms
        // checkmark and a 1 ms trailing step.
        instruction.playSequentially(
                ValueAnimator.ofInt(1)
                        .setDuration(1000),
                open,
                blink
                        .setDuration(1000),
                flipDocument,
                flipPhone,
                touch
                        .setDuration(3000),
                sound
                        .setDuration(1000),
                nfcPhone.createSweepAnimator()
                        .setDuration(3000),
                ValueAnimator.ofInt(1)
                        .setDuration(300),
                nfcPhone.createCheckmarkAnimator()
                        .setDuration(3000),
                ValueAnimator.ofInt(1)
                        .setDuration(1)
        );
    }

    @Override
    public void start() {
        super.start();
        setTopTip(R.string.readid_touch_to_read);
    }

    /**
     * For an inner-back passport, a FRONT_TOP_LEFT reader is treated as BACK_TOP_RIGHT, so flip()
     * is applied and the phone gets that location. The reassignment changes only this parameter,
     * so init still sees the original value.
     */
    @NonNull
    private CarouselPhoneAnimation createNfcPhone(@NonNull DeviceNFCLocation deviceLocation,
                                                  @NonNull DocumentNFCLocation documentLocation) {
        if(deviceLocation == DeviceNFCLocation.FRONT_TOP_LEFT
            && documentLocation == DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
            deviceLocation = DeviceNFCLocation.BACK_TOP_RIGHT;
        }

        CarouselPhoneAnimation phone = new CarouselPhoneAnimation(getContext());
        phone.setCanvasAlignment(AnimatableObject.CanvasAlignment.BOTTOM_RIGHT);
        // An inner-back passport draws the phone at 0.8 scale, the same scale as the open
        // passport.
        if(documentLocation == DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
            phone.setContentScaleFactor(0.8F);
        }

        if(deviceLocation != DeviceNFCLocation.FRONT_TOP_LEFT) {
            phone.flip();
        }

        phone.setNFCLocation(deviceLocation);

        addAnimatableObject(phone);

        return phone;
    }

    /**
     * An inner-back chip gets the passport that can open, at 0.8 scale, and any other location
     * gets a plain passport.
     */
    @NonNull
    private AnimatableDocument createPassportDocument(@NonNull DocumentNFCLocation location) {
        AnimatablePassport passport;

        if(location == DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
            passport = new CarouselPassportOpenAnimation(getContext());
            passport.setContentScaleFactor(0.8F);
        } else {
            passport = new AnimatablePassport(getContext());
        }

        passport.setTouchPointLocation(createTouchPointLocation(location));

        addAnimatableObject(passport);

        return passport;
    }

    @NonNull
    private AnimatableDocument createIdCardDocument(@NonNull DocumentNFCLocation location) {
        AnimatableIdCard idCard = new AnimatableIdCard(getContext());

        idCard.setTouchPointLocation(createTouchPointLocation(location));

        addAnimatableObject(idCard);

        return idCard;
    }

    @NonNull
    private AnimatableDocument createDriversLicenseDocument(@NonNull DocumentNFCLocation location) {
        AnimatableDriversLicense driversLicense = new AnimatableDriversLicense(getContext());

        driversLicense.setTouchPointLocation(createTouchPointLocation(location));

        addAnimatableObject(driversLicense);

        return driversLicense;
    }

    /**
     * The offsets are fixed by the document location: PASSPORT_INNER_BACK_MIDDLE gives (2, 0),
     * PASSPORT_FRONT_LOW gives (0, 0.4), and anything else gives (0, 0). ID cards and driving
     * licences use the same mapping.
     */
    @NonNull
    private TouchPointLocation createTouchPointLocation(@NonNull final DocumentNFCLocation location) {
        return new TouchPointLocation() {
            @Override
            public float getOffsetXPercentage() {
                switch (location) {
                    case PASSPORT_INNER_BACK_MIDDLE:
                        return 2;
                    case PASSPORT_FRONT_LOW:
                    default:
                        return 0.0F;
                }
            }
            @Override
            public float getOffsetYPercentage() {
                switch (location) {
                    case PASSPORT_FRONT_LOW:
                        return 0.4F;
                    case PASSPORT_INNER_BACK_MIDDLE:
                    default:
                        return 0.0F;
                }
            }
        };
    }

}
