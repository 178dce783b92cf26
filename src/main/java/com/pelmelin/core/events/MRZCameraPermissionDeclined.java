/*
 * Event for a declined camera permission; the constructor passes only its fixed name to
 * ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class MRZCameraPermissionDeclined extends ReadIDEvent {

    public static final String NAME = "mrz_camera_permission_declined";

    public MRZCameraPermissionDeclined() {
        super(NAME);
    }
}
