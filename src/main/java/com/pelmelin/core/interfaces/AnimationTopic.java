package com.pelmelin.core.interfaces;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.configuration.InternalDocumentType;

/**
 * What an animation screen shows for one topic and where it leads. Implementations are passed as a
 * Serializable fragment argument.
 */
@Keep
public interface AnimationTopic {

    /**
     * @return the text shown above the animation, or 0 for none.
     */
    @StringRes
    int getTextId(@NonNull InternalDocumentType internalDocumentType);

    /**
     * @return a static image shown instead of the animation, or 0 to show the instruction view.
     */
    @DrawableRes
    int getImageId(@NonNull InternalDocumentType internalDocumentType);

    @NonNull
    InstructionView getInstructionView(@NonNull Context context);

    /**
     * @return the fragment shown after the animation.
     */
    @Nullable
    Class<? extends Fragment> goToPage();

    /**
     * @return the fragment shown on back.
     */
    @Nullable
    Class<? extends Fragment> goBackToPage();

    /**
     * @return the preference key that records that the user understood the instructions.
     */
    @NonNull
    String getPreferencesKey(@NonNull InternalDocumentType internalDocumentType);
}
