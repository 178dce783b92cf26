/*
 * Reads an identity document's chip over NFC on Android and records what it learns about the
 * device, the tag and the configuration. A caller builds an access key, then calls readDocument on
 * the main thread. That switches the adapter to reader mode with a TagReader as callback. When a
 * tag arrives, TagReader calls startTagReading, which checks the tag, prepares the Active
 * Authentication challenge and EAC-CA callbacks, and queues a ReadingTask on a single background
 * thread. Device, library and tag details are written both to the ReadIDSession model and to the
 * RemoteLogger for that session, so the two views stay in step.
 */
package nl.galtatia.nfcjmrtd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.euedl.service.BAPKey;
import nl.galtatia.iddoc.connector.api.ChipAuthenticationChallenge;
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.data.ActiveAuthenticationChallengeProvider;
import nl.galtatia.iddoc.connector.data.ChipAuthenticationChallengeProvider;
import nl.galtatia.logging.android.RemoteLogger;
import nl.galtatia.logging.data.DeviceInfo;
import nl.galtatia.mrtd.BlindedCAParameters;
import nl.galtatia.mrtd.EACCACallbacks;
import nl.galtatia.mrtd.model.Chip;
import nl.galtatia.mrtd.model.ChipType;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.Lib;
import nl.galtatia.mrtd.model.NFC;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.Cancellable;
import nl.galtatia.nfcjmrtd.imagedecoders.BitmapImageDecoder;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKey;

public class MRTDManager {
    /**
     * Its level is reset to OFF or ALL on every tag read in startTagReading, following the
     * configuration's debug flag.
     */
    private static final Logger LOG = Logger.getLogger("nl.galtatia");
    /**
     * A single worker thread, so reading tasks started by successive tags run one after another,
     * never in parallel.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards decodersRegistered so the bitmap decoder is added to Image at most once per process.
     */
    private static final Object LOCK = new Object();
    private static boolean decodersRegistered = false;

    /**
     * Routes tag intents to the given activity while it is in front; it does nothing for a
     * missing, finishing or destroyed activity or a device without an NFC adapter.
     */
    public static void enabledForegroundDispatcher(Activity activity) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
        Context context = activity.getApplicationContext();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter != null) {
            PendingIntent intent;
            // From Android 12 a PendingIntent must state its mutability, and it has to be mutable
            // so the system can add the tag extras to it.
            int intentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            intent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()), intentFlags);
            // Null filters and tech lists mean every discovered tag is dispatched to this
            // activity.
            adapter.enableForegroundDispatch(activity, intent, null, null);
        }
    }

    /**
     * Counterpart of enabledForegroundDispatcher, with the same guards, so it is safe to call from
     * pause handlers.
     */
    public static void disableForegroundDispatcher(Activity activity) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
        Context context = activity.getApplicationContext();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * Only the generic ACTION_TAG_DISCOVERED action counts here; NDEF or tech discovered intents
     * return false.
     */
    public static boolean isNFCTagDiscovered(@Nullable Intent intent) {
        return intent != null && NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction());
    }

    public static KeySpec newBACKey(@NonNull @Size(min = 1, max = 26) String passportNumber,
                                    @NonNull @Size(6) String dateOfBirth,
                                    @NonNull @Size(6) String dateOfExpiry) {

        return new BACKey(passportNumber, dateOfBirth, dateOfExpiry);
    }

    public static KeySpec newBAPKey(@NonNull String prefix) {
        return new BAPKey(prefix);
    }

    /**
     * Starts with a fresh ReadIDSession, which then collects device, library, tag and reading
     * details.
     */
    @MainThread
    public static Cancellable readDocument(@NonNull Activity activity,
                                           @NonNull MRTDConfiguration configuration,
                                           @NonNull KeySpec spec, @NonNull MRTDProgressCallback callback) {

        return readDocument(activity, configuration, spec, callback, new ReadIDSession());
    }

    @MainThread
    public static Cancellable readDocument(@NonNull Activity activity,
                                           @NonNull MRTDConfiguration configuration,
                                           @NonNull KeySpec spec,
                                           @NonNull MRTDProgressCallback callback,
                                           @NonNull ReadIDSession session) {

        // Only AccessKeySpec keys can reach the reader, so other KeySpec implementations fail here
        // before any NFC state changes.
        if (!(spec instanceof AccessKeySpec)) {
            throw new IllegalArgumentException("Was expecting access key spec");
        }
        return startReaderMode(activity, configuration, (AccessKeySpec) spec, callback, session);
    }

    /**
     * Fills the session with device and library details, then puts the adapter into reader mode.
     * The returned TagReader doubles as the Cancellable for the whole read.
     */
    private static Cancellable startReaderMode(final @NonNull Activity activity,
                                               @NonNull MRTDConfiguration configuration,
                                               final @NonNull AccessKeySpec spec,
                                               final @NonNull MRTDProgressCallback callback,
                                               final @NonNull ReadIDSession session) {

        final Context context = activity.getApplicationContext();

        // Log some stuff, this also fills the session
        logDeviceInfo(context, null, session);
        logLibraryInfo(context, configuration, session);
        registerImageDecoders();

        // Start reading
        // NFC reader mode plus an optional flag to suppress platform sounds
        if (ReadingTask.nfcFindSpecHash != spec.hashCode()) {
            // Set new hashCode and reset nfcFindStartMillis for each new spec
            ReadingTask.nfcFindSpecHash = spec.hashCode();
            ReadingTask.nfcFindStartMillis = System.currentTimeMillis();
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // Devices without NFC fail loudly here rather than returning a reader that would never
        // fire.
        if (adapter == null) {
            String message = "no NFC nfcAdapter present";
            LOG.severe("ERROR: enableReaderMode called but no NFC nfcAdapter present");
            throw new UnsupportedOperationException(message);
        }
        LOG.info("DEBUG: enableReaderMode is called on thread = " + Thread.currentThread());
        Bundle bundle = new Bundle();
        // Set the Presence Check delay value
        bundle.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, configuration.getNFCReaderModePresenceCheckDelay());
        // Polls for NFC-A and NFC-B chips and skips the NDEF check, since a document chip is read
        // with ISO-DEP commands, not NDEF.
        int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
        if (configuration.isNFCReaderModeNoPlatformSounds()) {
            flags |= NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
        }
        LOG.fine("DEBUG: enabling reader mode with flags: " + Integer.toHexString(flags));
        TagReader reader = new TagReader(adapter, activity, configuration, spec, callback, session);
        // From here on, discovered tags go to reader.onTagDiscovered instead of intent dispatch.
        adapter.enableReaderMode(activity, reader, flags, bundle);
        return reader;
    }

    /**
     * Called on every read; after the first call it only takes the lock and returns.
     */
    private static void registerImageDecoders() {
        synchronized (LOCK) {
            if (!decodersRegistered) {
                Image.addDecoder(new BitmapImageDecoder());
                decodersRegistered = true;
            }
        }
    }

    /**
     * Reuses the session's Lib and the logger's Lib when present, so repeated reads overwrite
     * fields instead of adding new objects.
     */
    private static void logLibraryInfo(@NonNull Context context,
                                       @NonNull MRTDConfiguration configuration,
                                       @NonNull ReadIDSession session) {

        Lib lib = session.getLib();
        if (lib == null) {
            lib = new Lib();
            session.setLib(lib);
        }
        lib.setCoreVersion(getCoreVersionName());
        lib.setNFCVersion(getVersionName());
        lib.setMRTDConfiguration(toModelConfiguration(configuration, new nl.galtatia.mrtd.model.MRTDConfiguration()));
        // Send the info to the remote log
        RemoteLogger logger = RemoteLogger.getInstance(context, session);
        nl.galtatia.logging.data.Lib logLib;
        logLib = logger.getLogMessage().getLib();
        // A new logging Lib is not stored on the log message here; it is passed to logger.log
        // below.
        if (logLib == null) {
            logLib = new nl.galtatia.logging.data.Lib();
        }
        logLib.setCoreVersion(getCoreVersionName());
        logLib.setNFCVersion(getVersionName());
        logLib.setMRTDConfiguration(toLoggingConfiguration(configuration, new nl.galtatia.logging.data.MRTDConfiguration()));
        logger.log(logLib);
    }

    /**
     * Copies the public configuration into the session model. The allowed FIDs are deduplicated
     * and sorted, and connector settings are copied only when the configuration is a
     * ConnectorConfiguration.
     */
    static nl.galtatia.mrtd.model.MRTDConfiguration toModelConfiguration(@NonNull MRTDConfiguration config,
                                                                          @NonNull nl.galtatia.mrtd.model.MRTDConfiguration result) {

        result.setAAEnabled(config.isAAEnabled());
        result.setAllowedFIDs(toSortedFids(config.getAllowedFIDs()));
        result.setBACByDefaultEnabled(config.isBACByDefaultEnabled());
        result.setCSCAKeyStoreType(config.getCSCAKeyStore() != null ? config.getCSCAKeyStore().getType() : null);
        result.setDebugModeEnabled(config.isDebugModeEnabled());
        result.setDocumentType(config.getDocumentType());
        result.setDSCSEnabled(config.isDSCSEnabled());
        result.setEACCAEnabled(config.isEACCAEnabled());
        result.setExtendedLengthAPDUEnabled(config.isExtendedLengthAPDUEnabled());
        result.setExtendedLengthMaxBufferBlockSize(config.getExtendedLengthMaxBufferBlockSize());
        result.setNFCMinimalIsoDepTimeout(config.getNFCMinimalIsoDepTimeout());
        result.setNFCReaderModePresenceCheckDelay(config.getNFCReaderModePresenceCheckDelay());
        result.setPACEEnabled(config.isPACEEnabled());
        // The base URL becomes a string or null, and the HTTP wait period is cast to int.
        if (config instanceof ConnectorConfiguration) {
            ConnectorConfiguration icc = (ConnectorConfiguration) config;
            result.setClientServerBaseUrl(toStringOrNull(icc.getBaseUrl()));
            result.setClientServerHttpRetries(icc.getHttpRetries());
            result.setClientServerHttpWaitPeriod((int) icc.getHttpWaitPeriod());
        }
        return result;
    }

    /**
     * Same fields as toModelConfiguration, but in the logging format: FIDs as an int array and the
     * document type as a string.
     */
    static nl.galtatia.logging.data.MRTDConfiguration toLoggingConfiguration(@NonNull MRTDConfiguration config,
                                                                              @NonNull nl.galtatia.logging.data.MRTDConfiguration result) {

        result.setAAEnabled(config.isAAEnabled());
        result.setAllowedFIDs(toIntArray(toSortedFids(config.getAllowedFIDs())));
        result.setBACByDefaultEnabled(config.isBACByDefaultEnabled());
        result.setCSCAKeyStoreType(config.getCSCAKeyStore() != null ? config.getCSCAKeyStore().getType() : null);
        result.setDebugModeEnabled(config.isDebugModeEnabled());
        result.setDocumentType(toStringOrNull(config.getDocumentType()));
        result.setDSCSEnabled(config.isDSCSEnabled());
        result.setEACCAEnabled(config.isEACCAEnabled());
        result.setExtendedLengthAPDUEnabled(config.isExtendedLengthAPDUEnabled());
        result.setExtendedLengthMaxBufferBlockSize(config.getExtendedLengthMaxBufferBlockSize());
        result.setNFCMinimalIsoDepTimeout(config.getNFCMinimalIsoDepTimeout());
        result.setNFCReaderModePresenceCheckDelay(config.getNFCReaderModePresenceCheckDelay());
        result.setPACEEnabled(config.isPACEEnabled());
        if (config instanceof ConnectorConfiguration) {
            ConnectorConfiguration icc = (ConnectorConfiguration) config;
            result.setClientServerBaseUrl(toStringOrNull(icc.getBaseUrl()));
            result.setClientServerHttpRetries(icc.getHttpRetries());
            result.setClientServerHttpWaitPeriod((int) icc.getHttpWaitPeriod());
        }
        return result;
    }

    /**
     * Null stays null; anything else goes through String.valueOf, so it uses the object's
     * toString.
     */
    @Nullable
    static String toStringOrNull(@Nullable Object object) {
        return object == null ? null : String.valueOf(object);
    }

    /**
     * Returns null for a null or empty list, otherwise a new list with duplicates removed, in
     * ascending Short order. Because Short is signed, FIDs of 0x8000 or above sort first: (short)
     * 0x8001, 0x0101 and 0x0101 give (short) 0x8001, 0x0101.
     */
    @Nullable
    static List<Short> toSortedFids(@Nullable List<Short> fids) {
        if (fids == null || fids.isEmpty()) {
            return null;
        }
        Set<Short> fidSet = new HashSet<>(fids);
        List<Short> fidList = new ArrayList<>(fidSet);
        Collections.sort(fidList);
        return fidList;
    }

    /**
     * Each Short widens with its sign, so (short) 0x8001 becomes -32767, not 32769; null or empty
     * gives null.
     */
    @Nullable
    static int[] toIntArray(@Nullable List<Short> fids) {
        if (fids == null || fids.isEmpty()) {
            return null;
        }
        int[] result = new int[fids.size()];
        for (int i = 0; i < fids.size(); i++) {
            result[i] = fids.get(i);
        }
        return result;
    }

    /**
     * Turns the tag's technology class names into ChipType values and stores them, with the raw
     * names, in the session and the remote log. A tag with no technologies leaves both untouched.
     */
    private static void logTagTechnologies(@NonNull Context context, @NonNull Tag tag, @NonNull ReadIDSession session) {
        String[] techs = tag.getTechList();
        // Check available techlist and log
        if (techs != null && techs.length > 0) {
            // This sorts the array returned by the tag, so the stored technology list is in
            // alphabetical order.
            Arrays.sort(techs);
            // A TreeSet keeps each ChipType once, in its natural order, however many names map to
            // it.
            Set<ChipType> chipTypes = new TreeSet<>();
            for (String tech : techs) {
                if (tech == null || tech.isEmpty()) {
                    continue;
                }
                try {
                    // Only the simple class name is matched, so "android.nfc.tech.IsoDep" looks up
                    // "IsoDep"; a name with no enum constant becomes Unknown.
                    chipTypes.add(ChipType.valueOf(tech.substring(tech.lastIndexOf(".") + 1)));
                } catch (IllegalArgumentException e) {
                    chipTypes.add(ChipType.Unknown);
                }
            }
            List<String> nfcTechList = new ArrayList<>();
            Collections.addAll(nfcTechList, techs);
            // NFC info
            NFC nfc = session.getNFC();
            if (nfc == null) {
                nfc = new NFC();
                session.setNFC(nfc);
            }
            nfc.setTagTechnology(nfcTechList);
            nfc.setNFCTypeA(chipTypes.contains(ChipType.NfcA));
            nfc.setNFCTypeB(chipTypes.contains(ChipType.NfcB));
            // Chip info
            Chip chip = session.getChip();
            if (chip == null) {
                chip = new Chip();
                session.setChip(chip);
            }
            chip.setChipTypes(chipTypes);
            // Send the info to the remote log
            RemoteLogger logger = RemoteLogger.getInstance(context, session);
            nl.galtatia.logging.data.NFC logNfc = logger.getLogMessage().getNFC();
            if (logNfc == null) {
                logNfc = new nl.galtatia.logging.data.NFC();
            }
            logNfc.setTagTechnology(nfcTechList.toArray(new String[0]));
            logNfc.setNFCTypeA(chipTypes.contains(ChipType.NfcA));
            logNfc.setNFCTypeB(chipTypes.contains(ChipType.NfcB));
            logger.log(logNfc);
            // Mapped to the log's chip types (IsoDep -> ISO_DEP, ...), sorted, on the log's chip.
            logger.log(chipTypes.toArray(new ChipType[0]));
        }
    }

    /**
     * Writes the same IsoDep limits to the remote log's DeviceInfo and to the session's
     * DeviceInfo. With a null isoDep it only makes sure both records exist.
     */
    private static void logDeviceInfo(@NonNull Context context, @Nullable IsoDep isoDep, @NonNull ReadIDSession session) {

        // IsoDep specific information.
        RemoteLogger logger = RemoteLogger.getInstance(context, session);
        DeviceInfo deviceInfo = logger.getLogMessage().getDeviceInfo();
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        if (isoDep != null) {
            deviceInfo.setExtendedLengthApduSupported(isoDep.isExtendedLengthApduSupported());
            deviceInfo.setMaxTransceiveLength(isoDep.getMaxTransceiveLength());
        }
        logger.log(deviceInfo);

        nl.galtatia.mrtd.model.DeviceInfo deviceInfo2 = session.getDeviceInfo();
        if (deviceInfo2 == null) {
            deviceInfo2 = new nl.galtatia.mrtd.model.DeviceInfo();
            session.setDeviceInfo(deviceInfo2);
        }
        if (isoDep != null) {
            deviceInfo2.setExtendedLengthApduSupported(isoDep.isExtendedLengthApduSupported());
            deviceInfo2.setMaxTransceiveLength(isoDep.getMaxTransceiveLength());
        }
    }

    /**
     * Runs on the reader-mode callback thread, and class-level synchronized keeps two tags from
     * being set up at once. It returns null when no task is started. A configuration whose EAC-CA
     * callbacks are null or an earlier SessionEACCACallbacks gets new callbacks bound to this
     * session's challenge provider, while callbacks the caller set are kept.
     */
    private static synchronized Cancellable startTagReading(@NonNull Context context,
                                                            @NonNull MRTDConfiguration configuration,
                                                            @NonNull AccessKeySpec spec,
                                                            @NonNull Tag tag,
                                                            @NonNull MRTDProgressCallback callback,
                                                            @NonNull ReadIDSession session,
                                                            @NonNull Runnable onFinished) {

        // Debugging
        Logger jmrtdLogger = Logger.getLogger("org.jmrtd");
        // These levels are per logger name and stay set after this call, so they also govern
        // logging outside the read.
        if (!configuration.isDebugModeEnabled()) {
            jmrtdLogger.setLevel(Level.OFF);
            LOG.setLevel(Level.OFF);
        } else {
            jmrtdLogger.setLevel(Level.ALL);
            LOG.setLevel(Level.ALL);
            LOG.info("Debugging mode is on");
        }

        // Log information
        logTagTechnologies(context, tag, session);
        // An expired build shows a dialog and starts no task; the tag details have already been
        // logged by then.
        if (isLicenseExpired()) {
            showLicenseExpiredDialog(context);
            return null;
        }
        // NFC session
        NFCSession nfcSession = session.getNFCSession();
        // Check if AA is enabled
        byte[] aaChallenge = null;
        // A session that supplies its own Active Authentication challenge takes precedence;
        // otherwise one is generated here.
        if (configuration.isAAEnabled()) {
            if (nfcSession instanceof ActiveAuthenticationChallengeProvider) {
                ActiveAuthenticationChallengeProvider aacp;
                aacp = (ActiveAuthenticationChallengeProvider) nfcSession;
                aaChallenge = aacp.getAAChallenge();
                LOG.log(Level.FINE, "Using server-generated AA challenge");
            } else {
                // The local challenge is 8 random bytes from SecureRandom.
                SecureRandom random = new SecureRandom();
                aaChallenge = new byte[8];
                random.nextBytes(aaChallenge);
                LOG.log(Level.FINE, "Using locally generated AA challenge");
            }
        }

        // Enable EAC-CA
        if (configuration.isEACCAEnabled()
                && nfcSession instanceof ChipAuthenticationChallengeProvider
                && (configuration.getEACCACallbacks() == null
                    || configuration.getEACCACallbacks() instanceof SessionEACCACallbacks)) {
            // Callbacks installed here for an earlier session are replaced, so that they ask this
            // session's challenge provider.
            configuration.setEACCACallbacks(new SessionEACCACallbacks((ChipAuthenticationChallengeProvider) nfcSession));
        }

        // A tag without IsoDep cannot be a document. Returning null starts no task, so reader mode
        // stays on for the next tag.
        IsoDep isoDepTech = IsoDep.get(tag);
        if (isoDepTech == null) {
            LOG.warning("Tag does not support IsoDep");
            return null;
        }
        // Tag found
        try {
            // A failing callback is logged and ignored, so a bug in the caller cannot stop the
            // read.
            callback.onTagFound(session, tag);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Exception during onTagFound", e);
        }
        // Start reading
        // The timeout is only raised, never lowered. Minimum 1000 with current 618 gives 1000;
        // current 5000 stays 5000.
        int timeout = Math.max(configuration.getNFCMinimalIsoDepTimeout(), isoDepTech.getTimeout());
        isoDepTech.setTimeout(timeout);
        // Now that the IsoDep is known, its extended length support and maximum transceive length
        // are recorded.
        logDeviceInfo(context, isoDepTech, session);
        // onFinished is handed to the task as its finish callback; TagReader uses it to turn
        // reader mode off.
        ReadingTask readingTask = new ReadingTask(context, session, configuration, spec, callback, aaChallenge, onFinished);
        // The IsoDep is passed to the task on the shared single-thread executor.
        readingTask.executeOnExecutor(executor, isoDepTech);
        return readingTask;
    }

    /**
     * Without an expiry date in BuildConfig, or with one that does not parse as yyyy-MM-dd, the
     * build never expires.
     */
    private static boolean isLicenseExpired() {
        if (BuildConfig.EXPIRY_DATE == null) {
            return false;
        }
        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The date is parsed in the default time zone as the start of that day, so expiry
            // begins when that midnight passes.
            Date expiryDate = sdf.parse(BuildConfig.EXPIRY_DATE);
            return System.currentTimeMillis() > expiryDate.getTime();
        } catch (ParseException ignored) {
            return false;
        }
    }

    private static void showLicenseExpiredDialog(final @NonNull Context context) {
        // startTagReading runs off the main thread, and a dialog must be built on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String message = "Your ReadID license has expired. Please contact license@vendor.example to extend your license.";
                SpannableString spannableString = new SpannableString(message);
                Linkify.addLinks(spannableString, Linkify.EMAIL_ADDRESSES);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("ReadID");
                builder.setMessage(spannableString);
                builder.setPositiveButton("OK", null);
                AlertDialog dialog = builder.show();
                // The message view only exists once the dialog is shown; the movement method makes
                // the linkified address clickable.
                TextView textView = dialog.findViewById(android.R.id.message);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }

    /**
     * Fixed string, copied into both the session Lib and the logging Lib.
     */
    public static String getCoreVersionName() {
        return "1.44.0";
    }

    public static String getVersionName() {
        return "1.44.2";
    }

    /**
     * Reader-mode callback for one readDocument call; it turns each discovered tag into a reading
     * task and is the Cancellable handed back to the caller.
     */
    private static class TagReader implements NfcAdapter.ReaderCallback, Cancellable {

        final NfcAdapter adapter;
        /**
         * Weakly held so an active reader does not keep a closed activity in memory.
         */
        final WeakReference<Activity> activityRef;
        final MRTDConfiguration configuration;
        final AccessKeySpec spec;
        final MRTDProgressCallback callback;
        final ReadIDSession session;
        Cancellable task;
        /**
         * Set on the first tag; after that, cancel no longer turns reader mode off itself.
         */
        boolean started = false;

        private TagReader(@NonNull NfcAdapter adapter, @NonNull Activity activity,
                          @NonNull MRTDConfiguration configuration,
                          @NonNull AccessKeySpec spec,
                          @NonNull MRTDProgressCallback callback,
                          @NonNull ReadIDSession session) {

            this.adapter = adapter;
            this.activityRef = new WeakReference<>(activity);
            this.configuration = configuration;
            this.spec = spec;
            this.callback = callback;
            this.session = session;
        }

        /**
         * Synchronized with cancel, so a cancel cannot interleave with setting up a tag. Tags that
         * arrive after the activity was collected are ignored.
         */
        @Override
        public synchronized void onTagDiscovered(Tag tag) {

            final Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            LOG.info("DEBUG: onTagDiscovered is called on thread = " + Thread.currentThread());
            started = true;
            // A later tag replaces this reference, so cancel only reaches the most recent task.
            task = startTagReading(activity, configuration, spec, tag, callback, session, new Runnable() {
                @Override
                public void run() {
                    try {
                        // Turning off reader mode for a finishing or destroyed activity is
                        // skipped, and any runtime failure is only logged.
                        if (!activity.isDestroyed() && !activity.isFinishing()) {
                            adapter.disableReaderMode(activity);
                        }
                    } catch (RuntimeException e) {
                        Log.w("MRTD", "Error while disabling reader mode", e);
                    }
                }
            });
        }

        /**
         * Before any tag, this just turns reader mode off; once a task exists, it also cancels
         * that task.
         */
        @Override
        public synchronized void cancel() {
            Activity activity = activityRef.get();
            if (!started && activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                adapter.disableReaderMode(activity);
            }
            if (task != null) {
                task.cancel();
            }
        }
    }

    /**
     * EAC-CA callbacks that ask one session's challenge provider.
     */
    private static final class SessionEACCACallbacks implements EACCACallbacks {
        /**
         * The session's provider that is asked for the EAC-CA challenge.
         */
        private final ChipAuthenticationChallengeProvider chipProvider;

        SessionEACCACallbacks(@NonNull ChipAuthenticationChallengeProvider chipProvider) {
            this.chipProvider = chipProvider;
        }

        /**
         * Passes DG14 to the provider so it can prepare a challenge; any failure is logged, not
         * thrown, so reading carries on.
         */
        @Override
        public void handleDG14(byte[] dg14Encoded) {
            try {
                chipProvider.requestCAChallenge(dg14Encoded);
            } catch (Throwable t) {
                String message = "Unexpected exception during request for blinded EAC-CA parameters";
                LOG.log(Level.SEVERE, message, t);
            }
        }

        /**
         * Returns null, meaning EAC-CA is skipped, when the provider has no challenge or throws.
         * Otherwise the challenge fields are copied into BlindedCAParameters.
         */
        @Override
        public BlindedCAParameters getCAChallenge(byte[] dg14Encoded) {
            try {
                ChipAuthenticationChallenge challenge;
                challenge = chipProvider.getCAChallenge(dg14Encoded);
                if (challenge == null) {
                    LOG.warning("Received empty response for BlindedCAParameters. Not performing EAC-CA");
                    return null;
                } else {
                    LOG.fine("Received valid response for BlindedCAParameters. Performing EAC-CA");
                    return new BlindedCAParameters(challenge.getKeyId(),
                            challenge.getOid(),
                            challenge.getEphemeralPublicKey(),
                            challenge.getChallenge());
                }
            } catch (Throwable t) {
                String message = "Unexpected exception during request for blinded EAC-CA parameters";
                LOG.log(Level.SEVERE, message, t);
                return null;
            }
        }
    }
}
