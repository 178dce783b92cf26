/*
 * Runs the Galtatia plugin under Robolectric in a simulated Cordova host, with the chip's IsoDep
 * replaced by a shadow. HostDriver plays script lines, either inline or read from files under
 * example/. Each exec gets a numbered answer of the form 'Galtatia<n> OK|ERROR <payload>' in
 * host.results, which the tests compare. Some tests also read library state through ReadIDData, or
 * the session stored by the backend. The driver is closed after every test.
 */
package com.lanlelia.innovalorplugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.pelmelin.core.ReadID;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.example.HostDriver;

import nl.galtatia.stubs.chip.ShadowChipIsoDep;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The Galtatia plugin in the Cordova host, played from the example input files by the example's
 * driver: the stand-in backend, the MRZ and NFC screens, the stand-in chip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChipIsoDep.class)
public class GaltatiaTest {

    private final HostDriver driver = new HostDriver();

    @After
    public void stopBackend() {
        // Closing here means nothing started for one test outlives it, even when an assertion
        // failed.
        driver.close();
    }

    private String lastResult(String example) throws Exception {
        // Plays every line of the example file and returns the host's last answer; with no
        // answers, get(-1) throws.
        List<String> results = driver.run(Files.readAllLines(Paths.get("example", example))).host.results;
        return results.get(results.size() - 1);
    }

    @Test
    public void initPluginAnswersOkAndScanShowsTheScanType() throws Exception {
        // Only initPlugin answers at once; the scan stays open while its screen runs, so exactly
        // one result is expected.
        driver.run(Arrays.asList("nfc true", "backend key", "exec Galtatia initPlugin [\"${baseUrl}\",\"key\",\"idCard\"]",
                "exec Galtatia scan []"));
        assertEquals(Collections.singletonList("Galtatia1 OK \"\""), driver.host.results);
        assertEquals(Collections.singletonList(DocumentType.ID_CARD), ReadIDData.getMRZConfiguration().getShownDocumentTypeButtons());

        // "back" leaves the open scan screen before the plugin is set up again with another scan
        // type.
        driver.run(Arrays.asList("back", "exec Galtatia initPlugin [\"${baseUrl}\",\"key\",\"residencePermit\"]",
                "exec Galtatia scan []"));
        assertEquals(Collections.singletonList(DocumentType.PASSPORT), ReadIDData.getMRZConfiguration().getShownDocumentTypeButtons());
    }

    @Test
    public void aStepEndingOkWithoutItsResultAnswersARetriableError() throws Exception {
        driver.run(Arrays.asList("nfc true", "backend key", "exec Galtatia initPlugin [\"${baseUrl}\",\"key\",\"idCard\"]",
                "exec Galtatia scan []"));
        // The library's result store is empty, as after the app's process was restarted.
        ReadID.clearAllData();
        // Request code 1 ends the MRZ step and 2 the NFC step, matching the answers below. Because
        // the store was cleared, both OK endings answer a retriable error.
        driver.host.getCordovaInterface().onActivityResult(1, Activity.RESULT_OK, null);
        driver.run(Collections.singletonList("exec Galtatia scan []"));
        driver.host.getCordovaInterface().onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("Galtatia1 OK \"\"", "Galtatia2 ERROR \"isRetriable: No MRZ result\"",
                "Galtatia3 ERROR \"isRetriable: No NFC result\""), driver.host.results);
    }

    @Test
    public void scanOfGoodInputAnswersTheSessionIdTheBackendStored() throws Exception {
        // The answer reads 'Galtatia2 OK "<sessionId>"', so the third space-separated part is the
        // quoted session id.
        String[] result = lastResult("galtatia-passport.txt").split(" ");
        assertEquals("Galtatia2 OK", result[0] + " " + result[1]);
        String sessionId = result[2].replace("\"", "");
        JSONObject stored = driver.storedSession(sessionId);
        assertEquals(sessionId, stored.getString("sessionId"));
        assertEquals("PRESENT_SUCCEEDED", stored.getJSONObject("nfcSession").getJSONObject("verificationStatus").getString("HT"));
    }

    @Test
    public void cancelRefusedKeyAndTimeoutEndTheScanWithTheirErrors() throws Exception {
        // Each expected number is the count of exec calls reached in that script.
        assertEquals("Galtatia2 ERROR \"Cancel: CANCELED\"", lastResult("galtatia-cancel.txt"));
        assertEquals("Galtatia4 ERROR \"isRetriable: NFC_ACCESS_CONTROL_ERROR\"", lastResult("galtatia-wrong-key.txt"));
        assertEquals("Galtatia6 ERROR \"isRetriable Timeout\"", lastResult("galtatia-timeout.txt"));
    }
}
