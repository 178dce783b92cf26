/*
 * Public entry points that pass document fields, or the device's Build manufacturer and model, to
 * the two resolvers. Both methods return a location on every path and never null.
 */
package nl.galtatia.nfcjmrtd.NFCLocation;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Gets the NFC location for a given document (passport, ID card, eDL) and/or a given mobile device
 */
@Keep
public class NFCLocationManager {
    /**
     * The declaration order differs from the numeric codes used in locationForCode, so ordinals
     * must not be used as codes.
     */
    public enum DeviceNFCLocation { BACK_TOP_LEFT, BACK_TOP_MIDDLE, BACK_TOP_RIGHT,
        BACK_ABOVE_MIDDLE_LEFT, BACK_ABOVE_MIDDLE_RIGHT, BACK_ABOVE_MIDDLE,
        BACK_MIDDLE_LEFT, BACK_MIDDLE_RIGHT, BACK_MIDDLE, BACK_BOTTOM_LEFT,
        BACK_BOTTOM_RIGHT, BACK_BOTTOM_MIDDLE, FRONT_TOP_LEFT }

    /**
     * Rule files name these constants exactly. Renaming one makes valueOf throw for rules that use
     * the old name, which ends in the default location.
     */
    public enum DocumentNFCLocation { PASSPORT_FRONT_MIDDLE, PASSPORT_FRONT_LOW,
        PASSPORT_INNER_BACK_MIDDLE, ID_CARD, EDL }

    public static DocumentNFCLocation getDocumentNFCLocation(@NonNull Context context, @Nullable String documentCode, @Nullable String issuingCountry, @Nullable String dob, @Nullable String issueDate){
        return DocumentLocationResolver.resolveDocumentLocation(context, documentCode, issuingCountry, dob, issueDate);
    }

    public static DeviceNFCLocation getDeviceNFCLocation(@NonNull Context context){
        // Get device manufacturer and model
        String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ROOT);
        String model = Build.MODEL.toUpperCase(Locale.ROOT);
        DeviceNFCLocation deviceNFCLocation = DeviceLocationResolver.resolveDeviceLocation(context, manufacturer.toUpperCase(Locale.ROOT), model.toUpperCase(Locale.ROOT));
        return deviceNFCLocation;
    }
}
