/*
 * Plain passport view built on AnimatableDocument. Once the parent's init has run, it sets an
 * initial image width percentage of 0.4 and the passport front and back drawables. Subclasses such
 * as AnimatableOpenablePassport reuse this setup and add their own pages.
 */
package com.pelmelin.core.animations;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmelin.core.R;

/**
 * The {@link AnimatablePassport} class :
 *      - implement a basic passport representation.
 *
 */
@Keep
public class AnimatablePassport extends AnimatableDocument {

    // MARK: - Life Cycle

    public AnimatablePassport(@NonNull Context context) {
        super(context);
    }

    public AnimatablePassport(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatablePassport(@NonNull Context context, @Nullable AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(@NonNull Context context) {
        super.init(context);

        // Slightly narrower than the 0.43 used for cards.
        setInitialImageWidthPercentage(0.4f);

        // These are only initial resources. AnimatableOpenablePassport calls super.init first and
        // then sets the same front and back again, along with its inner pages.
        setInitialFrontImageResource(R.drawable.readid_svg_passport_front);
        setInitialBackImageResource(R.drawable.readid_svg_passport_back);
    }

}
