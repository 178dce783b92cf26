/*
 * Card view preset for a driver's licence: it keeps the superclass setup and records the licence
 * drawables as the initial front and back images.
 */
package com.pelmelin.core.animations;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmelin.core.R;

@Keep
public class AnimatableDriversLicense extends AnimatableCard {

    public AnimatableDriversLicense(@NonNull Context context) {
        super(context);
    }

    public AnimatableDriversLicense(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatableDriversLicense(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs from inside the AnimatableObject constructor, before this object's own field
     * initialisers run.
     */
    @Override
    protected void init(@NonNull Context context) {
        super.init(context);

        // Set after super.init, so these ids replace any set there.
        setInitialFrontImageResource(R.drawable.readid_svg_drivers_license_front);
        setInitialBackImageResource(R.drawable.readid_svg_drivers_license_back);
    }

}
