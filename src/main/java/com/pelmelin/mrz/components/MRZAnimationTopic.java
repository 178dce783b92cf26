/*
 * Supplies the MRZ step's instruction content to the shared animation flow. One lazily created
 * instance maps a document type to text and image resources, builds the instruction view, and
 * names the fragment to open next and the one to return to. MRZActivity puts this instance into
 * its fragment arguments with putSerializable, which requires it to be Serializable.
 */
package com.pelmelin.mrz.components;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.fragments.Cancel;
import com.pelmelin.core.interfaces.AnimationTopic;
import com.pelmelin.mrz.R;
import com.pelmelin.mrz.fragments.DocumentSelectionFragment;
import com.pelmelin.mrz.fragments.MRZFragment;
import com.pelmelin.mrz.instructions.MRZInstructionView;

import java.io.Serializable;

public class MRZAnimationTopic implements AnimationTopic, Serializable {

    private static MRZAnimationTopic instance = null;

    @NonNull
    public static synchronized MRZAnimationTopic getInstance() {
        // synchronized keeps two threads from each creating an instance on the first call.
        if (instance == null) {
            instance = new MRZAnimationTopic();
        }
        return instance;
    }

    private MRZAnimationTopic() {}

    // region Override Methods

    @Override
    public int getTextId(@NonNull InternalDocumentType internalDocumentType) {
        switch (internalDocumentType) {
            case VEHICLE_REGISTRATION:
                return R.string.readid_mrz_vehicle_registration_explanation;
            case VISA:
                return R.string.readid_mrz_visa_explanation;
            // Only vehicle registrations and visas have their own text and image here; every other
            // type yields 0, a value no generated Android resource id takes.
            default:
                return 0;
        }
    }

    @Override
    public int getImageId(@NonNull InternalDocumentType internalDocumentType) {
        switch (internalDocumentType) {
            case VEHICLE_REGISTRATION:
                return R.drawable.readid_static_mrz_vehicle;
            case VISA:
                return R.drawable.readid_static_mrz_visa;
            default:
                return 0;
        }
    }

    @NonNull
    @Override
    public InstructionView getInstructionView(@NonNull Context context) {
        return new MRZInstructionView(context);
    }

    @NonNull
    @Override
    public Class<? extends Fragment> goToPage() {
        return MRZFragment.class;
    }

    @NonNull
    @Override
    public Class<? extends Fragment> goBackToPage() {
        MRZConfiguration mrzConfiguration = ReadIDData.getMRZConfiguration();

        // A selection screen exists to go back to only when more than one button is shown; with a
        // null configuration or at most one button, ReadIDData.clearAllData(false) runs and the
        // flow goes to Cancel instead.
        if (mrzConfiguration != null && mrzConfiguration.getShownDocumentTypeButtons().size() > 1) {
            return DocumentSelectionFragment.class;
        } else {
            ReadIDData.clearAllData(false);
            return Cancel.class;
        }
    }

    @NonNull
    @Override
    public String getPreferencesKey(@NonNull InternalDocumentType internalDocumentType) {
        // The type's string form is appended, so each document type keeps its instruction
        // preference under its own key.
        return "preferences_mrz_key_" + internalDocumentType;
    }

    // endregion
}
