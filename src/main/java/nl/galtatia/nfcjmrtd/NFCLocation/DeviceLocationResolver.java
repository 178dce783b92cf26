/*
 * Finds where the NFC antenna sits on the running phone by looking it up in an asset table of
 * masked codes. resolveDeviceLocation loads ddata.csv into a map and first tries the key derived
 * from the manufacturer plus model, then the key from the manufacturer alone. If neither is found
 * it falls back to BACK_TOP_MIDDLE. Each lookup derives a Base64 key and a mask byte through
 * CryptoUtils, reads the stored integer, XORs it with the mask and maps the result to a
 * DeviceNFCLocation.
 */
package nl.galtatia.nfcjmrtd.NFCLocation;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

class DeviceLocationResolver {

    /**
     * Codes 1 to 13 map to fixed positions. Any other value, including 0 or a negative result of
     * the XOR, gives BACK_TOP_MIDDLE, the same as the no-match default. The numbering does not
     * follow the enum's declaration order (code 5 is BACK_ABOVE_MIDDLE, which is declared after
     * BACK_ABOVE_MIDDLE_RIGHT), so ordinals cannot replace this switch.
     */
    static NFCLocationManager.DeviceNFCLocation locationForCode(int code) {
        switch (code) {
            case 1:  return NFCLocationManager.DeviceNFCLocation.BACK_TOP_LEFT;
            case 2:  return NFCLocationManager.DeviceNFCLocation.BACK_TOP_MIDDLE;
            case 3:  return NFCLocationManager.DeviceNFCLocation.BACK_TOP_RIGHT;
            case 4:  return NFCLocationManager.DeviceNFCLocation.BACK_ABOVE_MIDDLE_LEFT;
            case 5:  return NFCLocationManager.DeviceNFCLocation.BACK_ABOVE_MIDDLE;
            case 6:  return NFCLocationManager.DeviceNFCLocation.BACK_ABOVE_MIDDLE_RIGHT;
            case 7:  return NFCLocationManager.DeviceNFCLocation.BACK_MIDDLE_LEFT;
            case 8:  return NFCLocationManager.DeviceNFCLocation.BACK_MIDDLE;
            case 9:  return NFCLocationManager.DeviceNFCLocation.BACK_MIDDLE_RIGHT;
            case 10: return NFCLocationManager.DeviceNFCLocation.BACK_BOTTOM_LEFT;
            case 11: return NFCLocationManager.DeviceNFCLocation.BACK_BOTTOM_MIDDLE;
            case 12: return NFCLocationManager.DeviceNFCLocation.BACK_BOTTOM_RIGHT;
            case 13: return NFCLocationManager.DeviceNFCLocation.FRONT_TOP_LEFT;
            default: return NFCLocationManager.DeviceNFCLocation.BACK_TOP_MIDDLE;
        }
    }

    static NFCLocationManager.DeviceNFCLocation resolveDeviceLocation(@NonNull Context context,
                                                                      @NonNull String manufacturer,
                                                                      @Nullable String model) {
        // The CSV is read again on every call; nothing is cached between calls.
        Map<String, String> map = loadCsvMap(context);
        NFCLocationManager.DeviceNFCLocation deviceNFCLocation;
        if (model != null) {
            // Try to get the most specific device location
            String specificModel = String.format("%s %s", manufacturer, model);
            deviceNFCLocation = lookupLocation(map, specificModel);
            if (deviceNFCLocation != null) {
                return deviceNFCLocation;
            }
        }
        // Try to get the device location with the manufacturer only
        deviceNFCLocation = lookupLocation(map, manufacturer);
        if (deviceNFCLocation != null) {
            return deviceNFCLocation;
        }
        return NFCLocationManager.DeviceNFCLocation.BACK_TOP_MIDDLE;
    }

    @Nullable
    static NFCLocationManager.DeviceNFCLocation lookupLocation(@NonNull Map<String, String> deviceMap, @NonNull String model) {
        // Returns null when key derivation fails or when no usable entry exists, which lets
        // resolveDeviceLocation try the next, less specific name.
        Pair<byte[], Byte> key = CryptoUtils.deriveLookupKey(model, CryptoUtils.queryKey);
        if (key != null) {
            int location = lookupCode(deviceMap, key.first);
            if (location == -1) {
                return null; // no entry found or failed to parse string to int
            }
            // Only the low 8 bits of the stored integer matter. For example, stored 200 with mask
            // byte 0xC4 (-60): (byte) 200 is -56, and -56 XOR -60 gives 12, which maps to
            // BACK_BOTTOM_RIGHT.
            byte encryptedLocation = (byte) location;
            byte locationIndex = (byte) (encryptedLocation ^ (key.second));
            return locationForCode(locationIndex);
        } else {
            return null;
        }
    }

    /**
     * The key bytes are Base64 ASCII, so turning them back into a String reproduces the
     * 20-character text. Because -1 is the miss sentinel, a stored value of -1 looks the same as a
     * missing entry or a parse failure.
     */
    static int lookupCode(@NonNull Map<String, String> deviceMap, @NonNull byte[] key) {
        String locationString = deviceMap.get(new String(key));
        if (locationString != null) {
            try {
                return Integer.parseInt(locationString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log.d("DeviceNFCLocationHelper", "Error with parsing string to number: " + e);
            }
        }
        return -1; // no entry found or failed to parse string to int
    }

    /**
     * Splits each line on commas: the first field is the key, the second is the code, and any
     * further fields are ignored. An empty line or a line without a comma throws the index
     * exception, which is logged and the line skipped. A later line with the same key replaces an
     * earlier one. If the asset cannot be opened, an empty map is returned and every lookup
     * misses.
     */
    static Map<String, String> loadCsvMap(@NonNull Context context) {
        Map<String, String> deviceData = new HashMap<>();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open("ddata.csv")));

            String dataRead;
            while ((dataRead = bufferedReader.readLine()) != null) {
                String[] deviceLocation = dataRead.split(",");
                try {
                    deviceData.put(deviceLocation[0], deviceLocation[1]);
                } catch (IndexOutOfBoundsException e) {
                    // happens when a line does not hold two values
                    e.printStackTrace();
                    Log.d("DeviceNFCLocationHelper", "Error with index out of bounds: " + e);
                }
            }

        } catch (IOException e) {
            // happens when the file cannot be opened or read
            e.printStackTrace();
            Log.d("DeviceNFCLocationHelper", "Error reading file content: " + e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("DeviceNFCLocationHelper", "Error closing the file: " + e);
                }
            }
        }
        return deviceData;
    }
}
