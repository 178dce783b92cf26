package com.pelmelin.core.animations;

import androidx.annotation.Keep;

/**
 * Where the touch point sits on an {@link AnimatableObject}, as fractions of half the image width
 * and height from its centre.
 */
@Keep
public interface TouchPointLocation {
    float getOffsetXPercentage();

    float getOffsetYPercentage();
}
