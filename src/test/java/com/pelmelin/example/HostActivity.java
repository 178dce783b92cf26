package com.pelmelin.example;

import android.content.Intent;
import android.os.Bundle;

import com.pelmelin.core.ReadID;
import com.pelmelin.core.results.EDLNFCAccessKey;
import com.pelmelin.core.results.ICAONFCAccessKey;
import com.pelmelin.mrz.results.MRZResult;
import com.pelmelin.nfc.results.NFCResult;

import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.ocr.engine.mrz.icao.TDData;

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

    /** The request code of the app's own library call (the driver's app line). */
    public static final int APP_REQUEST = 7000;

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

    /** The app's own call ended: what it reads back from the library, as an app would show it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != APP_REQUEST) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        System.out.println("app result " + (resultCode == RESULT_OK ? "OK" : "CANCELED"));
        MRZResult mrz = ReadID.getResult(MRZResult.class, data);
        if (mrz != null && mrz.getMRZData() instanceof TDData) {
            TDData td = (TDData) mrz.getMRZData();
            System.out.println("  MRZ: " + td.getDocumentCode() + " " + td.getIssuingCountry() + " " + td.getDocumentNumber()
                    + ", " + td.getLastName() + ", " + td.getFirstName() + ", born " + td.getDateOfBirth()
                    + ", expires " + td.getDateOfExpiry());
        } else if (mrz != null && mrz.getMRZData() != null) {
            System.out.println("  MRZ: " + String.join(" / ", mrz.getMRZData().getLines()));
        } else if (mrz != null && mrz.getNfcAccessKey() instanceof ICAONFCAccessKey) {
            ICAONFCAccessKey key = (ICAONFCAccessKey) mrz.getNfcAccessKey();
            System.out.println("  MRZ typed in: " + key.getDocumentType() + " " + key.getDocumentNumber() + ", born "
                    + key.getDateOfBirth() + ", expires " + key.getDateOfExpiry());
        } else if (mrz != null && mrz.getNfcAccessKey() instanceof EDLNFCAccessKey) {
            System.out.println("  MRZ typed in: " + ((EDLNFCAccessKey) mrz.getNfcAccessKey()).getMRZ());
        } else {
            System.out.println("  MRZ: none");
        }
        NFCResult nfc = ReadID.getResult(NFCResult.class, data);
        if (nfc != null && nfc.getReadIDSession() != null && nfc.getReadIDSession().getNFCSession() != null) {
            ReadIDSession session = nfc.getReadIDSession();
            DocumentContent content = session.getDocumentContent();
            VerificationStatus verdicts = session.getNFCSession().getVerificationStatus();
            System.out.println("  NFC: " + (content == null ? "no content" : content.getDocumentNumber() + ", "
                    + content.getPrimaryIdentifier() + ", " + content.getSecondaryIdentifier() + ", born "
                    + content.getDateOfBirth() + ", expires " + content.getDateOfExpiry())
                    + "; HT=" + verdicts.getHT() + " DS=" + verdicts.getDS() + " CS=" + verdicts.getCS()
                    + " AA=" + verdicts.getAA() + " EACCA=" + verdicts.getEACCA()
                    + "; face " + (nfc.getFaceImage() == null ? "none" : nfc.getFaceImage().getWidth() + "x" + nfc.getFaceImage().getHeight())
                    + "; session " + session.getSessionId());
        } else {
            System.out.println("  NFC: none");
        }
        System.out.println("  errors: " + ReadID.getErrors());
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
