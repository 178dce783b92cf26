/*
 * Answers the "checkNFCAvailable" action with a boolean that tells whether the device has an NFC
 * adapter.
 */
package com.rensalor.nativeutilitiesplugin;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class NativeUtilitiesPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("checkNFCAvailable".equals(action)) {
            this.checkNFCAvailable(callbackContext);
            return true;
        }

        // Any other action returns false, so Cordova reports it as unsupported.
        return false;
    }

    private void checkNFCAvailable(CallbackContext callbackContext) {
        NfcManager manager = (NfcManager) cordova.getActivity().getApplicationContext().getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();

        // True means an adapter exists, not that NFC is switched on; a device without NFC hardware
        // gives a null adapter, hence false.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, adapter != null));
    }
}
