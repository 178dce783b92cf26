/*
 * Package-private abstract document view for an ID card. Its only change to AnimatableDocument is
 * an initial image width percentage of 0.43, which it sets once the parent's init has run.
 */
package com.pelmelin.core.animations;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The {@link AnimatableCard} class :
 *      - implement a basic id card representation.
 *
 */
abstract class AnimatableCard extends AnimatableDocument {

    // MARK: - Life Cycle

    public AnimatableCard(@NonNull Context context) {
        super(context);
    }

    public AnimatableCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatableCard(@NonNull Context context, @Nullable AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(@NonNull Context context) {
        super.init(context);

        // Called after super.init, so this value is applied on top of the parent's setup. The
        // three constructors only forward their arguments to the parent.
        setInitialImageWidthPercentage(0.43f);
    }

}
