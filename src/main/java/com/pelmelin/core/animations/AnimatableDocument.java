/*
 * Abstract view base that adds nothing of its own: each constructor passes its arguments to the
 * matching AnimatableObject constructor, which then runs init to build the views.
 */
package com.pelmelin.core.animations;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stops code shrinking from removing or renaming the class.
 */
@Keep
public abstract class AnimatableDocument extends AnimatableObject {

    public AnimatableDocument(@NonNull Context context) {
        super(context);
    }

    public AnimatableDocument(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatableDocument(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
