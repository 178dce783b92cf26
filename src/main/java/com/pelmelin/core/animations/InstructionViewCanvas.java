/*
 * Layout that sizes itself to a 3:4 width-to-height box, no larger than 960 by 1280 pixels, inside
 * the space its parent offers. While measuring, it gives every AnimatableObject child the final
 * canvas size. It then lets RelativeLayout measure with exact specs.
 */
package com.pelmelin.core.animations;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The {@link InstructionViewCanvas} class :
 *      - designed to create a canvas with a 3:4 (width:height) aspect ratio, limited to
 *        960 x 1280 pixels.
 *
 */
public class InstructionViewCanvas extends RelativeLayout {

    // MARK: - Life Cycle

    public InstructionViewCanvas(@NonNull Context context) {
        super(context);
    }

    public InstructionViewCanvas(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public InstructionViewCanvas(@NonNull Context context, @Nullable AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    // MARK: - Overriden Methods

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        final int availableWidth = MeasureSpec.getSize(widthSpec);
        int instructionCanvasWidth = Math.min(availableWidth, 960);
        // The sizes are read whatever the spec mode is, and then capped.
        int instructionCanvasHeight = Math.min(MeasureSpec.getSize(heightSpec), 1280);

        // Aspect ratio of an instruction canvas : (round(instructionCanvasWidth / 0.75))
        final int heightForWidth = Math.round(instructionCanvasWidth / 0.75f);

        // If instructionCanvas exceeds instructionCanvasHeight limits
        if (heightForWidth > instructionCanvasHeight) {
            // Example: 900 by 1000 gives heightForWidth 1200, which is more than 1000, so the
            // width becomes round(1000 * 0.75) = 750.
            instructionCanvasWidth = Math.round(instructionCanvasHeight * 0.75f);
        } else {
            // Example: 600 by 1280 gives heightForWidth 800, which fits, so the height shrinks to
            // 800.
            instructionCanvasHeight = heightForWidth;
        }

        // The size is passed to the children before super.onMeasure measures them.
        for (int i = 0; i < getChildCount(); ++i) {
            final View childView = getChildAt(i);
            if (childView instanceof AnimatableObject) {
                ((AnimatableObject) childView)
                        .setInstructionCanvasSize(instructionCanvasWidth, instructionCanvasHeight);
            }
        }

        final int currentWidthSpec =
                MeasureSpec.makeMeasureSpec(instructionCanvasWidth, MeasureSpec.EXACTLY);
        final int currentHeightSpec =
                MeasureSpec.makeMeasureSpec(instructionCanvasHeight, MeasureSpec.EXACTLY);
        // EXACTLY specs make the layout take the computed size instead of the parent's offer.
        super.onMeasure(currentWidthSpec, currentHeightSpec);
    }

}
