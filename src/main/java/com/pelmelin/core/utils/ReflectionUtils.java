package com.pelmelin.core.utils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A manager that handles class reflections from a {@link com.pelmelin.core} level.
 */
@Keep
public class ReflectionUtils {

    private static final String TAG = "ReflectionUtils";

    /**
     * These classes are resolved from strings at runtime. A moved or renamed class makes lookups
     * return null instead of failing at build time.
     */
    public static final String CLASS_NFC_ACTIVITY = "com.pelmelin.nfc.activities.NFCActivity";
    public static final String CLASS_MRZ_ACTIVITY = "com.pelmelin.mrz.activities.MRZActivity";
    public static final String CLASS_MRZ_FRAGMENT = "com.pelmelin.mrz.fragments.MRZFragment";
    public static final String CLASS_MRZ_RESULT_FRAGMENT = "com.pelmelin.mrz.fragments.MRZResultFragment";
    public static final String CLASS_CERT_UTIL = "nl.galtatia.cert.CertUtil";
    public static final String CLASS_SESSION_FACTORY_STATUS_LISTENER = "nl.galtatia.iddoc.connector.SessionFactoryStatusListener";
    public static final String CLASS_TRUSTED_CERT_STORE = "nl.galtatia.cert.TrustedCertStore";
    public static final String CLASS_GSON = "com.google.gson.Gson";

    /**
     * Must exactly match a static method declared directly in CertUtil, since inherited methods
     * are not found.
     */
    public static final String METHOD_CERT_UTIL_GET_TRUSTED_CERT_STORE_FROM_MASTER_LIST = "getTrustedCertStoreFromMasterList";

    /**
     * Looks up a class by its name.
     *
     * @param className The class name to get
     * @param outputLog Whether to log an error when the class could not be found
     * @return the class with className, or null when it does not exist
     */
    @Nullable
    public static Class<?> getClassByName(@Nullable String className, boolean outputLog) {
        if (className != null) {
            try {
                // Class.forName also initialises the class, so its static initialisers run on the
                // first lookup.
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                if (outputLog)
                    LogUtils.e(TAG, "Could not get class \"" + className + "\" by reflection: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * A method that handles static method reflection within the core.
     *
     * @param className           The name of the class in which you want to look for the method
     * @param methodName          The name of the method to invoke
     * @param expectedReturnClass Expected return class
     * @param methodParametersType The types of the parameters
     * @param parameters          The parameters to insert into the method
     * @return The return value of the method
     */
    @Nullable
    public static <T> T invokeMethodByReflection(@NonNull String className, @NonNull String methodName, @NonNull Class<T> expectedReturnClass, @Nullable Class<?>[] methodParametersType, @Nullable Object[] parameters, boolean outputLog) throws InvocationTargetException {
        try {
            // Get class
            Class<?> c = Class.forName(className);

            // Get method
            Method method = c.getDeclaredMethod(methodName, methodParametersType);

            // Get return object
            Object r = method.invoke(null, parameters);
            // A null or wrongly typed result also returns null, which looks the same as a failed
            // lookup.
            if (expectedReturnClass.isInstance(r)) {
                return expectedReturnClass.cast(r);
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            if (outputLog)
                LogUtils.e(TAG, "Could not invoke method \"" + className + "." + methodName + "\" by reflection: " + e.getMessage());
        }

        return null;
    }

    /**
     * A method that handles field reflection within the core.
     * Can only return a static field.
     *
     * @param className The name of the class in which you want to look for the field
     * @param fieldName The name of the field to get
     * @return The value of the field
     */
    @Nullable
    public static <T> T invokeFieldByReflection(@NonNull String className, @NonNull String fieldName, @NonNull Class<T> expectedReturnClass, boolean outputLog) {
        try {
            // Get class
            Class<?> c = Class.forName(className);

            // Get field
            Field field = c.getField(fieldName);

            // Get return object
            Object r = field.get(null);
            if (expectedReturnClass.isInstance(r)) {
                return expectedReturnClass.cast(r);
            }
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            if (outputLog)
                LogUtils.e(TAG, "Could not invoke field \"" + className + "." + fieldName + "\" by reflection: " + e.getMessage());
        }

        return null;
    }

}
