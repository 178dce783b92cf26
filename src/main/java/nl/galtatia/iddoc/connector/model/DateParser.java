package nl.galtatia.iddoc.connector.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts values between the model and the server's JSON. Timestamps travel as ISO-8601 strings
 * in UTC, full dates as yyyy-MM-dd.
 */
class DateParser {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /** yyyy-MM-ddTHH:mm:ss, optional fraction, optional Z or +hh:mm / +hhmm. */
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:?\\d{2})?");

    private DateParser() {
    }

    /**
     * Puts value under key, leaving the key out when value is null. A Date becomes an ISO-8601
     * string and an enum its name.
     */
    static void putValue(@NonNull JSONObject object, @NonNull String key, @Nullable Object value) throws JSONException {
        if (value != null) {
            object.put(key, toJsonValue(value));
        }
    }

    @Nullable
    static JSONArray toJsonArray(@Nullable Collection<?> values) {
        if (values == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value == null ? JSONObject.NULL : toJsonValue(value));
        }
        return array;
    }

    @NonNull
    private static Object toJsonValue(@NonNull Object value) {
        if (value instanceof Date) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(UTC);
            return format.format((Date) value);
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    /**
     * @return the ISO-8601 timestamp under key (UTC when it has no zone), or null when it is
     * missing, JSON null or not a timestamp
     */
    @Nullable
    static Date parseDate(@NonNull JSONObject object, @NonNull String key) {
        if (object.isNull(key)) {
            return null;
        }
        Matcher m = ISO_8601.matcher(object.optString(key));
        if (!m.matches()) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(UTC, Locale.US);
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        if (m.group(7) != null) {
            // Only the first three digits of the fraction are milliseconds.
            calendar.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
        }
        long time = calendar.getTimeInMillis();
        String zone = m.group(8);
        if (zone != null && !zone.equals("Z")) {
            String digits = zone.replace(":", "");
            int offsetMinutes = Integer.parseInt(digits.substring(1, 3)) * 60 + Integer.parseInt(digits.substring(3, 5));
            time -= (zone.charAt(0) == '-' ? -offsetMinutes : offsetMinutes) * 60000L;
        }
        return new Date(time);
    }

    /**
     * @return the yyyy-MM-dd date under key at midnight UTC, or null when it is missing or JSON null
     * @throws JSONException when the value is not such a date
     */
    @Nullable
    static Date parseFullDate(@NonNull JSONObject object, @NonNull String key) throws JSONException {
        if (object.isNull(key)) {
            return null;
        }
        String value = object.getString(key);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(UTC);
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            throw new JSONException("Not a yyyy-MM-dd date: " + value);
        }
    }
}
