package com.pelmelin.core.animations;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The {@link AnimatableSimpleObject} class :
 *      - implement a basic class allowing to animate an object (no touch point represented).
 *
 */
@Keep
public class AnimatableSimpleObject extends AnimatableObject {

    // MARK: - Life Cycle

    public AnimatableSimpleObject(@NonNull Context context) {
        super(context);
    }

    public AnimatableSimpleObject(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatableSimpleObject(@NonNull Context context, @Nullable AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A scale factor of 0 gives the touch point no size, so none is shown. It is set after
     * super.init so it replaces the parent's value.
     */
    @Override
    protected void init(@NonNull Context context) {
        super.init(context);

        setTouchPointScaleFactor(0.0f);
    }

}
