/*
 * Event for a granted camera permission; the constructor passes only its fixed name to
 * ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class MRZCameraPermissionGranted extends ReadIDEvent {

    public static final String NAME = "mrz_camera_permission_granted";

    public MRZCameraPermissionGranted() {
        super(NAME);
    }
}
