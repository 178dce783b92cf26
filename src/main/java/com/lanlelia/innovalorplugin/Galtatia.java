/*
 * Runs a two-stage identity-document read for the Cordova JavaScript side: an MRZ scan activity,
 * then an NFC chip read, with the session id or an error string reported through one stored
 * callback. The "initPlugin" action clears earlier ReadID data and fills the shared configuration
 * objects, which "scan" then relies on. A successful MRZ result is chained into the NFC activity
 * inside onActivityResult. Each launch arms a 30-second timeout on a shared Handler, and
 * onActivityResult cancels it.
 */
package com.lanlelia.innovalorplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.pelmelin.core.ReadID;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DateFormat;
import com.pelmelin.core.configuration.Diligence;
import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.configuration.Language;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.MRZResultMode;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.configuration.NFCResultMode;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.mrz.results.MRZResult;
import com.pelmelin.nfc.results.NFCResult;

import java.util.Map;

import nl.galtatia.mrtd.model.ReadIDSession;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Galtatia extends CordovaPlugin {

    /**
     * Messages starting with "isRetriable" mark failures the caller may retry; cancel and document
     * errors are sent without this prefix.
     */
    private static final String TIMEOUT_ERROR_MESSAGE = "isRetriable Timeout";
    private static final String CANCEL_ERROR_MESSAGE = "Cancel";
    /**
     * Each stage gets its own window of 30000 ms (30 s).
     */
    private static final int TIMEOUT = 30000; //ms
    /**
     * Request codes route results in onActivityResult and let a timeout close the right activity
     * through finishActivity.
     */
    private static final int MRZ_SCAN_REQUEST_CODE = 1;
    private static final int NFC_SCAN_REQUEST_CODE = 2;

    /**
     * Replaced by every initPlugin and scan call, so only the latest JavaScript caller gets the
     * result.
     */
    private CallbackContext callback = null;

    private Configuration configuration = new Configuration();
    private MRZConfiguration mrzConfiguration = new MRZConfiguration();
    private NFCConfiguration nfcConfiguration = new NFCConfiguration();

    /**
     * Set when an OK result for that stage arrives, so a timeout that still runs does not report
     * an error.
     */
    private Boolean mrzCallbackTriggered = false;
    private Boolean nfcCallbackTriggered = false;
    /**
     * Created in scan and shared by both stage timeouts.
     */
    private Handler handler;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Unknown actions return false, which Cordova reports back as an invalid action.
        boolean result = false;
        if ("scan".equals(action)) {
            result = true;
            this.scan(callbackContext);
        }
        if ("initPlugin".equals(action)) {
            result = true;
            // Expects args as [baseUrl, accessKey, scanType]; a missing index throws JSONException
            // out of execute.
            initPlugin(args.getString(0), args.getString(1), args.getString(2), callbackContext);
        }
        return result;
    }

    private void initPlugin(String baseUrl, String accessKey, String scanType, CallbackContext callbackContext) {
        // Drops any data kept from an earlier session before reconfiguring.
        ReadID.clearAllData();

        this.callback = callbackContext;
        this.setBaseConfiguration(baseUrl, accessKey);
        this.setMRZConfiguration(scanType);

        // Success is sent at once with an empty string; the configuration is then ready for scan.
        this.callback.success("");
    }

    /**
     * Holds the settings shared by both stages: server address and key, instructions always shown,
     * DDMMYY dates and Dutch language.
     */
    private void setBaseConfiguration(String baseUrl, String accessKey) {
        configuration.setBaseUrl(baseUrl);
        configuration.setAccessKey(accessKey);
        configuration.setShowInstructionsAlwaysEnabled(true);
        configuration.setDateFormat(DateFormat.DDMMYY);
        configuration.setLanguage(Language.NL);
    }

    private void setMRZConfiguration(String scanType) {
        mrzConfiguration.setManualInputEnabled(true);
        DocumentType scanTypeValue = this.getScanType(scanType);
        mrzConfiguration.setShownDocumentTypeButtons(scanTypeValue);
        mrzConfiguration.setDiligence(Diligence.HIGH);
        mrzConfiguration.setMRZResultMode(MRZResultMode.NONE);
        // Enables assumption, field-score and check-digit checks on the MRZ that is read; manual
        // input lets the user type the MRZ instead.
        mrzConfiguration.setCheckMRZAssumptionsEnabled(true);
        mrzConfiguration.setCheckMRZFieldScoresEnabled(true);
        mrzConfiguration.setCheckMRZCheckDigitsEnabled(true);
    }

    /**
     * Maps the JavaScript scan type to the document button shown; any other value, e.g.
     * "residencePermit", falls back to PASSPORT.
     */
    private DocumentType getScanType(String scanType) {
        switch (scanType) {
            case "passport":
                return DocumentType.PASSPORT;
            case "driversLicense":
                return DocumentType.DRIVERS_LICENSE;
            case "idCard":
                return DocumentType.ID_CARD;
            default:
                return DocumentType.PASSPORT;
        }
    }

    private void scan(CallbackContext callback) {
        this.callback = callback;
        this.handler = new Handler();
        this.scanMRZ();
    }

    private void scanMRZ() {
        mrzCallbackTriggered = false;

        // If no OK MRZ result arrives within 30 s, reports a retriable timeout and closes the MRZ
        // activity by its request code.
        handler.postDelayed(() -> {
            if (!mrzCallbackTriggered) {

                this.callback.error(TIMEOUT_ERROR_MESSAGE);
                cordova.getActivity().finishActivity(MRZ_SCAN_REQUEST_CODE);
            }
        }, TIMEOUT);

        Intent intent = ReadID.createIntent(cordova.getActivity().getApplicationContext(), configuration, mrzConfiguration);
        cordova.startActivityForResult(this, intent, MRZ_SCAN_REQUEST_CODE);
    }

    private void scanNFC(ReadIDSession session) {
        nfcCallbackTriggered = false;

        handler.postDelayed(() -> {
            if (!nfcCallbackTriggered) {

                this.callback.error(TIMEOUT_ERROR_MESSAGE);
                cordova.getActivity().finishActivity(NFC_SCAN_REQUEST_CODE);
            }
        }, TIMEOUT);

        // Passes the MRZ stage's session with nfcConfiguration, whose access key onActivityResult
        // set from the MRZ result just before.
        Intent intent = ReadID.createIntent(cordova.getActivity().getApplicationContext(), session, configuration, nfcConfiguration);

        cordova.startActivityForResult(this, intent, NFC_SCAN_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null token removes every pending callback, stopping the timeout of whichever stage
        // returned.
        handler.removeCallbacksAndMessages(null);

        if (requestCode == MRZ_SCAN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mrzCallbackTriggered = true;
            MRZResult result = ReadID.getResult(MRZResult.class, data);
            if (result != null) {
                // The chip access key comes from the MRZ result, so the NFC stage can only start
                // after a successful MRZ stage.
                nfcConfiguration.setNFCAccessKey(result.getNfcAccessKey());
                nfcConfiguration.setNFCResultMode(NFCResultMode.NONE);
                this.scanNFC(result.getReadIDSession());
            } else {
                this.callback.error("isRetriable: No MRZ result");
            }
        } else if (requestCode == NFC_SCAN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            nfcCallbackTriggered = true;
            NFCResult result = ReadID.getResult(NFCResult.class, data);
            if (result != null) {
                ReadIDSession session = result.getReadIDSession();
                if (session != null) {
                    this.callback.success(session.getSessionId());
                    return;
                }
            }
            // Reached when the NFC result or its session is null.
            this.callback.error("isRetriable: No NFC result");
        } else {
            // Any non-OK result of either stage, such as a cancel, is explained from ReadID's
            // error map.
            Map<ErrorCode, String> errors = ReadID.getErrors();
            for (Map.Entry<ErrorCode, String> err : errors.entrySet()) {
                switch (err.getKey()) {
                    case CANCELED:
                        // Cancels get a "Cancel: " prefix; the three document errors below go
                        // unprefixed, marking them as not retriable.
                        this.callback.error(CANCEL_ERROR_MESSAGE + ": " +err.getValue());
                        break;
                    case NOT_SUPPORTED_DOCUMENT:
                    case UNKNOWN_DOCUMENT:
                    case NO_CHIP:
                        this.callback.error(err.getValue());
                        break;
                    default:
                        this.callback.error("isRetriable: " + err.getValue());
                        break;
                }

                // Stops after the first entry so only one error is sent; an empty map sends
                // nothing.
                break;
            }
        }
    }
}
