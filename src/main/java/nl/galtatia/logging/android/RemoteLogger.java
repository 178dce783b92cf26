/*
 * Single SemanticLogger that fills its LogMessage with app, device and library details. When
 * remote logging is enabled, it turns the message into JSON, with byte arrays as Base64, and hands
 * it to a LogPoster. create and getInstance build or reuse the instance, attach the session, then
 * run the three add steps, which copy the same details into both the LogMessage and the
 * ReadIDSession. afterChange, which overrides the superclass hook, sends a message only once it
 * carries chip, document, exception, MRZ or NFC data. Storing is queued on one background thread.
 * Gson and the poster exist only if a context was given and logging was enabled when the instance
 * was built.
 */
package nl.galtatia.logging.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.logging.SemanticLogger;
import nl.galtatia.logging.data.App;
import nl.galtatia.logging.data.DeviceInfo;
import nl.galtatia.logging.data.Lib;
import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.mrtd.model.ReadIDSession;

public class RemoteLogger extends SemanticLogger {
    /**
     * volatile so other threads see a newly assigned instance.
     */
    private static volatile RemoteLogger instance;
    private static final Logger logger = Logger.getLogger("nl.galtatia");
    /**
     * Static, so every RemoteLogger instance shares this one storing thread.
     */
    private static final ExecutorService storer = Executors.newSingleThreadExecutor();
    private Gson gson;
    private LogPoster logPoster;

    @Keep
    public static RemoteLogger create(@Nullable Context context) {
        return create(context, null);
    }

    @Keep
    public static RemoteLogger create(@Nullable Context context,
                                      @Nullable ReadIDSession session) {
        // Dropping the instance forces the constructor to run again, which reads the enabled flag
        // and context anew; getInstance would reuse the old one.
        instance = null;
        return getInstance(context, session);
    }

    @Keep
    public static RemoteLogger getInstance(@Nullable Context context) {
        return getInstance(context, null);
    }

    @Keep
    public static RemoteLogger getInstance(@Nullable Context context,
                                           @Nullable ReadIDSession session) {
        if (instance == null) {
            instance = new RemoteLogger(context, session);
        }
        else {
            // On reuse only the session is swapped. The three add steps below run on every call
            // either way, so the details are refreshed each time.
            instance.setReadIDSession(session);
        }
        return instance.addAppInfo(context, session)
                .addDeviceInfo(session)
                .addLibInfo(context, session);
    }

    private RemoteLogger(
            @Nullable Context context,
            @Nullable ReadIDSession readIDSession) {
        super(new LogMessage(), readIDSession);
        // With a null context or logging disabled, gson and logPoster stay null and afterChange
        // sends nothing. Enabling later has no effect on this instance until create is called.
        if (context != null && LoggerConfiguration.getInstance().isEnabled()) {
            try {
                gson = new GsonBuilder()
                        .registerTypeHierarchyAdapter(byte[].class, new Base64Adapter())
                        .create();
                // The application context is passed rather than the caller's context, so the
                // poster does not hold on to a shorter-lived context.
                logPoster = new LogPoster(context.getApplicationContext());
            }
            catch (Exception e) {
                // If construction fails partway, logPoster stays null, and the null check in
                // afterChange then blocks sending.
                log(Level.SEVERE, e);
            }
        }
    }

    /**
     * Writes the message to the platform logger and also passes the throwable to the inherited log
     * at WARNING level.
     */
    private void logThrowable(@Nullable Throwable throwable) {
        if (throwable != null) {
            logger.warning("RemoteLogger.logThrowable: " + throwable.getMessage());
            log(Level.WARNING, throwable);
        }
    }

    /**
     * Reuses the log message's App, or creates one, and fills package name, version and label
     * before handing it to log. It mirrors the same values into the session's App, creating and
     * attaching one if absent. Any failure, such as a package lookup that throws, is logged rather
     * than thrown, so the later add steps still run.
     */
    private RemoteLogger addAppInfo(@Nullable Context context,
                                    @Nullable ReadIDSession readIDSession) {
        if (context != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                String packageName = context.getPackageName();

                if (packageManager != null && packageName != null) {
                    // Flags 0 ask for no extra package details; only versionName is used.
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                    // getApplicationLabel returns a CharSequence, which may be styled text.
                    String customerName = String.valueOf(packageManager.getApplicationLabel(
                            packageManager.getApplicationInfo(
                                    packageName, 0)));

                    App app = getLogMessage().getApp();
                    if (app == null) {
                        app = new App();
                    }
                    app.setPackageName(packageName);
                    app.setAppVersion(packageInfo.versionName);
                    app.setCustomerName(customerName);
                    log(app);

                    if (readIDSession != null) {
                        nl.galtatia.mrtd.model.App session_app = readIDSession.getApp();
                        if (session_app == null) {
                            session_app = new nl.galtatia.mrtd.model.App();
                            readIDSession.setApp(session_app);
                        }
                        session_app.setPackageName(packageName);
                        session_app.setAppVersion(packageInfo.versionName);
                        session_app.setCustomerName(customerName);
                    }
                }
            }
            catch (Exception e) {
                logThrowable(e);
            }
        }
        return this;
    }

    /**
     * Needs no context, since every value comes from the static Build fields; the platform is
     * always recorded as "android".
     */
    private RemoteLogger addDeviceInfo(@Nullable ReadIDSession readIDSession) {
        try {
            DeviceInfo deviceInfo = getLogMessage().getDeviceInfo();
            if (deviceInfo == null) {
                deviceInfo = new DeviceInfo();
            }
            deviceInfo.setBrand(Build.BRAND);
            deviceInfo.setManufacturer(Build.MANUFACTURER);
            deviceInfo.setModel(Build.MODEL);
            deviceInfo.setOSVersion(Build.VERSION.RELEASE);
            deviceInfo.setPlatform("android");
            log(deviceInfo);
            if (readIDSession != null) {
                nl.galtatia.mrtd.model.DeviceInfo session_deviceInfo = readIDSession.getDeviceInfo();
                if (session_deviceInfo == null) {
                    session_deviceInfo = new nl.galtatia.mrtd.model.DeviceInfo();
                    readIDSession.setDeviceInfo(session_deviceInfo);
                }
                session_deviceInfo.setBrand(Build.BRAND);
                session_deviceInfo.setManufacturer(Build.MANUFACTURER);
                session_deviceInfo.setModel(Build.MODEL);
                session_deviceInfo.setOSVersion(Build.VERSION.RELEASE);
                session_deviceInfo.setPlatform("android");
            }
        }
        catch (Exception e) {
            logThrowable(e);
        }

        return this;
    }

    private RemoteLogger addLibInfo(@Nullable Context context,
                                    @Nullable ReadIDSession readIDSession) {
        if (context != null) {
            try {
                // getSystemService can return null, so the null check below skips library info
                // entirely rather than failing.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // The network country value is stored exactly as returned, which may be an
                    // empty string when the device is not on a network.
                    String mobileCountryCode = tm.getNetworkCountryIso();

                    Lib lib = getLogMessage().getLib();
                    if (lib == null) {
                        lib = new Lib();
                    }
                    lib.setMobileCountryCode(mobileCountryCode);
                    log(lib);

                    if (readIDSession != null) {
                        nl.galtatia.mrtd.model.Lib session_lib = readIDSession.getLib();
                        if (session_lib == null) {
                            session_lib = new nl.galtatia.mrtd.model.Lib();
                            readIDSession.setLib(session_lib);
                        }
                        session_lib.setMobileCountryCode(mobileCountryCode);
                    }
                }
            }
            catch (Exception e) {
                logThrowable(e);
            }
        }
        return this;
    }

    // Override so that messages only get sent once all information is there.
    @Override
    @Nullable
    protected LogMessage afterChange(@Nullable LogMessage message) {
        if (message == null) {
            return null;
        }
        else {
            // && binds tighter than ||, so the exception list counts only when it is non-null and
            // non-empty. A message holding only app, device and library info is never sent.
            if ((message.getChip() != null)
                    || (message.getDocument() != null)
                    || message.getExceptionLogItems() != null && !message.getExceptionLogItems().isEmpty()
                    || (message.getMRZOCR() != null)
                    || (message.getNFC() != null)) {
                try {
                    // The enabled flag is checked again at send time, so disabling stops new
                    // messages. Logs already stored keep being posted by LogPoster, which does not
                    // check the flag.
                    if (LoggerConfiguration.getInstance().isEnabled() && gson != null && logPoster != null) {
                        // The message identifier is the storage key, so later snapshots of the
                        // same message use the same key; LogPoster relies on this when it removes
                        // only unchanged entries.
                        final String identifier = message.getIdentifier().toString();
                        // The JSON is built on the caller's thread, so the stored snapshot
                        // reflects the message as it is now, and later changes to it do not alter
                        // what was queued.
                        final String json = gson.toJson(message);
                        // Storing runs on one background thread, so the caller never waits on
                        // storage and the snapshots are stored in the order they were taken.
                        storer.execute(
                                new java.lang.Runnable() {
                                    public void run() {
                                        logPoster.addLog(identifier, json);
                                    }
                                });
                    }
                }
                catch (Exception e) {
                    // A failure is only logged; the message is still returned unchanged to the
                    // caller.
                    logger.warning("RemoteLogger.afterChange: " + e.getMessage());
                }
            }
            return message;
        }
    }

    /**
     * Registered as a type hierarchy adapter for byte[], so every byte array field becomes a
     * single Base64 string instead of a JSON array of numbers. For example, the bytes 1, 2, 3
     * become "AQID". NO_WRAP keeps line breaks out of long values.
     */
    private static class Base64Adapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {
        @Override
        public byte[] deserialize(@NonNull JsonElement json, @Nullable Type typeOfT, @Nullable JsonDeserializationContext context) {
            return decodeBytes(json, typeOfT, context);
        }

        @Override
        public JsonElement serialize(@NonNull byte[] src, @Nullable Type typeOfSrc, @Nullable JsonSerializationContext context) {
            return encodeBytes(src, typeOfSrc, context);
        }

        /**
         * Method used to deserialize a byte[] data structure.
         *
         * @param json    the base64 encoded data
         * @param typeOfT the type of the Object to deserialize to
         * @param context the deserialization context
         * @return the deserialized byte[]
         */
        public byte[] decodeBytes(@NonNull JsonElement json, @Nullable Type typeOfT, @Nullable JsonDeserializationContext context) {
            return Base64.decode(json.getAsString(), Base64.NO_WRAP);
        }

        /**
         * Method used to serialize a byte[] into a JsonElement
         *
         * @param src         the byte[]
         * @param typeOfSrc   the type of the byte[]
         * @param context     the serialization context
         * @return a JsonElement holding a base64 encoded string of the given byte[]
         */
        public JsonElement encodeBytes(@NonNull byte[] src, @Nullable Type typeOfSrc, @Nullable JsonSerializationContext context) {
            return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
        }
    }
}
