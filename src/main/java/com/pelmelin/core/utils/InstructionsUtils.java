package com.pelmelin.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.interfaces.AnimationTopic;

/**
 * A collection of functions for handling instructions.
 */
@Keep
public class InstructionsUtils {

    /**
     * The same file is read and written below; renaming it loses every flag already stored.
     */
    private static final String PREFERENCES_NAME = "high_level_preferences";

    /**
     * Whether or not instructions should be shown for the animation for the current document type.
     * Instructions are shown when {@link Configuration#isShowInstructionsEnabled} is true and either
     * {@link Configuration#isShowInstructionsAlwaysEnabled} is true or the user has not understood the instructions yet.
     *
     * @param context     context which will be used to open the {@link SharedPreferences}
     * @param config      config which holds the {@link Configuration#isShowInstructionsEnabled} state
     * @param topic       topic will be provided to access the instructions screen
     * @param documentType type will be provided to access the instructions screen
     * @return true if the instructions should be shown to the user, otherwise false
     */
    public static boolean shouldShowInstructions(@Nullable Context context, @Nullable Configuration config, @Nullable AnimationTopic topic, @Nullable InternalDocumentType documentType) {
        // Any null input hides the instructions rather than showing them.
        if (context == null || config == null || topic == null || documentType == null)
            return false;

        // Because of short-circuiting, preferences are read only when show-always is off.
        if (!config.isShowInstructionsEnabled() || (!config.isShowInstructionsAlwaysEnabled() && hasUserUnderstoodInstructions(context, topic, documentType))) {
            // Don't show instructions if the show instruction variable is false or
            // the show instructions always variable is false and the user understood the instructions

            return false;
        }

        return true;
    }

    /**
     * Stores whether a user has understood the instructions or not. Will be used by {@link InstructionsUtils#shouldShowInstructions} along with the show always
     * variable to determine whether the instructions should be displayed.
     *
     * @param context  context which will be used to open the {@link SharedPreferences}
     * @param topic    topic which will be used to access the right {@link SharedPreferences}
     * @param docType docType which will be used to access the right {@link SharedPreferences}
     */
    public static void storeUserUnderstoodInstructions(@Nullable Context context, @Nullable AnimationTopic topic, @Nullable InternalDocumentType docType) {
        if (context == null || topic == null || docType == null)
            return;

        final SharedPreferences.Editor preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        // The key is built per topic and document type, so one confirmation never suppresses
        // another topic or type.
        preferences.putBoolean(topic.getPreferencesKey(docType), true);
        // apply updates the in-memory preferences at once, so a following read sees true even
        // before the disk write ends.
        preferences.apply();
    }

    /**
     * Whether or not the user has understood the instructions or not for a specific video type.
     * This will be decided based on a value in the {@link SharedPreferences} which will be initially false
     * Will be used by {@link InstructionsUtils#shouldShowInstructions} along with the show always variable to determine whether the instructions should be
     * shown or not.
     *
     * @param context  context which will be used to open the {@link SharedPreferences}
     * @param topic    The save key for specific topic in {@link SharedPreferences}
     * @param docType The save key for specific document type in {@link SharedPreferences}
     * @return true if the user has understood the instructions, false if the user has not understood yet
     */
    private static boolean hasUserUnderstoodInstructions(@Nullable Context context, @Nullable AnimationTopic topic, @Nullable InternalDocumentType docType) {
        // shouldShowInstructions already rejects these nulls, so from there this branch is not
        // reached.
        if (context == null || topic == null || docType == null)
            return false;

        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so instructions appear until storeUserUnderstoodInstructions has run
        // for this key.
        return preferences.getBoolean(topic.getPreferencesKey(docType), false);
    }
}
