package com.pelmelin.core.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmelin.core.R;

/**
 * The {@link AnimatableOpenablePassport} class :
 *      - implement a class allowing to animate an openable passport.
 *
 */
@Keep
public class AnimatableOpenablePassport extends AnimatablePassport {

    // MARK: - Views
    @Nullable
    protected ImageView pageImage;
    @Nullable
    protected ImageView backCoverImage;

    // MARK: - Configuration Attributes
    private int pageImageResource;
    private int backCoverImageResource;

    // MARK: - Life Cycle

    public AnimatableOpenablePassport(@NonNull Context context) {
        super(context);
    }

    public AnimatableOpenablePassport(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatableOpenablePassport(@NonNull Context context, @Nullable AttributeSet attrs,
                                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adds the data page and the inner back cover on top of the views the parent creates. If the
     * parent made no content view or front view, neither is created and both stay null.
     */
    @Override
    protected void init(@NonNull Context context) {
        super.init(context);
        if (contentView == null || frontImage == null) {
            return;
        }

        // One LayoutParams instance is shared by the front, page and back cover views, so changing
        // it resizes all three.
        final ViewGroup.LayoutParams pageImageLayoutParams = frontImage.getLayoutParams();

        pageImage = new ImageView(context);
        pageImage.setAdjustViewBounds(true);
        pageImage.setScaleType(ImageView.ScaleType.FIT_XY);
        pageImage.setLayoutParams(pageImageLayoutParams);
        // Draw order follows the add order until reset() assigns elevations.
        contentView.addView(pageImage);

        backCoverImage = new ImageView(context);
        backCoverImage.setAdjustViewBounds(true);
        backCoverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        backCoverImage.setLayoutParams(pageImageLayoutParams);
        contentView.addView(backCoverImage);

        // These replace the resources set by AnimatablePassport.init, and the page and back cover
        // resources are applied by reset().
        setInitialFrontImageResource(R.drawable.readid_svg_passport_front);
        setInitialPageImageResource(R.drawable.readid_svg_passport_data_page);
        setInitialBackCoverImageResource(R.drawable.readid_svg_passport_back_inner);
        setInitialBackImageResource(R.drawable.readid_svg_passport_back);
    }

    @Override
    protected void reset() {
        super.reset();
        // Does nothing unless every view exists, the touch point included.
        if (frontImage == null || backImage == null || pageImage == null || backCoverImage == null
                || touchPoint == null) {
            return;
        }

        // Reset the resources
        pageImage.setImageResource(pageImageResource);
        backCoverImage.setImageResource(backCoverImageResource);

        // Reset the elevation
        frontImage.setElevation(3.0f);
        // Closed stack from top to bottom: front 3, page 2, touch point 1, back cover 0, back -1.
        // open() drops the front to 1 and lifts the touch point to 3 while the page stays at 2.
        pageImage.setElevation(2.0f);
        touchPoint.setElevation(1.0f);
        backCoverImage.setElevation(0.0f);
        backImage.setElevation(-1.0f);

        // Reset the camera distance
        pageImage.setCameraDistance(CAMERA_DISTANCE);
        // A large camera distance limits perspective stretching while the views rotate around Y.
        backCoverImage.setCameraDistance(CAMERA_DISTANCE);

        // Reset the X pivots
        frontImage.setPivotX(0.0f);
        // The pivot sits on the left edge, so a rotation of -180 flips a page over that edge like
        // a spine.
        pageImage.setPivotX(0.0f);
        // Example: touchPointWidth 100, mainImageWidth 400 and no translation give a pivot of 250,
        // which is 200 right of the touch point's center.
        touchPoint.setPivotX((touchPointWidth / 2.0f + mainImageWidth / 2.0f)
                - touchPoint.getTranslationX());
        backCoverImage.setPivotX(0.0f);
        backImage.setPivotX(0.0f);

        // Reset the Y pivots
        frontImage.setPivotY(mainImageHeight);
        pageImage.setPivotY(mainImageHeight);
        touchPoint.setPivotY((touchPointWidth / 2.0f + mainImageHeight / 2.0f)
                - touchPoint.getTranslationY());
        backCoverImage.setPivotY(mainImageHeight);
        backImage.setPivotY(mainImageHeight);

        // Reset the rotation around Y
        frontImage.setRotationY(0.0f);
        pageImage.setRotationY(0.0f);
        // Starts turned over; open() rotates it to 0 together with the cover.
        touchPoint.setRotationY(180.0f);

        // Reset the X translations
        frontImage.setTranslationX(mainImageWidth);
        // Every layer starts one image width to the right, so a page flipped over its left edge
        // lands in the space to its left.
        pageImage.setTranslationX(mainImageWidth);
        backCoverImage.setTranslationX(mainImageWidth);
        backImage.setTranslationX(mainImageWidth);

        // Reset the Y translations
        frontImage.setTranslationY(0.0f);
        pageImage.setTranslationY(0.0f);
        backCoverImage.setTranslationY(0.0f);
        backImage.setTranslationY(0.0f);
    }

    // MARK: - Internal Methods

    /**
     * Set the initial page resource ({@link #reset()} will reuse that resource each
     * time the view goes through it).
     *
     * @param pageResource : The initial page resource of that view.
     */
    public void setInitialPageImageResource(@DrawableRes int pageResource) {
        // Only stored here; the shown page changes on the next reset().
        pageImageResource = pageResource;
    }

    /**
     * Set the initial back cover image resource ({@link #reset()} will reuse that
     * resource each time the view goes through it).
     *
     * @param backCoverImageResource : The initial back cover image resource of that view.
     */
    public void setInitialBackCoverImageResource(@DrawableRes int backCoverImageResource) {
        this.backCoverImageResource = backCoverImageResource;
    }

    /**
     * Method allowing to switch from the {@link #pageImage}'s resource to another.
     *
     * @param resId : The resource id of the new {@link #pageImage}.
     * @return An {@link AnimatorSet} responsible for the animated switch.
     */
    @NonNull
    public AnimatorSet replacePageImageResource(@DrawableRes int resId) {
        // The stored initial resource is not updated, so the next reset() restores it.
        return replaceImageResource(pageImage, resId);
    }

    /**
     * Method allowing to switch from the {@link #backCoverImage}'s resource to another.
     *
     * @param resId : The resource id of the new {@link #backCoverImage}.
     * @return An {@link AnimatorSet} responsible for the animated switch.
     */
    @NonNull
    public AnimatorSet replaceBackCoverImageResource(@DrawableRes int resId) {
        return replaceImageResource(backCoverImage, resId);
    }

    /**
     * @return An {@link AnimatorSet} allowing to animate the opening of that
     *         {@link AnimatableOpenablePassport}.
     */
    @SuppressWarnings("JavaDoc")
    @NonNull
    public AnimatorSet open() {
        final AnimatorSet result = new AnimatorSet();
        result.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Moves the pivot back to the touch point's center once the set ends. close()
                // reuses this set, so this also runs after closing.
                if (touchPoint != null) {
                    touchPoint.setPivotX(touchPointWidth / 2.0f);
                    touchPoint.setPivotY(touchPointWidth / 2.0f);
                }
            }
        });
        // The page keeps elevation 2 while the front goes from 3 to 1 and the touch point from 1
        // to 3, so they swap sides around it.
        result.playTogether(
                ObjectAnimator.ofFloat(frontImage, View.ROTATION_Y, 0.0f, -180.0f),
                ObjectAnimator.ofFloat(frontImage, "elevation", 3.0f, 1.0f),

                ObjectAnimator.ofFloat(pageImage, View.ROTATION_Y, 0.0f, -180.0f),
                ObjectAnimator.ofFloat(pageImage, "elevation", 2.0f, 2.0f),

                ObjectAnimator.ofFloat(touchPoint, View.ROTATION_Y, 180.0f, 0.0f),
                ObjectAnimator.ofFloat(touchPoint, "elevation", 1.0f, 3.0f)
        );
        return result;
    }

    /**
     * @return An {@link AnimatorSet} allowing to animate the closing of that
     *         {@link AnimatableOpenablePassport}.
     */
    @SuppressWarnings("JavaDoc")
    @NonNull
    public AnimatorSet close() {
        // Plays open() backwards: with 1 - input, every value runs from its end back to its start.
        final AnimatorSet result = open();
        result.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                return 1.0f - input;
            }
        });
        return result;
    }

}
