/*
 * Plays input lines against the Cordova HostActivity: play handles each line, and startApp,
 * configure and value turn an app line into a ReadID.createIntent call through reflection. pump is
 * the core loop. It runs the main looper and takes each activity start Robolectric recorded. Each
 * start becomes a permission request, a hand-off to the system, a new intent for a single-top
 * screen, or a Child built and set up from its intent. pump also finishes the children the host
 * closes and hands each finished child's result to its parent. await and settle call pump in
 * rounds limited by real time, and screens, signature, top, dialog and find read the UI that the
 * children stack exposes. Setup lines (nfc, backend, document, licence, logging) must come before
 * the first other line, which starts the host.
 */
package com.pelmelin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelmelin.core.R;
import com.pelmelin.core.ReadID;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.results.EDLNFCAccessKey;
import com.pelmelin.core.results.ICAONFCAccessKey;

import net.sf.scuba.data.Gender;

import nl.galtatia.iddoc.connector.MRTDConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.logging.android.LoggerConfiguration;
import nl.galtatia.stubs.backend.BackendServer;
import nl.galtatia.stubs.chip.ChipTags;
import nl.galtatia.stubs.chip.DrivingLicenceChip;
import nl.galtatia.stubs.chip.EmulatedChip;
import nl.galtatia.stubs.chip.PassportChip;
import nl.galtatia.stubs.chip.TestPKI;
import nl.galtatia.stubs.logacceptor.LogAcceptor;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Plays an input file against the Cordova host (see {@link CordovaHostExample} for the lines): the
 * stand-in backend, the plugin calls, and the user's part on the screens the plugins start. The
 * activities a screen starts for a result are built with Robolectric from the recorded intent, and
 * their results go back through {@link ShadowActivity#receiveResult}, so the host's own
 * onActivityResult reaches the plugin. Screens and callbacks are printed as they change.
 */
public class HostDriver implements AutoCloseable {

    /** How long a step waits for what it needs (a view, reader mode, the end of a chip read), real time. */
    private static final long STEP_LIMIT_MS = 60000;
    /** How long nothing must change before the next line is played, real time. */
    private static final long QUIET_MS = 300;

    /**
     * Stays null until the first line that is not a setup line. Until then pump only idles the
     * looper.
     */
    public HostActivity host;
    /**
     * Set by a backend line. CordovaHostExample checks it to decide whether to look sessions up.
     */
    public BackendServer backend;
    /**
     * Kept for storedSession, which must present the same key the backend was started with.
     */
    private String accessKey;
    /**
     * All words of the document line, the keyword included, so the document number sits at index
     * 1. A document line and a licence line each clear the other.
     */
    private String[] document;
    private String[] licence;
    /**
     * Built on the first chip line and reused after that. A new document or licence line resets
     * it, so the next chip matches the new data.
     */
    private EmulatedChip chip;
    private LogAcceptor logAcceptor;
    /**
     * Read when the driver is constructed, before a logging line can replace it, so close can
     * restore it.
     */
    private final SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    /**
     * Set by pump together with permissionRequest when the system's permission screen is asked
     * for. answerPermission replies to it.
     */
    private Activity permissionAsker;
    /**
     * Stays null until a request is seen. answerPermission clears it, so a later permission line
     * waits for a fresh request.
     */
    private ShadowActivity.IntentForResult permissionRequest;
    /**
     * Activities started for a result, in start order. The last one is the screen in front (see
     * top).
     */
    private final List<Child> children = new ArrayList<>();
    /**
     * The screens string printed last, or "host" when no child is shown. screens() also returns it
     * while a child is still starting.
     */
    private String shownScreens = "host";
    /**
     * Incremented before use, so the first exec for a service gets the callback id service + "1".
     */
    private int callbackId;

    /** An activity started for a result. */
    private static final class Child {
        final Activity parent;
        final Intent intent;
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        /**
         * Only builds the controller. pump calls setup after adding the child, so it is listed
         * before its first screen runs. A component class not on the classpath throws
         * ClassNotFoundException.
         */
        Child(Activity parent, Intent intent, int requestCode) throws ClassNotFoundException {
            this.parent = parent;
            this.intent = intent;
            this.requestCode = requestCode;
            this.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent);
        }
    }

    /** Plays every line; blank lines, lines starting with # and a # after a space to the end of the line are skipped. */
    public HostDriver run(List<String> lines) throws Exception {
        // Screen frames come as the clock moves; they do not move it (an endless progress
        // animation would otherwise let the plugin's 30 s pass at once).
        ShadowChoreographer.setPaused(true);
        for (String line : lines) {
            // Cuts whitespace plus # to the end of the line: "wait 5  # time out" becomes "wait
            // 5". A # inside a word, with no space before it, is kept.
            line = line.replaceFirst("\\s+#.*", "").trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                play(line);
            }
        }
        // A longer quiet window at the end gives late callbacks and result screens time to arrive
        // before the test reads the results.
        settle(1000);
        return this;
    }

    private void play(String line) throws Exception {
        // At most four words, so exec's JSON arguments stay whole in words[3] even with spaces:
        // "exec S a [1, 2]" gives "[1, 2]".
        String[] words = line.split("\\s+", 4);
        // The host is created lazily, so the NFC feature, backend and logging from earlier lines
        // are in place before its plugins start. Setup lines after this point no longer reach an
        // already started host.
        if (host == null && !"nfc".equals(words[0]) && !"backend".equals(words[0]) && !"document".equals(words[0])
                && !"licence".equals(words[0]) && !"logging".equals(words[0])) {
            // the phone's back camera, for the camera screen once its permission is granted
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            // Camera index 0 must exist before a camera screen opens, once its permission is
            // granted.
            ShadowCamera.addCameraInfo(0, back);
            host = Robolectric.buildActivity(HostActivity.class).setup().get();
            System.out.println("host started, FLAG_SECURE "
                    + ((host.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0));
        }
        // Ten rounds of a 10 ms sleep plus a 90 ms idle move the main looper about 1 s (10 × 100
        // ms) in about 100 ms of real time.
        if (line.matches("(tap|type|chip|back|permission)\\b.*")) {
            // the user takes a moment to look at the screen
            for (int i = 0; i < 10; i++) {
                sleep();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(90));
                pump();
            }
        }
        if ("permission".equals(words[0])) {
            // Waits until pump has recorded a permission request. Otherwise answerPermission would
            // have nothing to answer.
            await(() -> permissionRequest, "no permission asked");
        }
        // nfc lines are not echoed, and exec lines are printed by HostActivity.exec itself.
        if (!"nfc".equals(words[0]) && !"exec".equals(words[0])) {
            System.out.println("> " + line);
        }
        switch (words[0]) {
            case "nfc":
                // The feature flag follows the line. The adapter is only enabled when it is true.
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                        .setSystemFeature(PackageManager.FEATURE_NFC, Boolean.parseBoolean(words[1]));
                if (Boolean.parseBoolean(words[1])) {
                    shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
                }
                // Setup lines return here and skip settle: nothing on screen can change from them.
                return;
            case "backend":
                // close() first stops any backend started by an earlier backend line.
                close();
                accessKey = words[1];
                // The backend is given the CSCA certificate of the same default TestPKI that
                // presentChip hands to the emulated chips.
                backend = new BackendServer(accessKey, Collections.singletonList(TestPKI.getDefault().getCSCACertificate()));
                // Port 0 lets the system pick a free port. start returns the address, which is
                // printed.
                System.out.println("stand-in backend at " + backend.start(0));
                return;
            case "document":
                document = line.split("\\s+");
                licence = null;
                chip = null;
                return;
            case "licence":
                licence = line.split("\\s+");
                document = null;
                chip = null;
                return;
            case "logging":
                logAcceptor = LogAcceptor.start(0);
                // LogPoster trusts what the platform trusts: here, the acceptor's certificate
                HttpsURLConnection.setDefaultSSLSocketFactory(logAcceptor.trustingSocketFactory());
                LoggerConfiguration.getInstance().setUrl(logAcceptor.getUrl());
                // Posts every 500 ms. close waits 1.5 s so the last round can reach the acceptor.
                LoggerConfiguration.getInstance().setPostInterval(500);
                LoggerConfiguration.getInstance().setEnabled(true);
                System.out.println("stand-in log acceptor at " + logAcceptor.getUrl());
                return;
            case "app":
                // ${baseUrl} is replaced only when a backend runs. Otherwise the literal stays in
                // the option value.
                startApp(line.replace("${baseUrl}", backend != null ? backend.getBaseUrl() : "${baseUrl}").split("\\s+"));
                break;
            case "permission":
                answerPermission("grant".equals(words[1]));
                break;
            case "exec":
                // A missing argument list defaults to the empty JSON array.
                String args = words.length > 3 ? words[3] : "[]";
                if (backend != null) {
                    args = args.replace("${baseUrl}", backend.getBaseUrl());
                }
                host.exec(words[1], words[2], words[1] + (++callbackId), args);
                break;
            case "tap":
                // substring(4) drops "tap ", so a name may contain spaces ("tap Next step").
                View view = await(() -> find(line.substring(4).trim(), View.class), "no '" + line.substring(4).trim() + "' to tap");
                // the touch goes to the clickable view under the finger
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                break;
            case "type":
                // The field is named by words[1]. The text is the rest of the line from a
                // three-way split, so it keeps its inner spaces.
                EditText field = await(() -> find(words[1], EditText.class), "no field " + words[1]);
                field.requestFocus();
                // The old content is cleared, then one character is appended at a time, so text
                // watchers see each keystroke as typing would produce.
                field.getText().clear();
                for (char c : line.split("\\s+", 3)[2].toCharArray()) {
                    field.append(String.valueOf(c));
                }
                break;
            case "chip":
                presentChip();
                break;
            case "back":
                // A dialog over the top screen takes back first, as on a device.
                Dialog dialog = dialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            case "wait":
                // One-second steps, each followed by pump, so screens started or finished during
                // the wait are handled as they come.
                for (int s = Integer.parseInt(words[1]); s > 0; s--) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    pump();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown input line: " + line);
        }
        // Waits for 300 ms without any change, so the next line acts on a steady screen.
        settle(QUIET_MS);
    }

    /**
     * An app's own call of the library: app mrz|nfc|mrz+nfc [Setter=value ...]. The phases choose the
     * overload of ReadID.createIntent; each option calls that setter of Configuration, MRZConfiguration or
     * NFCConfiguration (enum names, lists comma separated). The NFC-only overload takes its access key
     * from the document or licence line.
     */
    private void startApp(String[] words) throws Exception {
        // words[1] is the phase word. "mrz+nfc" contains both names, so both configurations are
        // created.
        Configuration configuration = new Configuration();
        MRZConfiguration mrz = words[1].contains("mrz") ? new MRZConfiguration() : null;
        NFCConfiguration nfc = words[1].contains("nfc") ? new NFCConfiguration() : null;
        for (int i = 2; i < words.length; i++) {
            configure(words[i], configuration, mrz, nfc);
        }
        Intent intent;
        if (mrz == null) {
            // A licence gives an EDL key from its MRZ line. Otherwise the document's number, birth
            // date and expiry date form a passport key.
            nfc.setNFCAccessKey(licence != null ? new EDLNFCAccessKey(licence[1])
                    : new ICAONFCAccessKey(document[1], document[2], document[3], DocumentType.PASSPORT));
            intent = ReadID.createIntent(host, null, configuration, nfc);
        } else {
            // Without NFC the MRZ-only overload is used. That overload also drops any stored
            // session (see ReadIDTest).
            intent = nfc == null ? ReadID.createIntent(host, configuration, mrz)
                    : ReadID.createIntent(host, configuration, mrz, nfc);
        }
        System.out.println("app starts " + intent.getComponent().getShortClassName());
        // APP_REQUEST is the code HostActivity.onActivityResult prints, so the app's own result is
        // shown.
        host.startActivityForResult(intent, HostActivity.APP_REQUEST);
    }

    /**
     * "Language=NL" splits into name and value. The public methods of Configuration, then
     * MRZConfiguration, then NFCConfiguration are scanned, and the first one-parameter method
     * named "set" + name (case ignored) is called. Methods with any other parameter count are
     * mapped to List.class and skipped, as are List-taking ones, so lists are given as
     * comma-separated arrays. If no object has a matching setter, the option is rejected.
     */
    private static void configure(String option, Object... configurations) throws Exception {
        String[] setting = option.split("=", 2);
        for (Object configuration : configurations) {
            for (Method setter : configuration == null ? new Method[0] : configuration.getClass().getMethods()) {
                Class<?> type = setter.getParameterCount() == 1 ? setter.getParameterTypes()[0] : List.class;
                if (setter.getName().equalsIgnoreCase("set" + setting[0]) && type != List.class) {
                    setter.invoke(configuration, value(type, setting[1]));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no setting " + option);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(Class<?> type, String text) {
        if (type.isArray()) {
            String[] items = text.split(",");
            Object array = Array.newInstance(type.getComponentType(), items.length);
            for (int i = 0; i < items.length; i++) {
                Array.set(array, i, value(type.getComponentType(), items[i]));
            }
            return array;
        }
        // boolean, int and long are parsed, enums are looked up by exact constant name, and any
        // other type gets the text itself. For a DocumentType[] parameter, "ID_CARD,PASSPORT"
        // gives a two-element array.
        return type == boolean.class ? Boolean.parseBoolean(text) : type == int.class ? Integer.parseInt(text)
                : type == long.class ? Long.parseLong(text) : type.isEnum() ? Enum.valueOf((Class<Enum>) type, text) : text;
    }

    /** Answers the last permission request as the system's dialog does (after a denial, apps may say why they ask). */
    private void answerPermission(boolean grant) {
        // Every permission in the request gets the same answer, all granted or all denied.
        String[] names = permissionRequest.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        for (String name : names) {
            if (grant) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(name);
            } else {
                // After a denial, the rationale flag is set so the screen can explain why it asks
                // before asking again.
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(name, true);
            }
        }
        // the system's answer goes back the way it came, which also lets the activity ask again
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Delivers the answer through Activity's internal result dispatch under the key it uses
        // for permission requests, so the asking activity's onRequestPermissionsResult runs as it
        // would after the system dialog.
        ReflectionHelpers.callInstanceMethod(Activity.class, permissionAsker, "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, "@android:requestPermissions:"),
                ReflectionHelpers.ClassParameter.from(int.class, permissionRequest.requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer),
                ReflectionHelpers.ClassParameter.from(String.class, "permission"));
        permissionRequest = null;
    }

    /**
     * Builds the chip from the document or licence line and holds it to the phone: to a screen in front that is
     * not reading but has NFC foreground dispatch on, the system sends the tag as a new intent; else it waits for
     * reader mode.
     */
    private void presentChip() throws PendingIntent.CanceledException {
        if (chip == null && licence != null) {
            // licence MRZ-LINE DOB DOI DOE SURNAME<<GIVEN<NAMES (dates ddMMyyyy)
            String[] names = (licence[5] + "<<").split("<<", -1);
            chip = new DrivingLicenceChip(licence[1], licence[1].substring(2, 5), licence[1].substring(5, 14).replace("<", ""),
                    names[0].replace('<', ' '), names[1].replace('<', ' '), licence[2], "", licence[3], licence[4],
                    licence[1].substring(2, 5), Collections.singletonList("B;" + licence[3] + ";" + licence[4] + ";;;"),
                    PassportChip.sampleFaceImage(120, 160), null, true, TestPKI.getDefault());
        } else if (chip == null) {
            // document NUMBER DOB DOE NATIONALITY GENDER SURNAME<<GIVEN<NAMES
            String[] names = (document[6] + "<<").split("<<", -1);
            // "F" and "M" map to the genders. "X" and anything else give UNSPECIFIED.
            chip = new PassportChip(document[1], document[2], document[3], names[0].replace('<', ' '),
                    names[1].replace('<', ' '), document[4],
                    "F".equals(document[5]) ? Gender.FEMALE : "M".equals(document[5]) ? Gender.MALE : Gender.UNSPECIFIED,
                    PassportChip.sampleFaceImage(120, 160), true, TestPKI.getDefault());
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        // Foreground dispatch: the tag goes to the front screen as a new intent only when no
        // reader mode is on, no NfcReadFragment is shown, and NFC dispatch is enabled for the
        // front screen itself. This path returns without waiting for a read.
        if (!shadowOf(adapter).isInReaderMode() && !screens().endsWith("> NfcReadFragment")
                && shadowOf(adapter).getEnabledActivity() == top()) {
            Tag tag = ChipTags.createTag(chip);
            shadowOf(adapter).getIntent().send(top(), 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                    .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId()));
            return;
        }
        // Otherwise the chip is only presented once the screen has switched reader mode on.
        await(() -> shadowOf(adapter).isInReaderMode() ? adapter : null, "the screen is not reading NFC");
        // Captured before the tag arrives, so the end check follows the reading activity even if
        // it starts another one.
        Activity reading = top();
        shadowOf(adapter).dispatchTagDiscovered(ChipTags.createTag(chip));
        // the read ends in a result page, a dialog, or the screen closing
        await(() -> reading.isFinishing() || !screens().endsWith("> NfcReadFragment") ? reading : null, "the chip read did not end");
    }

    /** Pumps until get gives a value (real-time limit). */
    private <T> T await(Supplier<T> get, String failure) {
        // A real-time limit of 60 s. Each round pumps, polls, then sleeps 10 ms.
        long end = System.currentTimeMillis() + STEP_LIMIT_MS;
        while (System.currentTimeMillis() < end) {
            pump();
            T value = get.get();
            if (value != null) {
                return value;
            }
            sleep();
        }
        // On timeout, the message lists the id names of the front screen's shown views and the
        // last screens, to show where the step got stuck.
        StringBuilder shown = new StringBuilder();
        for (View view : views(top().getWindow().getDecorView(), View.class)) {
            if (view.isShown() && idName(view) != null) {
                shown.append(' ').append(idName(view));
            }
        }
        throw new IllegalStateException(failure + " (screen: " + shownScreens + "; views:" + shown + ")");
    }

    /** Pumps until nothing has changed for quietMs (real-time limit). */
    private void settle(long quietMs) {
        // The quiet time counts from the last change of signature(). After 60 s it returns without
        // error, even if the screen never settled.
        long end = System.currentTimeMillis() + STEP_LIMIT_MS;
        String last = null;
        long since = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            pump();
            String now = signature();
            if (!now.equals(last)) {
                last = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since >= quietMs) {
                return;
            }
            sleep();
        }
    }

    /**
     * Runs the main looper, starts the activities asked for, finishes those the host closes and
     * hands the results of finished ones back.
     */
    private void pump() {
        // Runs the main looper first, so the activity starts queued by the last line are already
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        if (host == null) {
            return;
        }
        boolean changed = true;
        // Repeats until a round changes nothing, because a new child, a delivered result or a
        // finish can start further activities.
        while (changed) {
            changed = false;
            // Robolectric keeps one queue of started activities for the whole app: the screen in front started it
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            // The front screen at this moment is taken as the parent of the start, since the queue
            // does not say who started it.
            Activity parent = top();
            if (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) {
                // the system's permission dialog, answered by a permission line
                permissionAsker = parent;
                permissionRequest = started;
                System.out.println("asked for permission " + Arrays.toString(
                        started.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
                changed = true;
            } else if (started != null && started.intent.getComponent() == null) {
                // another app's screen, which the system lets the user choose
                System.out.println("handed to the system: " + describe(started.intent));
                changed = true;
            } else if (started != null && !children.isEmpty() && singleTop(started.intent)
                    && started.intent.getComponent().getClassName().equals(parent.getClass().getName())) {
                // the system hands a single-top screen's own intent to it, in front, as a new intent
                children.get(children.size() - 1).controller.newIntent(started.intent);
                changed = true;
            } else if (started != null) {
                try {
                    Child child = new Child(parent, started.intent, started.requestCode);
                    children.add(child);
                    child.controller.setup();
                } catch (ClassNotFoundException e) {
                    // A started component must be on the test classpath. A missing class stops the
                    // run.
                    throw new IllegalStateException(e);
                }
                changed = true;
            }
            // Codes the host closed with finishActivity are used once and removed. Only the host's
            // own children with that code are finished.
            for (Iterator<Integer> codes = host.finishedRequests.iterator(); codes.hasNext(); ) {
                int requestCode = codes.next();
                codes.remove();
                for (Child child : children) {
                    if (child.parent == host && child.requestCode == requestCode) {
                        child.controller.get().finish();
                    }
                }
            }
            // Walks backwards, so removing a child does not shift children still to visit.
            for (int i = children.size() - 1; i >= 0; i--) {
                Child child = children.get(i);
                Activity activity = child.controller.get();
                if (activity.isFinishing()) {
                    children.remove(i);
                    // The result reaches the parent between pause and stop. The parent therefore
                    // sees it while the child is still alive, as on a device.
                    child.controller.pause();
                    shadowOf(child.parent).receiveResult(child.intent, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                    child.controller.stop().destroy();
                    changed = true;
                }
            }
            // Idles again, so the effects of delivered results run before the next round looks for
            // starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A line is printed only when the screens text differs from the last one printed.
        String screens = screens();
        if (!screens.equals(shownScreens)) {
            shownScreens = screens;
            System.out.println("screen " + screens);
        }
    }

    private static boolean singleTop(Intent intent) {
        try {
            // Single-top is set either by the intent flag or by the manifest launch mode. An
            // unknown component counts as not single-top.
            return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || RuntimeEnvironment.getApplication()
                    .getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** What an intent hands to the system: a chooser's title and inner intent; action, recipients, subject, attachments. */
    private static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // A chooser is described by its title and then, recursively, by the intent it wraps.
            return "chooser [" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "] for "
                    + describe(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        if (intent.hasExtra(Intent.EXTRA_EMAIL)) {
            text.append(" to ").append(Arrays.toString(intent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        }
        if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
            text.append(" subject [").append(intent.getStringExtra(Intent.EXTRA_SUBJECT)).append(']');
        }
        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            List<String> names = new ArrayList<>();
            for (Uri attachment : intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
                names.add(attachment.getLastPathSegment());
            }
            text.append(" attachments ").append(names);
        }
        return text.toString();
    }

    /** The activities started for a result, each with its shown fragment, and a shown dialog. */
    private String screens() {
        StringBuilder screens = new StringBuilder();
        for (Child child : children) {
            Activity activity = child.controller.get();
            // Formats one part per child, for example "A > F [tab T] | B > G", then adds " + hint:
            // [..]" and " + dialog: [..]".
            screens.append(screens.length() > 0 ? " | " : "").append(activity.getClass().getSimpleName());
            int shown = 0;
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    screens.append(" > ").append(fragment.getClass().getSimpleName());
                    shown++;
                }
            }
            if (shown == 0) {
                // While any child has no visible fragment yet, the previous text is returned, so
                // no half-built state is printed.
                return shownScreens; // still starting: its first fragment comes with its first frame
            }
            for (TabLayout tabs : views(activity.getWindow().getDecorView(), TabLayout.class)) {
                TabLayout.Tab tab = tabs.isShown() ? tabs.getTabAt(tabs.getSelectedTabPosition()) : null;
                if (tab != null) {
                    screens.append(" [tab ").append(tab.getText()).append(']');
                }
            }
        }
        // Snackbar text is found by its id name on the front screen only.
        for (TextView text : views(top().getWindow().getDecorView(), TextView.class)) {
            if (text.isShown() && "snackbar_text".equals(idName(text))) {
                screens.append(" + hint: [").append(text.getText()).append(']');
            }
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            screens.append(" + dialog:");
            for (TextView text : views(dialog.getWindow().getDecorView(), TextView.class)) {
                if (text.isShown() && text.getText().length() > 0) {
                    screens.append(" [").append(text.getText()).append(']');
                }
            }
        }
        // With no children, hint or dialog, the text is "host".
        return screens.length() == 0 ? "host" : screens.toString();
    }

    /** The screens and every visible text, to tell when things have settled. */
    private String signature() {
        // Any change in the screens, the number of plugin results or any visible text resets
        // settle's quiet timer.
        StringBuilder signature = new StringBuilder(shownScreens).append(host == null ? 0 : host.results.size());
        if (host != null) {
            for (TextView text : views(top().getWindow().getDecorView(), TextView.class)) {
                if (text.isShown()) {
                    signature.append('|').append(text.getText());
                }
            }
        }
        return signature.toString();
    }

    private Activity top() {
        // The last child is in front. With no children the host is.
        return children.isEmpty() ? host : children.get(children.size() - 1).controller.get();
    }

    /** The dialog shown over the top screen, if any. */
    private Dialog dialog() {
        // Walks from the newest dialog, so the one on top wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            // Unwraps context wrappers down to the activity, so only a dialog that belongs to the
            // front screen counts.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (shown.get(i).isShowing() && context == top()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** A shown, enabled view on the dialog or else the top screen, by id name, transition name or text. */
    private <T extends View> T find(String name, Class<T> type) {
        Dialog dialog = dialog();
        // A shown dialog takes priority over the screen under it, as with touches.
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        for (T view : views(root, type)) {
            // The first match in depth-first order wins. Id name and transition name must match
            // exactly; text matches ignoring case.
            if (view.isShown() && view.isEnabled() && (name.equals(idName(view)) || name.equals(view.getTransitionName())
                    || view instanceof TextView && name.equalsIgnoreCase(((TextView) view).getText().toString()))) {
                return view;
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            // Resource ids carry a package byte above the low 24 bits. Smaller ids, such as
            // View.NO_ID or generated ids, have no entry name.
            return view.getId() <= 0xffffff ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first pre-order, root included, so parents come before their children.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The session the stand-in backend stored under the given id, or null if it has none. */
    public JSONObject storedSession(String sessionId) throws Exception {
        HttpRequest.setupPinning(RuntimeEnvironment.getApplication(), R.raw.readid_certificates);
        MRTDConnectorConfiguration configuration = new MRTDConnectorConfiguration()
                .setBaseURL(new URL(backend.getBaseUrl())).setAccessKey(accessKey);
        // Asks the backend for Sessions('id') with the access key the backend line gave.
        return ((JsonResponsePart) new HttpRequest(new URL(configuration.getBaseUrl(), "Sessions('" + sessionId + "')"),
                configuration).execute().get()).getContent();
    }

    /** Lets 10 ms pass, on the clock of the background threads and on the main looper's clock. */
    private static void sleep() {
        try {
            // 10 ms of real time lets background threads (the backend, chip reads) progress. The
            // same 10 ms is then idled on the main looper.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Override
    public void close() {
        if (backend != null) {
            backend.stop();
        }
        if (logAcceptor != null) {
            // the poster's last round
            try {
                // 1.5 s of real time covers three 500 ms post intervals.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (String json : logAcceptor.getMessages().values()) {
                JsonObject message = JsonParser.parseString(json).getAsJsonObject();
                StringBuilder line = new StringBuilder("log acceptor kept ").append(message.get("identifier").getAsString()).append(':');
                for (String path : new String[]{"app.packageName", "lib.coreVersion", "chip.chipRead",
                        "chip.accessControlStatus.BACVerdict", "chip.verificationStatus.HTVerdict", "chip.verificationStatus.DSVerdict",
                        "chip.verificationStatus.CSVerdict", "chip.verificationStatus.AAVerdict", "NFC.readTime", "MRZOCR.manualkeyUsed"}) {
                    JsonElement value = message;
                    for (String name : path.split("\\.")) {
                        // Follows a dotted path one key at a time. A missing key or a non-object
                        // gives null, and that path is left out.
                        value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(name) : null;
                    }
                    if (value != null) {
                        // Prints the last path part, so "chip.verificationStatus.HTVerdict" shows
                        // as "HTVerdict=...".
                        line.append(' ').append(path.substring(path.lastIndexOf('.') + 1)).append('=').append(value.getAsString());
                    }
                }
                System.out.println(line);
            }
            logAcceptor.close();
            LoggerConfiguration.getInstance().setEnabled(false);
            // Puts back the socket factory captured at construction, which logging had replaced.
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
        }
    }
}
