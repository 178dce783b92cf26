package com.pelmelin.core.utils;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A collection of functions for the formatting data.
 */
@Keep
public class FormatUtils {
    private static final String TAG = "FormatUtils";

    /**
     * Formats an input date String with a given date format to the format YYMMDD
     *
     * @param dateFormat  The date format
     * @param dateToParse The date to format/order
     * @return A date in the format YYMMDD
     */
    @NonNull
    public static String formatDateToYYMMDD(@NonNull DateFormat dateFormat, @NonNull String dateToParse) {
        // Example: a format named DDMMYY gives indexes D=0, M=2 and Y=4, so "010294" becomes
        // "940201". A missing letter gives index -1, and input shorter than index+2 also throws.
        String format = dateFormat.name();
        int indexY = format.indexOf('Y');
        int indexM = format.indexOf('M');
        int indexD = format.indexOf('D');

        return dateToParse.substring(indexY, indexY + 2) + dateToParse.substring(indexM, indexM + 2) + dateToParse.substring(indexD, indexD + 2);
    }

    /**
     * Formats a date (YYYYMMDD or YYMMDD) to the date format and separator of the configuration
     *
     * @param configuration The configuration class
     * @param date          The date to format
     * @return The formatted date
     */
    @NonNull
    public static String formatDate(@NonNull Configuration configuration, @Nullable String date) {
        if (date == null) return "";
        String dateFormat = configuration.getDateFormat().toString();
        String dateSeparator = configuration.getDateSeparator().toString();
        // Halving the first index maps a two-letter-per-part pattern to slot 0..2. For example,
        // "DDMMYY" gives D=0, M=1 and Y=2.
        int indexYear = dateFormat.indexOf('Y') / 2;
        int indexMonth = dateFormat.indexOf('M') / 2;
        int indexDay = dateFormat.indexOf('D') / 2;
        String[] parts = new String[3];
        // The input is always read as year, month, day. Under a DDMMYY format with a '-'
        // separator, "940623" becomes "23-06-94".
        if (date.length() == 6) {
            parts[indexYear] = date.substring(0, 2);
            parts[indexMonth] = date.substring(2, 4);
            parts[indexDay] = date.substring(4, 6);
            return TextUtils.join(dateSeparator, parts);
        } else if (date.length() == 8) {
            parts[indexYear] = date.substring(0, 4);
            parts[indexMonth] = date.substring(4, 6);
            parts[indexDay] = date.substring(6, 8);
            return TextUtils.join(dateSeparator, parts);
        }
        // Any other length, including an empty string, is returned unchanged.
        return date;
    }

    /**
     * Formats a String in the format dd.MM.yyyy to a {@link Date}
     *
     * @param drivingLicenceDate The String to format to a {@link Date}
     * @return The formatted date
     */
    @Nullable
    public static Date formatStringToDate(@Nullable String drivingLicenceDate) {
        SimpleDateFormat formatter;
        if (drivingLicenceDate != null) {
            String INTERNAL_DATE_FORMAT = "dd.MM.yyyy";
            // The length check rejects strings such as "1.2.2020" before parsing is attempted.
            if (drivingLicenceDate.length() == INTERNAL_DATE_FORMAT.length()) {
                try {
                    formatter = new SimpleDateFormat(INTERNAL_DATE_FORMAT, Locale.getDefault());
                    return formatter.parse(drivingLicenceDate);
                } catch (ParseException ignored) {
                }
            }
        }
        // Reached on null, on a wrong length or on a parse failure. Error logging ignores the
        // debug setting.
        LogUtils.e(TAG, "formatStringToDate: Unknown date format \"" + drivingLicenceDate + "\"!");
        return null;
    }
}
