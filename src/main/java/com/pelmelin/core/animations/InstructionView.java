package com.pelmelin.core.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.pelmelin.core.R;
import com.pelmelin.core.ReadIDData;

/**
 * The {@link InstructionView} class :
 *      - instantiate a new view allowing the performance of different animations.
 *
 */
@Keep
public abstract class InstructionView extends RelativeLayout implements Animator.AnimatorListener {

    /**
     * Token inside tip strings that is replaced by the e-passport image.
     */
    private static final String E_PASSPORT_SYMBOL_PLACEHOLDER = "#ePassportSymbolPlaceholder#";

    // MARK: - Views

    /**
     * The {@link InstructionViewCanvas} that will allow drawing the animation.
     */
    @Nullable
    private InstructionViewCanvas instructionViewCanvas;

    @Nullable
    private TextView tvTopTip;

    @Nullable
    private TextView tvBottomTip;

    // MARK: - Completion listener

    /**
     * The {@link OnCompletionListener} that will be notified once the animation of this view is
     * finished ({@code null} by default).
     */
    @Nullable
    private OnCompletionListener onCompletionListener;

    @Keep
    public interface OnCompletionListener {

        /**
         * Called when the animation is finished.
         *
         * @param instructionView : The {@link InstructionView} that just finished its animation.
         */
        void onCompletion(@NonNull InstructionView instructionView);

    }

    // MARK: - Complex data

    /**
     * The {@link AnimatorSet} allowing to describe the animation.
     */
    @NonNull
    protected final AnimatorSet instruction;

    // MARK: - Life Cycle

    public InstructionView(@NonNull Context context) {
        super(context);
        // Created before init() because init() registers this view as the set's listener.
        instruction = new AnimatorSet();
        init(context);
    }

    public InstructionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        instruction = new AnimatorSet();
        init(context);
    }

    public InstructionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        instruction = new AnimatorSet();
        init(context);
    }

    /**
     * Called from the constructors, so an override runs before the subclass's own field
     * initializers.
     */
    protected void init(@NonNull Context context) {
        instruction.addListener(this);

        // Both tips start hidden and only become visible once setText() assigns them.
        inflate(context, R.layout.readid_view_instruction, this);
        instructionViewCanvas = findViewById(R.id.instructionCanvas);

        tvTopTip = findViewById(R.id.tvTopTip);
        tvTopTip.setTextColor(ReadIDData.getResourcesConfiguration().getTextColor(context));
        tvTopTip.setVisibility(GONE);

        tvBottomTip = findViewById(R.id.tvBottomTip);
        tvBottomTip.setTextColor(ReadIDData.getResourcesConfiguration().getTextColor(context));
        tvBottomTip.setVisibility(GONE);
    }

    // MARK: - Internal Methods

    protected void setTopTip(@StringRes int topTipResId) {
        if (tvTopTip != null) {
            setText(tvTopTip, topTipResId);
        }
    }

    protected void setBottomTip(@StringRes int bottomTipResId) {
        if (tvBottomTip != null) {
            setText(tvBottomTip, bottomTipResId);
        }
    }

    /**
     * Does nothing without a context. Otherwise it always makes the view visible.
     */
    private void setText(@NonNull TextView textView, @StringRes int resId) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final String text = context.getString(resId);
        if (!text.contains(E_PASSPORT_SYMBOL_PLACEHOLDER)) {
            textView.setText(text);
        } else {
            final SpannableStringBuilder sb = new SpannableStringBuilder();

            // If the drawable can't be loaded, the builder stays empty and the view shows no text.
            final Drawable eDrawable = ContextCompat.getDrawable(context, R.drawable.readid_e_passport);
            if (eDrawable != null) {
                final int lineHeight = textView.getLineHeight();
                // Scales the image to the line height and keeps its aspect ratio: a 60x40 drawable
                // with a 20 px line becomes 30x20.
                final int eDrawableScaledWidth = Math.round(
                        (float)eDrawable.getIntrinsicWidth() / eDrawable.getIntrinsicHeight() * lineHeight
                );
                eDrawable.setBounds(0,  0, eDrawableScaledWidth, lineHeight);

                // Each segment except the last is followed by one space that carries the image span,
                // so the image takes a character's place in the layout.
                final String[] split = text.split(E_PASSPORT_SYMBOL_PLACEHOLDER, -1);
                for (int i = 0; i < split.length; ++i) {
                    sb.append(split[i]);
                    if (i < split.length - 1) {
                        sb.append(" ");
                        sb.setSpan(new ImageSpan(eDrawable), sb.length() - 1, sb.length(), 0);
                    }
                }
            }

            textView.setText(sb);
        }

        textView.setVisibility(VISIBLE);
    }

    /**
     * Method allowing to start the animation.
     */
    public void start() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        if (instructionViewCanvas != null) {
            // Returns every object to its initial pose so each run starts from the same state.
            for (int i = 0; i < instructionViewCanvas.getChildCount(); ++i) {
                final View childView = instructionViewCanvas.getChildAt(i);
                if (childView instanceof  AnimatableObject) {
                    ((AnimatableObject) childView).reset();
                }
            }
        }

        // -1 means the setting is absent, and the animation then plays. A scale of 0 skips it, so
        // onAnimationEnd and the completion listener never run.
        final float durationScale = Settings.Global.getFloat(
                context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, -1.0f
        );
        // Don't play the animation if it is explicitly disabled
        if (durationScale == -1.0f || durationScale > 0.0f) {
            instruction.start();
        }
    }

    /**
     * Method allowing to stop the animation.
     */
    public void stop() {
        // Cancelling a running set also calls onAnimationEnd, so the completion listener is
        // notified on stop too.
        instruction.cancel();
    }

    /**
     * Add a {@link AnimatableObject} to that {@link InstructionView}'s {@link #instructionViewCanvas}.
     *
     * @param animatableObject : The {@link AnimatableObject} to add to that
     *                           {@link InstructionView}'s {@link #instructionViewCanvas}.
     */
    public void addAnimatableObject(@NonNull AnimatableObject animatableObject) {
        // Added hidden. Without a canvas the object is not added at all.
        animatableObject.setId(View.generateViewId());
        animatableObject.setVisibility(INVISIBLE);

        if (instructionViewCanvas != null) {
            instructionViewCanvas.addView(
                    animatableObject, new LayoutParams(0, LayoutParams.WRAP_CONTENT)
            );
        }
    }

    /**
     * Set the OnCompletionListener
     *
     * @param onCompletionListener : The {@link OnCompletionListener} that will be notified once the
     *                               animation of this view is finished. It can be set to
     *                               {@code null} to avoid any notification.
     */
    public void setOnCompletionListener(@Nullable OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    // MARK: - Animator.AnimatorListener implementation

    @Override
    public void onAnimationStart(@Nullable Animator animation) {}

    @Override
    public void onAnimationEnd(@Nullable Animator animation) {
        // Called when the whole set ends, including after stop().
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    @Override
    public void onAnimationCancel(@Nullable Animator animation) {}

    @Override
    public void onAnimationRepeat(@Nullable Animator animation) {}

}
