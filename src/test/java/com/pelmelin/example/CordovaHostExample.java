package com.pelmelin.example;

import nl.galtatia.stubs.chip.ShadowChipIsoDep;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The start example: a Cordova app (HostActivity) under Robolectric, driven by an input file given as
 * -Dhost.input=FILE and played by {@link HostDriver}. Lines:
 * <pre>
 * nfc true|false                   whether the device has an NFC adapter (before the first call that asks)
 * backend ACCESS-KEY               starts the stand-in backend on localhost, accepting that access key
 * logging                          starts the stand-in log acceptor and remote logging; prints what it kept at the end
 * document NUMBER DOB DOE NATIONALITY GENDER SURNAME&lt;&lt;GIVEN&lt;NAMES
 *                                  the user's passport (dates yyMMdd, gender M/F/X); its chip is built from it
 * licence MRZ-LINE DOB DOI DOE SURNAME&lt;&lt;GIVEN&lt;NAMES
 *                                  the user's driving licence instead (dates ddMMyyyy)
 * exec SERVICE ACTION JSON-ARGS    a cordova.exec call from JavaScript; ${baseUrl} is the stand-in's base URL
 * app mrz|nfc|mrz+nfc [Setting=VALUE ...]
 *                                  the app's own ReadID.createIntent call, configured by the named setters
 * tap NAME                         taps the shown view with that id name, transition name or text (on a dialog first)
 * type NAME TEXT                   types TEXT into the shown field with that id name, in place of what it held
 * permission grant|deny            answers the permission request the screen made
 * chip                             holds the document's chip to the phone once the screen reads NFC, or at once to a
 *                                  screen in front with NFC foreground dispatch on (it gets the tag as a new intent)
 * back                             presses back
 * wait SECONDS                     lets that much time pass
 * </pre>
 * Blank lines and comments (# at the start or after a space) are skipped. Each screen (the activities started for a result,
 * each with its shown fragment, and a shown dialog), every permission request, any other app's screen the library
 * starts (as handed to the system) and every callback is printed as it comes; a scan
 * answered with a session id is looked up at the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChipIsoDep.class)
public class CordovaHostExample {

    @Test
    public void run() throws Exception {
        try (HostDriver driver = new HostDriver()) {
            driver.run(Files.readAllLines(Paths.get(System.getProperty("host.input", "example/plugins.txt"))));
            List<String> results = driver.backend != null && driver.host != null ? driver.host.results : Collections.emptyList();
            for (String each : results) {
                String[] result = each.split(" ", 3);
                if (result[0].startsWith("Galtatia") && "OK".equals(result[1]) && result[2].length() > 2) {
                    String sessionId = result[2].substring(1, result[2].length() - 1);
                    JSONObject verdicts = driver.storedSession(sessionId).getJSONObject("nfcSession")
                            .getJSONObject("verificationStatus");
                    StringBuilder line = new StringBuilder("backend stored session " + sessionId + ":");
                    for (Iterator<String> keys = verdicts.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (verdicts.get(key) instanceof String && !key.endsWith("Reason")) {
                            line.append(' ').append(key).append('=').append(verdicts.getString(key));
                        }
                    }
                    System.out.println(line);
                }
            }
        }
    }
}
