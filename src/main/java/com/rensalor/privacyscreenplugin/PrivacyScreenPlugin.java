/*
 * Marks the app window secure as soon as the plugin initializes, so Android blocks screenshots and
 * hides its content in the recent-apps view.
 */
package com.rensalor.privacyscreenplugin;

import android.view.WindowManager;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class PrivacyScreenPlugin extends CordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        this.cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
