/*
 * Phone view built on AnimatableObject rather than AnimatableDocument. Its only change is an
 * initial image width percentage of 0.33, set after the parent's init has run.
 */
package com.pelmelin.core.animations;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The {@link AnimatablePhone} class :
 *      - implement a basic phone representation.
 *
 */
@Keep
public class AnimatablePhone extends AnimatableObject {

    // MARK: - Life Cycle

    public AnimatablePhone(@NonNull Context context) {
        super(context);
    }

    public AnimatablePhone(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatablePhone(@NonNull Context context, @Nullable AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(@NonNull Context context) {
        super.init(context);

        // 0.33 is the smallest percentage set by the views here, against 0.43 for cards and 0.4
        // for passports. No image resource is set in this class.
        setInitialImageWidthPercentage(0.33f);
    }

}
