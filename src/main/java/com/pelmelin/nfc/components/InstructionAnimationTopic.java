/*
 * Supplies one shared animation topic for the NFC touch-to-read step. It builds the touch
 * instruction view, points forward to the NFC read fragment and derives a preference key for each
 * document type.
 */
package com.pelmelin.nfc.components;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.interfaces.AnimationTopic;
import com.pelmelin.nfc.carousel.TouchToReadInstruction;
import com.pelmelin.nfc.fragments.NfcReadFragment;

import java.io.Serializable;

/**
 * Defines content of animation.
 */
public class InstructionAnimationTopic implements AnimationTopic, Serializable {

    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static InstructionAnimationTopic instance;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    @NonNull
    public static synchronized InstructionAnimationTopic getInstance() {
        if (null == instance) {
            instance = new InstructionAnimationTopic();
        }
        return instance;
    }

    private InstructionAnimationTopic() {
        // Do nothing.
    }

    @Override
    @NonNull
    public InstructionView getInstructionView(@NonNull Context context) {
        // A new view is built on every call and bound to the given context.
        return new TouchToReadInstruction(context);
    }

    @Override
    @Nullable
    public Class<? extends Fragment> goToPage() {
        return NfcReadFragment.class;
    }

    @Override
    @Nullable
    public Class<? extends Fragment> goBackToPage() {
        // No page to go back to is named.
        return null;
    }

    @Override
    public int getImageId(@NonNull final InternalDocumentType internalDocumentType) {
        return 0;
    }

    @Override
    public int getTextId(@NonNull final InternalDocumentType internalDocumentType) {
        return 0;
    }

    @Override
    @NonNull
    public String getPreferencesKey(@NonNull final InternalDocumentType internalDocumentType) {
        // Keys differ only by the document type's string form; a PASSPORT value gives
        // preferences_nfc_key_PASSPORT if the enum keeps its default string form.
        return "preferences_nfc_key_" + internalDocumentType;
    }
}
