package com.pelmelin.core.utils;

import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.Configuration;

/**
 * A collection of functions for handling 'screenshot mode'.
 */
public class ScreenshotUtils {

    /**
     * Blocks screenshots on the window unless {@link Configuration#isAllowScreenShotsEnabled} is true,
     * in which case screenshots are allowed.
     *
     * @param window window on which taking screenshots is blocked or allowed
     */
    public static void applyScreenshotRestriction(@Nullable Window window) {
        // A null window is left unchanged.
        if (window == null)
            return;

        // The configuration is read at call time, so a later change applies only when this runs
        // again for the window.
        final Configuration config = ReadIDData.getConfiguration();
        if (config == null || !config.isAllowScreenShotsEnabled()) {
            // Block the taking of screenshots when Configuration is null or isAllowScreenShotsEnabled is false
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            // Allow the taking of screenshots
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

}
