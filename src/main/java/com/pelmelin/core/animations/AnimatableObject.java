package com.pelmelin.core.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmelin.core.R;

/**
 * Base view that stages a document image inside contentView, with a front face, a back face and a
 * touch point. Sizes are fractions of the instruction canvas and only take effect in
 * setInstructionCanvasSize. Every animation method returns a set whose target values are read when
 * the set starts. That lets sets be chained in sequence, each continuing from where the previous
 * one left the view.
 */
@Keep
public abstract class  AnimatableObject extends RelativeLayout {

    protected static final float CAMERA_DISTANCE = 10000;

    /**
     * mainImageWidth and touchPointWidth are derived from the canvas size. mainImageHeight comes
     * from the front drawable's measured aspect ratio in onMeasure.
     */
    protected float mainImageWidth;
    protected float mainImageHeight;
    protected float instructionCanvasWidth;
    protected float instructionCanvasHeight;
    protected float touchPointWidth;

    @Nullable
    protected  RelativeLayout contentView;

    @Nullable
    protected ImageView frontImage;
    @Nullable
    protected ImageView backImage;
    @Nullable
    protected ImageView touchPoint;

    @DrawableRes
    private int frontImageResource;
    @DrawableRes
    private int backImageResource;
    @DrawableRes
    private int touchPointImageResource;

    /**
     * Defaults to 0, so the front and back images stay zero-width unless a value is set before the
     * canvas size is applied.
     */
    private float initialImageWidthPercentage;
    private float initialTranslationXPercentage = 0.0f;
    private float initialTranslationYPercentage = 0.0f;
    /**
     * These are fractions, not percents. With a 1000 px canvas and both scale factors at 1, 0.175
     * gives a 175 px touch point.
     */
    private float initialTouchPointWidthPercentage = 0.175f;
    private float contentScaleFactor = 1.0f;
    private float touchPointScaleFactor = 1.0f;

    @NonNull
    private CanvasAlignment canvasAlignment = CanvasAlignment.CENTER;
    @Nullable
    private TouchPointLocation touchPointLocation;
    private boolean resetOnNextMeasure;

    /**
     * Each constructor calls init after the superclass is built. An override of init therefore
     * runs before any subclass constructor body or subclass field initializer.
     */
    public AnimatableObject(@NonNull Context context) {
        super(context);
        init(context);
    }

    public AnimatableObject(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnimatableObject(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * This method initializes the class.
     *
     * @param context the context of this view.
     */
    protected void init(@NonNull Context context) {

        // contentView is centred in this view and later sized to the whole canvas. The
        // translations in reset are therefore measured from the canvas centre.
        RelativeLayout.LayoutParams contentViewLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentView = new RelativeLayout(context);
        contentView.setLayoutParams(contentViewLp);

        // Width 0 hides the images until setInstructionCanvasSize assigns a width. WRAP_CONTENT
        // height with adjustViewBounds lets the height follow the drawable's aspect ratio.
        // backImage reuses this same params object, so any width given to frontImage also applies
        // to backImage.
        RelativeLayout.LayoutParams imageViewLp = new RelativeLayout.LayoutParams(
                0, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        frontImage = new ImageView(context);
        frontImage.setAdjustViewBounds(true);
        frontImage.setScaleType(ImageView.ScaleType.FIT_XY);
        frontImage.setLayoutParams(imageViewLp);
        frontImage.setCameraDistance(CAMERA_DISTANCE);
        contentView.addView(frontImage);

        // Added after frontImage, so at equal elevation it would draw on top. reset gives
        // frontImage the higher elevation.
        backImage = new ImageView(context);
        backImage.setAdjustViewBounds(true);
        backImage.setScaleType(ImageView.ScaleType.FIT_XY);
        backImage.setLayoutParams(imageViewLp);
        backImage.setCameraDistance(CAMERA_DISTANCE);
        contentView.addView(backImage);

        // Separate params, so the touch point is sized independently of the two images.
        RelativeLayout.LayoutParams touchPointLp = new RelativeLayout.LayoutParams(
                0, RelativeLayout.LayoutParams.WRAP_CONTENT);
        touchPointLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        touchPoint = new ImageView(context);
        touchPoint.setAdjustViewBounds(true);
        touchPoint.setScaleType(ImageView.ScaleType.FIT_XY);
        touchPoint.setLayoutParams(touchPointLp);
        touchPoint.setCameraDistance(CAMERA_DISTANCE);
        contentView.addView(touchPoint);
        // Default drawable. A subclass can replace it after calling super.init; like the others,
        // it is only applied by reset.
        setInitialTouchPointImageResource(R.drawable.readid_svg_touchpoint);

        addView(contentView);
    }

    /**
     * This method resets the {@link AnimatableObject} to its initial values.
     */
    protected void reset() {
        if (touchPoint != null) {
            touchPoint.setImageResource(touchPointImageResource);
            // The elevations stack the touch point (4) over the front (2) over the back (0).
            // flipHorizontal negates the first two, which leaves the back on top after a flip.
            touchPoint.setElevation(4f);
            // Offsets are fractions of half the image size, so 1 reaches the edge. On an 800 px
            // wide image, an X offset of 0.5 places the touch point 200 px right of centre.
            // Without a location it stays centred.
            touchPoint.setTranslationX(mainImageWidth / 2 * (touchPointLocation == null ? 0 : touchPointLocation.getOffsetXPercentage()));
            touchPoint.setTranslationY(mainImageHeight / 2 * (touchPointLocation == null ? 0 : touchPointLocation.getOffsetYPercentage()));
            touchPoint.setScaleX(1);
            touchPoint.setScaleY(1);
            touchPoint.setAlpha(1);
        }

        if (frontImage != null) {
            frontImage.setImageResource(frontImageResource);
            frontImage.setElevation(2f);
        }

        if (backImage != null) {
            backImage.setImageResource(backImageResource);
            backImage.setElevation(0);
        }

        float translationX = 0;
        float translationY = 0;

        // CENTER leaves both translations at 0. The other cases push the image into that canvas
        // corner, keeping a margin of 10% of the canvas. Example with a 1000 px canvas and a 600
        // px image: TOP_LEFT gives -(400) / 2 + 100 = -100, so the image's left edge sits at 100
        // px.
        switch (canvasAlignment) {
            case TOP_LEFT: {
                translationX =
                        -(instructionCanvasWidth - mainImageWidth) / 2
                        + getRequiredMarginLeft();
                translationY =
                        -(instructionCanvasHeight - mainImageHeight) / 2
                        + getRequiredMarginTop();
                break;
            }
            case BOTTOM_RIGHT: {
                translationX =
                        (instructionCanvasWidth - mainImageWidth) / 2
                        - getRequiredMarginRight();
                translationY =
                        (instructionCanvasHeight - mainImageHeight) / 2
                        - getRequiredMarginBottom();
                break;
            }
        }

        if (contentView != null) {
            // The initial translation fractions are added on top of the alignment offset; 0.1 on a
            // 1000 px canvas shifts a further 100 px. Rotation and scale left by earlier
            // animations are cleared here.
            contentView.setTranslationX(translationX + initialTranslationXPercentage * instructionCanvasWidth);
            contentView.setTranslationY(translationY + initialTranslationYPercentage * instructionCanvasHeight);
            contentView.setRotation(0);
            contentView.setRotationY(0);
            contentView.setScaleX(1);
            contentView.setScaleY(1);
        }

        // Each reset shows the view, whatever visibility was set before.
        setVisibility(VISIBLE);
    }

    /**
     * This method sets the initial front image resource for the front side of the {@link AnimatableObject}.
     *
     * @param frontImageResource The initial resource for the front image.
     */
    public void setInitialFrontImageResource(@DrawableRes int frontImageResource) {
        // Stored only, as with the other initial image setters. Nothing changes on screen until
        // the next reset.
        this.frontImageResource = frontImageResource;
    }

    /**
     * This method sets the initial back image resource for the back side of the {@link AnimatableObject}.
     *
     * @param backImageResource The initial resource for the back image.
     */
    public void setInitialBackImageResource(@DrawableRes int backImageResource) {
        this.backImageResource = backImageResource;
    }

    /**
     * This method sets the initial touch point image resource.
     *
     * @param touchPointImageResource The initial resource for the touch point image.
     */
    public void setInitialTouchPointImageResource(@DrawableRes int touchPointImageResource) {
        this.touchPointImageResource = touchPointImageResource;
    }

    /**
     * This method sets the initial image width in percentage of the image.
     * This is a percentage of the instruction canvas width and is independent of the document's real width.
     *
     * @param initialImageWidthPercentage The initial image width in a percentage {0-1.0f}.
     */
    public void setInitialImageWidthPercentage(float initialImageWidthPercentage) {
        // Read only inside setInstructionCanvasSize, which returns early when the size is
        // unchanged. The same holds for the touch point width and both scale factors, so set them
        // before the size is first applied.
        this.initialImageWidthPercentage = initialImageWidthPercentage;
    }

    /**
     * This method sets the initial translation X percentage.
     * This is a percentage of the instruction canvas width and is independent of the document's real width.
     *
     * @param initialTranslationXPercentage A percentage of the initial translation on the X-axis {0-1.0f}.
     */
    public void setInitialTranslationXPercentage(float initialTranslationXPercentage) {
        // Read on every reset, so a change shows the next time reset runs.
        this.initialTranslationXPercentage = initialTranslationXPercentage;
    }

    /**
     * This method sets the initial translation Y percentage.
     * This is a percentage of the instruction canvas height and is independent of the document's real height.
     *
     * @param initialTranslationYPercentage A percentage of the initial translation on the Y-axis {0-1.0f}.
     */
    public void setInitialTranslationYPercentage(float initialTranslationYPercentage) {
        this.initialTranslationYPercentage = initialTranslationYPercentage;
    }

    /**
     * This method sets the initial touch point width in a percentage.
     * This is a percentage of the instruction canvas width and is independent of the document's real width.
     *
     * @param initialTouchPointWidthPercentage The percentage of the touch point image width {0-1.0f}.
     */
    public void setInitialTouchPointWidthPercentage(float initialTouchPointWidthPercentage) {
        this.initialTouchPointWidthPercentage = initialTouchPointWidthPercentage;
    }

    /**
     * This method sets the {@link TouchPointLocation}.
     *
     * @param touchPointLocation The {@link TouchPointLocation} with the location of the touch point.
     */
    public void setTouchPointLocation(@NonNull TouchPointLocation touchPointLocation){
        this.touchPointLocation = touchPointLocation;
    }

    /**
     * This method sets the {@link TouchPointLocation}.
     *
     * @param offsetX The X-axis offset of the touch point image.
     * @param offsetY The Y-axis offset of the touch point image.
     */
    public void setTouchPointLocation(float offsetX, float offsetY){
        // Both offsets are fractions of half the image size, as used in reset.
        this.touchPointLocation = new TouchPointLocation() {
            @Override
            public float getOffsetXPercentage() {
                return offsetX;
            }

            @Override
            public float getOffsetYPercentage() {
                return offsetY;
            }
        };
    }

    /**
     * This method sets a scale factor for the content view.
     *
     * @param contentScaleFactor The factor to scale the content view with.
     */
    public void setContentScaleFactor(float contentScaleFactor) {
        // Multiplies both the image width and the touch point width, so the touch point keeps its
        // size relative to the image.
        this.contentScaleFactor = contentScaleFactor;
    }

    /**
     * This method sets a scale factor for the touch point.
     *
     * @param touchPointScaleFactor The factor to scale the touch point with.
     */
    public void setTouchPointScaleFactor(float touchPointScaleFactor) {
        // Affects only the touch point width, not the images.
        this.touchPointScaleFactor = touchPointScaleFactor;
    }

    /**
     * This method sets the alignment of the canvas.
     * This ensures that the views will always be aligned to certain borders of the canvas.
     *
     * @param canvasAlignment The alignment type of the canvas ({@link CanvasAlignment}).
     */
    public void setCanvasAlignment(@NonNull CanvasAlignment canvasAlignment) {
        // Used by reset. The aligned sides get a margin of 10% of the canvas.
        this.canvasAlignment = canvasAlignment;
    }

    /**
     * This method sets the size of the instruction canvas.
     *
     * @param instructionCanvasWidth The width of the canvas.
     * @param instructionCanvasHeight The height of the canvas.
     */
    void setInstructionCanvasSize(int instructionCanvasWidth, int instructionCanvasHeight) {

        // An unchanged size skips the reset, so a pose left by animations is kept. It also means
        // changed fractions or scale factors wait for a size change. This view must already have
        // layout params, for example from being added to a parent, because they are written below.
        if (instructionCanvasWidth == this.instructionCanvasWidth &&
                instructionCanvasHeight == this.instructionCanvasHeight) {
            return;
        }

        this.instructionCanvasWidth = instructionCanvasWidth;
        this.instructionCanvasHeight = instructionCanvasHeight;

        // Initialize views correctly based on the given canvas size
        getLayoutParams().width = instructionCanvasWidth;
        getLayoutParams().height = instructionCanvasHeight;

        if (contentView != null) {
            contentView.getLayoutParams().width = instructionCanvasWidth;
            contentView.getLayoutParams().height = instructionCanvasHeight;
        }

        // Example: 0.175 × 1 × 1 × 1000 px = 175 px, rounded to whole pixels for the layout
        // params.
        touchPointWidth =
                initialTouchPointWidthPercentage
                * contentScaleFactor
                * touchPointScaleFactor
                * instructionCanvasWidth;
        if (touchPoint != null) {
            touchPoint.getLayoutParams().width = Math.round(touchPointWidth);
        }

        // Example: 0.8 × 1 × 1000 px = 800 px. The width is written through frontImage only, but
        // backImage shares those params and gets the same width.
        mainImageWidth =
                initialImageWidthPercentage
                * contentScaleFactor
                * instructionCanvasWidth;
        if (frontImage != null) {
            frontImage.getLayoutParams().width = Math.round(mainImageWidth);
        }

        // Applies the new sizes to the translations. mainImageHeight keeps its old value until the
        // next measure pass, which resets again if the height changed.
        resetOnNextMeasure = true;
        reset();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (frontImage == null){
            return;
        }

        // The height is only known after measuring. An 800 px target with a drawable measured at
        // 400 × 250 gives 800 × 250 / 400 = 500 px.
        float mainImageHeight = mainImageWidth * frontImage.getMeasuredHeight() / frontImage.getMeasuredWidth();
        // Resetting only on a change keeps repeated measure passes from restarting the pose each
        // time.
        if (mainImageHeight != this.mainImageHeight) {
            this.mainImageHeight = mainImageHeight;
            if (resetOnNextMeasure) {
                reset();
            }
        }
        resetOnNextMeasure = false;
    }

    /**
     * This method gets the center X location of the content view of the touch point.
     *
     * @return The center X location of the touch point.
     */
    protected float getTouchCenterX() {
        // The result is in this view's parent coordinates. Values from two objects are comparable
        // when both share that parent.
        if (contentView == null || touchPoint == null){
            return 0;
        } else if (Math.abs(contentView.getRotationY()) > 90 && Math.abs(contentView.getRotationY()) < 270){
            // When the absolute Y rotation lies strictly between 90 and 270 degrees, the content
            // is mirrored. The touch point offset is then taken from the right edge. Example: in
            // 1000 px wide content, a 100 px touch point at x 200 is centred at 1000 - 200 - 50 =
            // 750.
            return getX() + contentView.getX() + (contentView.getMeasuredWidth() - touchPoint.getX()) - touchPoint.getMeasuredWidth()/2f;
        }
        return getX() + contentView.getX() + touchPoint.getX() + touchPoint.getMeasuredWidth()/2f;
    }

    /**
     * This method gets the center Y location of the content view of the touch point.
     *
     * @return The center y location of the touch point.
     */
    protected float getTouchCenterY() {
        if (contentView == null || touchPoint == null){
            return 0;
        } else if (Math.abs(contentView.getRotationX()) > 90 && Math.abs(contentView.getRotationX()) < 270){
            // Same mirroring rule as getTouchCenterX, using the X rotation and the vertical axis.
            return getY() + contentView.getY() + (contentView.getMeasuredHeight() - touchPoint.getY()) - touchPoint.getMeasuredHeight()/2f;
        }
        return getY() + contentView.getY() + touchPoint.getY() + touchPoint.getMeasuredHeight()/2f;
    }

    /**
     * This method gets the required margin at the left in a pixel size.
     *
     * @return The pixel size of the required margin at the left.
     */
    private float getRequiredMarginLeft() {
        // 10% of the canvas on each side, e.g. 100 px on a 1000 px wide canvas.
        return instructionCanvasWidth * 0.1f;
    }

    /**
     * This method gets the required margin at the right in a pixel size.
     *
     * @return The pixel size of the required margin at the right.
     */
    private float getRequiredMarginRight() {
        return getRequiredMarginLeft();
    }

    /**
     * This method gets the required margin at the top in a pixel size.
     *
     * @return The pixel size of the required margin at the top.
     */
    private float getRequiredMarginTop() {
        return instructionCanvasHeight * 0.1f;
    }

    /**
     * This method gets the required margin at the bottom in a pixel size.
     *
     * @return The pixel size of the required margin at the bottom.
     */
    private float getRequiredMarginBottom() {
        return getRequiredMarginTop();
    }

    /**
     * This method returns the {@link AnimatorSet} with the rotation animation of the main {@link #contentView}.
     *
     * @param degrees The number of degrees to rotate the view.
     * @return The {@link AnimatorSet} that will make the {@link #contentView} rotate.
     */
    @NonNull
    public AnimatorSet rotate(final float degrees) {
        final AnimatorSet animatorSet = new AnimatorSet();

        // Without a content view an empty set is returned, so callers can still chain it; it moves
        // nothing.
        if (contentView == null) {
            return animatorSet;
        }

        // The single start value is a placeholder. The listener replaces it with the live angle
        // when the set starts.
        final ObjectAnimator rotation = ObjectAnimator.ofFloat(contentView, ROTATION, contentView.getRotation());
        animatorSet.play(rotation);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The turn is relative to the angle at start, so rotate(90) played twice in
                // sequence ends at 180 degrees.
                rotation.setFloatValues(contentView.getRotation(), contentView.getRotation() + degrees);
            }
        });

        return animatorSet;
    }

    /**
     * This method returns the {@link AnimatorSet} with the horizontal flip animation of the main {@link #contentView}.
     *
     * @param leftToRight Whether to flip the animation from left to right or not.
     *
     * @return The {@link AnimatorSet} that will make the {@link #contentView} flip horizontally.
     */
    @NonNull
    public AnimatorSet flipHorizontal(final boolean leftToRight) {

        final AnimatorSet animatorSet = new AnimatorSet();

        if (contentView == null ||
                frontImage == null ||
                touchPoint == null) {
            return animatorSet;
        }

        final ObjectAnimator frontImageElevation = ObjectAnimator.ofFloat(frontImage, "elevation", frontImage.getElevation());
        final ObjectAnimator touchPointElevation = ObjectAnimator.ofFloat(touchPoint, "elevation", touchPoint.getElevation());
        final ObjectAnimator rotateY = ObjectAnimator.ofFloat(contentView, ROTATION_Y, contentView.getRotationY());
        animatorSet.playTogether(
                frontImageElevation,
                touchPointElevation,
                rotateY);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

                // Front elevation goes from 2 to -2, dropping below the back at 0, so the back
                // face is on top once the content has turned. A second flip restores both values.
                frontImageElevation.setFloatValues(frontImage.getElevation(), -frontImage.getElevation());
                touchPointElevation.setFloatValues(touchPoint.getElevation(), -touchPoint.getElevation());
                // A relative turn of 180 degrees. The direction changes the way it turns, but both
                // directions end mirrored.
                rotateY.setFloatValues(contentView.getRotationY(), contentView.getRotationY() + (leftToRight ? 180 : -180));
            }
        });

        return animatorSet;
    }

    /**
     * This method returns the {@link AnimatorSet} with the 'move to the center of another image' animation.
     *
     * @param other The {@link AnimatableObject} in which the {@link AnimatableObject} needs to move its' center to.
     *
     * @return The {@link AnimatorSet} that will make the main {@link #contentView}
     *         move its' touch point to the center of another image.
     */
    @NonNull
    public AnimatorSet moveWithTouchPointTo(@NonNull AnimatableObject other) {

        return moveWithTouchPointTo(other, false);
    }

    /**
     * This method returns the {@link AnimatorSet} with the 'move to the center of another image' animation.
     * The difference with the {@link #moveWithTouchPointTo(AnimatableObject)} method is that this method will only move halfway to the other image.
     *
     * @param other The {@link AnimatableObject} in which the {@link AnimatableObject} needs to move its' center to.
     *
     * @return The {@link AnimatorSet} that will make the main {@link #contentView}
     *         move its' touch point halfway to the center of another image.
     *
     */
    @NonNull
    public AnimatorSet moveWithTouchPointHalfwayTo(@NonNull AnimatableObject other) {

        return moveWithTouchPointTo(other, true);
    }

    /**
     * This method returns the {@link AnimatorSet} with the 'move to the center of another image' animation.
     *
     * @param other The {@link AnimatableObject} in which the {@link AnimatableObject} needs to move its' center to.
     * @param halfway Whether to only halfway to the other image ({@code true}) or all the way ({@code false}).
     *
     * @return the resulting {@link AnimatorSet} that will make the main {@link #contentView}
     *         move its' touch point (halfway) to the center of another image.
     */
    @NonNull
    private AnimatorSet moveWithTouchPointTo(@NonNull final AnimatableObject other, final boolean halfway) {

        final AnimatorSet animatorSet = new AnimatorSet();

        if (contentView == null) {
            return animatorSet;
        }

        final ObjectAnimator translationX = ObjectAnimator.ofFloat(contentView, TRANSLATION_X, contentView.getTranslationX());
        final ObjectAnimator translationY = ObjectAnimator.ofFloat(contentView, TRANSLATION_Y, contentView.getTranslationY());
        animatorSet.playTogether(
                translationX,
                translationY);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

                // Offset (X and Y) from the current touch point to the midpoint between it and the 'other' touch point
                float offsetToMidpointX =
                        (getTouchCenterX() + other.getTouchCenterX()) / 2
                        - getTouchCenterX();
                float offsetToMidpointY =
                        (getTouchCenterY() + other.getTouchCenterY()) / 2
                        - getTouchCenterY();

                // Calculate the point the main 'contentView' needs to go to
                float moveX = offsetToMidpointX * (halfway ? 1 : 2);
                float moveY = offsetToMidpointY * (halfway ? 1 : 2);

                translationX.setFloatValues(
                        contentView.getTranslationX(),
                        contentView.getTranslationX() + moveX);
                translationY.setFloatValues(
                        contentView.getTranslationY(),
                        contentView.getTranslationY() + moveY);
            }
        });

        return animatorSet;
    }

    /**
     * This method returns the {@link AnimatorSet} with the 'move to the center of the canvas' animation.
     *
     * @param rotationAngle The rotation angle of animated image in degrees.
     *
     * @return the resulting {@link AnimatorSet} that will make the main {@link #contentView}
     *         move its' touch point to the center of the canvas.
     */
    @NonNull
    public AnimatorSet moveWithTouchPointToCanvasCenter(final float rotationAngle) {

        final AnimatorSet animatorSet = new AnimatorSet();

        if (contentView == null || touchPoint == null) {
            return animatorSet;
        }

        final ObjectAnimator translationX = ObjectAnimator.ofFloat(contentView, TRANSLATION_X, contentView.getTranslationX());
        final ObjectAnimator translationY = ObjectAnimator.ofFloat(contentView, TRANSLATION_Y, contentView.getTranslationY());
        animatorSet.playTogether(
                translationX,
                translationY);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

                // The touch point's offset from the image centre is rotated by rotationAngle to
                // match how the content is turned. The angle is taken as given, not read from
                // contentView. An offset of (200, 0) rotated by 90 degrees becomes (0, 200).
                float[] touchPointTranslation = new float[] {
                        touchPoint.getTranslationX(),
                        touchPoint.getTranslationY()
                };

                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                matrix.mapPoints(touchPointTranslation);

                // The targets are absolute: the content moves to minus the rotated offset, which
                // puts the touch point on the canvas centre and discards the alignment and earlier
                // moves. When a Y flip mirrors the content, the touch point sits on the opposite
                // side, so the sign is kept rather than negated. The X rotation does the same for
                // the vertical axis.
                translationX.setFloatValues(
                        contentView.getTranslationX(),
                        (Math.abs(contentView.getRotationY()) > 90 && Math.abs(contentView.getRotationY()) < 270 ?
                                touchPointTranslation[0] : -touchPointTranslation[0]));
                translationY.setFloatValues(
                        contentView.getTranslationY(),
                        (Math.abs(contentView.getRotationX()) > 90 && Math.abs(contentView.getRotationX()) < 270 ?
                                touchPointTranslation[1] : -touchPointTranslation[1]));
            }
        });

        return animatorSet;
    }

    /**
     * This method returns the {@link AnimatorSet} with the 'move horizontal' animation.
     *
     * @param distance The distance this animation should move, as a fraction of the instruction canvas width.
     *
     * @return the resulting {@link AnimatorSet} that will make the main {@link #contentView} move horizontally.
     */
    @NonNull
    public AnimatorSet moveHorizontal(final float distance) {

        final AnimatorSet animatorSet = new AnimatorSet();

        if (contentView == null) {
            return animatorSet;
        }

        // A relative move. 0.25 on a 1000 px canvas moves 250 px from the position at start, and
        // negative values move left.
        final ObjectAnimator translationX = ObjectAnimator.ofFloat(contentView, TRANSLATION_X, contentView.getTranslationX());
        animatorSet.play(translationX);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

                // Translate the given distance to the actual pixel size based on the instruction canvas width
                float actualDistance = distance * instructionCanvasWidth;

                translationX.setFloatValues(
                        contentView.getTranslationX(),
                        contentView.getTranslationX() + actualDistance);
            }

        });

        return animatorSet;
    }

    /**
     * This method returns the {@link AnimatorSet} with the 'move vertical' animation.
     *
     * @param distance The distance this animation should move, as a fraction of the instruction canvas height.
     *
     * @return the resulting {@link AnimatorSet} that will make the main {@link #contentView} move vertically.
     */
    @NonNull
    public AnimatorSet moveVertical(final float distance) {

        final AnimatorSet animatorSet = new AnimatorSet();

        if (contentView == null) {
            return animatorSet;
        }

        // Same as moveHorizontal, scaled by the canvas height; negative values move up.
        final ObjectAnimator translationY = ObjectAnimator.ofFloat(contentView, TRANSLATION_Y, contentView.getTranslationY());
        animatorSet.play(translationY);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

                // Translate the given distance to the actual pixel size based on the instruction canvas height
                float actualDistance = distance * instructionCanvasHeight;

                translationY.setFloatValues(
                        contentView.getTranslationY(),
                        contentView.getTranslationY() + actualDistance);
            }

        });

        return animatorSet;
    }

    /**
     * This method returns the {@link AnimatorSet} with the 'blink touch point' animation.
     *
     * @return the resulting {@link AnimatorSet} that will make the main {@link #touchPoint} blink, 1 time.
     */
    @NonNull
    public AnimatorSet blinkTouchPoint() {

        final AnimatorSet animatorSet = new AnimatorSet();

        // The values are fixed when the set is built, so it always starts from scale 1. The 1, 0,
        // 1 pulse is repeated once in reverse, which looks identical. The touch point therefore
        // shrinks and regrows twice, and the set lasts two animator durations.
        final ObjectAnimator scaleX = ObjectAnimator.ofFloat(touchPoint, SCALE_X, 1, 0, 1);
        scaleX.setRepeatCount(1);
        scaleX.setRepeatMode(ValueAnimator.REVERSE);
        final ObjectAnimator scaleY = ObjectAnimator.ofFloat(touchPoint, SCALE_Y, 1, 0, 1);
        scaleY.setRepeatCount(1);
        scaleY.setRepeatMode(ValueAnimator.REVERSE);
        animatorSet.playTogether(
                scaleX,
                scaleY);

        return animatorSet;
    }

    /**
     * This method returns the {@link AnimatorSet} with the 'replace front image resource' animation.
     *
     * @param frontImageResource The resource to replace the {@link #frontImage} with.
     *
     * @return the resulting {@link AnimatorSet} that will switch the main {@link #frontImage} with another resource.
     */
    @NonNull
    public AnimatorSet replaceFrontImageResource(@DrawableRes int frontImageResource) {

        return replaceImageResource(frontImage, frontImageResource);
    }

    /**
     * This method returns the {@link AnimatorSet} with the 'replace back image resource' animation.
     *
     * @param backImageResource The resource to replace the {@link #backImage} with.
     *
     * @return the resulting {@link AnimatorSet} that will switch the main {@link #backImage} with another resource.
     */
    @NonNull
    public AnimatorSet replaceBackImageResource(@DrawableRes int backImageResource) {

        return replaceImageResource(backImage, backImageResource);
    }

    /**
     * This method returns the {@link AnimatorSet} with the 'replace image resource' animation.
     *
     * @param imageView The view containing the image.
     * @param imageResource The resource to replace the {@link ImageView} with.
     *
     * @return the resulting {@link AnimatorSet} that will switch the {@link ImageView} with the given second image.
     */
    @NonNull
    protected AnimatorSet replaceImageResource(@Nullable final ImageView imageView, @DrawableRes final int imageResource) {

        final AnimatorSet animatorSet = new AnimatorSet();

        // This animator shows nothing. It gives the set a child, so the start listener fires at
        // its place in a sequence and the set lasts this animator's duration.
        final ValueAnimator dummyAnimator = ValueAnimator.ofInt(1);

        animatorSet.play(dummyAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The image is swapped at once when the set starts, without a cross-fade.
                if (imageView != null) {
                    imageView.setImageResource(imageResource);
                }
            }
        });

        return animatorSet;
    }

    /**
     * This method returns the {@link AnimatorSet} with the 'zoom in' animation.
     *
     * @param scaleFactor The factor in which the image needs to be zoomed.
     *
     * @return the resulting {@link AnimatorSet} that will make the main {@link #contentView} zoom in.
     */
    @NonNull
    public AnimatorSet zoom(final float scaleFactor) {

        final AnimatorSet animatorSet = new AnimatorSet();

        if (contentView == null) {
            return animatorSet;
        }

        final ObjectAnimator scaleX = ObjectAnimator.ofFloat(contentView, SCALE_X, contentView.getScaleX());
        final ObjectAnimator scaleY = ObjectAnimator.ofFloat(contentView, SCALE_Y, contentView.getScaleY());
        animatorSet.playTogether(
                scaleX,
                scaleY);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The target scale is absolute. zoom(2) played twice stays at 2, and zoom(1)
                // returns to normal size.
                scaleX.setFloatValues(
                        contentView.getScaleX(),
                        scaleFactor);
                scaleY.setFloatValues(
                        contentView.getScaleY(),
                        scaleFactor);
            }
        });

        return animatorSet;
    }

    /**
     * This method returns the {@link AnimatorSet} that will fade out the {@link #touchPoint}.
     *
     * @return The {@link AnimatorSet} that will fade out the touch point.
     */
    @NonNull
    public AnimatorSet fadeOutTouchPoint() {

        AnimatorSet animatorSet = new AnimatorSet();
        // The values are fixed at creation, so the fade starts from full alpha whatever the
        // current value. Under the linear interpolator the three values split the time in half:
        // alpha drops only to 0.9 in the first half, then to 0 in the second.
        ObjectAnimator touchPointDisappearAnim = ObjectAnimator.ofFloat(touchPoint, ALPHA, 1f, .9f, 0f);
        touchPointDisappearAnim.setInterpolator(new LinearInterpolator());
        animatorSet.play(touchPointDisappearAnim);

        return animatorSet;
    }

    /**
     * This method returns the {@link AnimatorSet} that will fade in the {@link #touchPoint}.
     *
     * @return The {@link AnimatorSet} that will fade in the touch point.
     */
    @NonNull
    public AnimatorSet fadeInTouchPoint() {

        AnimatorSet animatorSet = new AnimatorSet();
        // Starts from 0 whatever the current alpha, reaches 0.9 halfway, then rises to 1 in the
        // second half.
        ObjectAnimator touchPointAppearAnim = ObjectAnimator.ofFloat(touchPoint, ALPHA, 0f, .9f, 1f);
        touchPointAppearAnim.setInterpolator(new LinearInterpolator());
        animatorSet.play(touchPointAppearAnim);

        return animatorSet;
    }

    /**
     * Where reset pins the image in the canvas. TOP_LEFT and BOTTOM_RIGHT keep a 10% margin on the
     * sides they touch; CENTER keeps the image centred.
     */
    @Keep
    public enum CanvasAlignment {
        CENTER,
        TOP_LEFT,
        BOTTOM_RIGHT
    }

}
