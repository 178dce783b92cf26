package com.pelmelin.example;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The Cordova app that hosts the plugins: Cordova's own activity, loading them from res/xml/config.xml. What the
 * JavaScript side would receive (every plugin result) is printed and kept in {@link #results}.
 */
public class HostActivity extends CordovaActivity {

    public final List<String> results = new ArrayList<>();
    /** The request codes of the activities a plugin closed with finishActivity, for the driver to close. */
    public final List<Integer> finishedRequests = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    @Override
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine()) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                String line = callbackId + " " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage();
                results.add(line);
                System.out.println("callback " + line);
                super.sendPluginResult(result, callbackId);
            }
        };
    }

    /** Sends a call the way cordova.exec does from JavaScript. */
    public void exec(String service, String action, String callbackId, String jsonArgs) {
        System.out.println("exec " + service + "." + action + " " + jsonArgs);
        getPluginManager().exec(service, action, callbackId, jsonArgs);
    }

    /**
     * The example has no web page: the WebView never finishes loading launchUrl, and Cordova's load
     * timeout (20 s) is printed here instead of ending the app with an error dialog.
     */
    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        System.out.println("webview error " + errorCode + " " + description + " (" + failingUrl + ")");
    }

    @Override
    public void finishActivity(int requestCode) {
        finishedRequests.add(requestCode);
        super.finishActivity(requestCode);
    }

    public PluginManager getPluginManager() {
        return appView.getPluginManager();
    }

    public CordovaInterfaceImpl getCordovaInterface() {
        return cordovaInterface;
    }
}
