package com.pelmelin.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start example: a Cordova app (HostActivity) under Robolectric, driven by an input file given as
 * -Dhost.input=FILE. Lines:
 * <pre>
 * nfc true|false                   whether the device has an NFC adapter (before the first call that asks)
 * exec SERVICE ACTION JSON-ARGS    a cordova.exec call from JavaScript
 * </pre>
 * Blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHostExample {

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("host.input", "example/plugins.txt")));
        HostActivity host = null;
        int callbackId = 0;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 4);
            if (host == null && !"nfc".equals(words[0])) {
                host = Robolectric.buildActivity(HostActivity.class).setup().get();
                System.out.println("host started, FLAG_SECURE "
                        + ((host.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0));
            }
            switch (words[0]) {
                case "nfc":
                    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                            .setSystemFeature(PackageManager.FEATURE_NFC, Boolean.parseBoolean(words[1]));
                    break;
                case "exec":
                    host.exec(words[1], words[2], words[1] + (++callbackId), words.length > 3 ? words[3] : "[]");
                    break;
                default:
                    throw new IllegalArgumentException("unknown input line: " + line);
            }
        }
    }
}
