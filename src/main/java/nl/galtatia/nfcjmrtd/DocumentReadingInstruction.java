package nl.galtatia.nfcjmrtd;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.jmrtd.lds.icao.ICAOCountry;

@Keep
public class DocumentReadingInstruction {
    private static final String TAG = "ReadingInstruction";
    /**
     * This key sorts after every real yyyyMMdd key, so it is tried last, and stringToCalendar
     * parses it to a date after any real date of issue.
     */
    private static final String LATEST_GENERATION = "30000000";

    /**
     * Passport reading exceptions per issuing country.
     *
     * If there are no exceptions then [OUTSIDE FRONT COVER, DATA PAGE, INSIDE BACK COVER] is used.
     * Each list of rules is keyed by a date of issue: a rule applies to passports issued before
     * that date. LATEST_GENERATION marks the rule for the current generation.
     */
    private static final HashMap<String, TreeMap<String, ReadingInstruction[]>> PASSPORT_EXCEPTIONS = new HashMap<>();
    static {
        // TreeMap keeps yyyyMMdd keys in date order, and getExceptions returns the first key later
        // than the date of issue, so the order of the puts does not matter.
        TreeMap<String, ReadingInstruction[]> rules;
        // Cyprus: outside and inside front cover.
        rules = new TreeMap<>();
        rules.put(LATEST_GENERATION, new ReadingInstruction[]{
                ReadingInstruction.PASSPORT_OUTSIDE_FRONT_COVER,
                ReadingInstruction.PASSPORT_INSIDE_FRONT_COVER,
        });
        PASSPORT_EXCEPTIONS.put("CYP", rules);

        // Germany: passports issued before 2017-03-01 use the inside front cover, later ones the data page.
        rules = new TreeMap<>();
        // An issue date on the cut-off itself is not before it and falls to the LATEST_GENERATION
        // rule.
        rules.put("20170301", new ReadingInstruction[]{
                ReadingInstruction.PASSPORT_OUTSIDE_FRONT_COVER,
                ReadingInstruction.PASSPORT_INSIDE_FRONT_COVER,
        });
        rules.put(LATEST_GENERATION, new ReadingInstruction[]{
                ReadingInstruction.PASSPORT_OUTSIDE_FRONT_COVER,
                ReadingInstruction.PASSPORT_DATA_PAGE,
        });
        // Keys must equal what sanitizeIssuingCountry returns from ICAOCountry.toAlpha3Code, or
        // the country silently gets the default instructions.
        PASSPORT_EXCEPTIONS.put("D<<", rules);

        // Norway: the data page only.
        rules = new TreeMap<>();
        rules.put(LATEST_GENERATION, new ReadingInstruction[]{
                ReadingInstruction.PASSPORT_DATA_PAGE,
        });
        PASSPORT_EXCEPTIONS.put("NOR", rules);

        // United States: the inside of the back cover only.
        rules = new TreeMap<>();
        rules.put(LATEST_GENERATION, new ReadingInstruction[]{
                ReadingInstruction.PASSPORT_INSIDE_BACK_COVER,
        });
        PASSPORT_EXCEPTIONS.put("USA", rules);
    }

    /**
     * Country specific validity rules, used to determine the date of issue. Each list is ordered
     * from the shortest to the longest validity.
     */
    static final HashMap<String, ValidityRule[]> PASSPORT_VALIDITY_EXCEPTIONS = new HashMap<>();
    static {
        // Germany: six years for holders aged up to 23 at issue, ten years otherwise.
        PASSPORT_VALIDITY_EXCEPTIONS.put("D<<", new ValidityRule[] {
                new ValidityRule(6,23),
                new ValidityRule(10,0),
        });
    }
    /**
     * Default validity of a passport: 10 years.
     */
    private static final ValidityRule DEFAULT_VALIDITY = new ValidityRule(10, 0);

    /**
     * Checks document code, country and dates to determine which parts of the document to read
     *
     * @param documentCode Document code of the MRZ (2 chars)
     * @param country      Issuing country of the MRZ (3 chars)
     * @param dateOfBirth  Date of birth of the MRZ (6 or 8 chars)
     * @param expiryDate   Expiry date of the MRZ (6 or 8 chars)
     *
     * @return An array of ReadingInstruction based on the given information
     */
    @NonNull
    public static ReadingInstruction[] getInstructions(@Nullable String documentCode, @Nullable String country, @Nullable String dateOfBirth, @Nullable String expiryDate) {
        // Invalid input becomes null here. A bad code yields UNKNOWN, while a bad country or date
        // only disables the country exceptions.
        documentCode = sanitizeDocumentCode(documentCode);
        country = sanitizeIssuingCountry(country);
        dateOfBirth = sanitizeDate(dateOfBirth);
        expiryDate = sanitizeDate(expiryDate);

        if (documentCode == null) {
            // No valid document code
            return new ReadingInstruction[]{ReadingInstruction.UNKNOWN};
        } else if (documentCode.matches("^[ACIV].")) {
            // ID cards and visas
            return new ReadingInstruction[]{ReadingInstruction.ID_CARD};
        } else if (documentCode.matches("^[D].")) {
            // Driving licences
            return new ReadingInstruction[]{ReadingInstruction.EDL};
        } else if (documentCode.matches("^[P].")) {
            // Passports, with country specific exceptions
            ReadingInstruction[] readingInstructions = getExceptions(country, dateOfBirth, expiryDate);
            // Null also comes for countries without rules, and for multi-rule countries whose date
            // of issue cannot be computed.
            if (readingInstructions != null) {
                // If there was an exception return those instructions
                return readingInstructions;
            } else {
                // Otherwise return the full reading instructions
                return new ReadingInstruction[]{
                        ReadingInstruction.PASSPORT_OUTSIDE_FRONT_COVER,
                        ReadingInstruction.PASSPORT_DATA_PAGE,
                        ReadingInstruction.PASSPORT_INSIDE_BACK_COVER
                };
            }
        } else {
            return new ReadingInstruction[]{ReadingInstruction.UNKNOWN};
        }
    }

    /**
     * Checks document code to make sure it is valid
     *
     * @param documentCode Document code of the MRZ (2 chars)
     *
     * @return The upper case document code if valid, null otherwise
     */
    @Nullable
    static String sanitizeDocumentCode(@Nullable String documentCode) {
        if (documentCode != null) {
            String upperCaseCode = documentCode.toUpperCase();
            // Only two characters are accepted: the first one of A, C, D, I, P or V, the second a
            // digit, a letter or '<'.
            if (upperCaseCode.length() != 2 || !upperCaseCode.matches("^[ACDIPV][0-9A-Z<]")) {
                upperCaseCode = null;
                Log.d(TAG, "Unknown document code: " + documentCode);
            }
            documentCode = upperCaseCode;
        }

        return documentCode;
    }

    /**
     * Checks issuing country to make sure it is valid
     *
     * @param country Issuing country code of the MRZ (3 chars)
     *
     * @return The alpha 3 code of the given country if valid, null otherwise
     */
    @Nullable
    static String sanitizeIssuingCountry(@Nullable String country) {
        if (country != null) {
            String upperCaseCountry = country.toUpperCase();
            if (upperCaseCountry.length() != 3) {
                Log.d(TAG, "Invalid issuing country alpha 3 code length: " + country);
                country = null;
            } else {
                try {
                    // Unknown codes throw IllegalArgumentException, caught below to give null.
                    country = ICAOCountry.getInstance(upperCaseCountry).toAlpha3Code();
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "Unknown issuing country alpha 3 code: " + country);
                    country = null;
                }
            }
        }

        return country;
    }

    /**
     * Checks date to make sure it is valid
     *
     * @param date A date in string format (6 or 8 chars)
     *
     * @return The given date if valid, null otherwise
     */
    @Nullable
    static String sanitizeDate(@Nullable String date) {
        if (date != null) {
            String upperCaseDate = date.toUpperCase();
            // Digits only, length 6 or 8, and the date must also parse.
            if ((upperCaseDate.length() == 6 && upperCaseDate.matches("^[0-9]{6}$") || upperCaseDate.length() == 8 && upperCaseDate.matches("^[0-9]{8}$")) && stringToCalendar(date) != null) {
                return date;
            }
        }

        // Reached for null input as well, so a missing date is also logged.
        Log.d(TAG, "Invalid date: " + date);
        return null;
    }

    /**
     * Gets the reading instructions for the exceptions to the general case. If there is only one
     * rule, then we don't need to compute the date of issue and that rule's instructions are
     * returned. If there is more than one rule, we compute the date of issue and determine the
     * correct generation of the country. As soon as a rule is valid for the date of issue, the
     * reading instructions are returned. If none of the rules are valid, null is returned to use
     * the default instructions.
     *
     * @param issuingCountry Issuing country for which to get data
     * @param dateOfBirth Date of birth of the document holder
     * @param expiryDate Expiry date of the document
     *
     * @return The reading instruction array for the given country, null if the default instructions should be used
     */
    @Nullable
    private static ReadingInstruction[] getExceptions(@Nullable String issuingCountry, @Nullable String dateOfBirth, @Nullable String expiryDate) {
        TreeMap<String, ReadingInstruction[]> ruleList = PASSPORT_EXCEPTIONS.get(issuingCountry);
        if (ruleList != null) {
            // A single rule needs no dates, so such countries work even without a birth or expiry
            // date.
            if (ruleList.size() == 1) {
                return ruleList.values().iterator().next();
            } else {
                // Compute the date of issue
                Calendar dateOfIssue = getDateOfIssue(stringToCalendar(dateOfBirth), stringToCalendar(expiryDate), PASSPORT_VALIDITY_EXCEPTIONS.get(issuingCountry));
                if (dateOfIssue != null) {
                    for (Map.Entry<String, ReadingInstruction[]> rule : ruleList.entrySet()) {
                        Calendar date = stringToCalendar(rule.getKey());
                        // Rules are tried in ascending key order; keys that do not parse are
                        // skipped.
                        if (date != null && dateOfIssue.before(date)) {
                            return rule.getValue();
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Compute the date of issue based on the date of birth and expiry date of the document.
     * Starting with the shortest validity, the date of issue is computed. If the person was
     * young enough at that date for this validity it returns the computed date of issue,
     * if not it tries the next validity. If no validity fits, the earliest computed date of issue
     * is returned.
     *
     * @param dateOfBirth The date of birth of the document holder
     * @param expiryDate The expiry date of the document
     * @param ruleList A list of ValidityRule items
     *
     * @return The computed date of issue, null without an expiry date
     */
    @Nullable
    static Calendar getDateOfIssue(@Nullable Calendar dateOfBirth, @Nullable Calendar expiryDate, @Nullable ValidityRule[] ruleList) {
        Calendar earliestDateOfIssue = null;
        if (expiryDate != null) {
            // Without a birth date, or without rules for the country, a plain 10-year validity is
            // used.
            if (dateOfBirth == null || ruleList == null) {
                ruleList = new ValidityRule[]{DEFAULT_VALIDITY};
            }
            for (ValidityRule rule : ruleList) {
                Calendar dateOfIssue = Calendar.getInstance();
                dateOfIssue.set(Calendar.YEAR, expiryDate.get(Calendar.YEAR) - rule.years);
                dateOfIssue.set(Calendar.MONTH, expiryDate.get(Calendar.MONTH));
                dateOfIssue.set(Calendar.DAY_OF_MONTH, expiryDate.get(Calendar.DAY_OF_MONTH));
                // The date of issue is the expiry minus the validity plus one day: expiry
                // 2027-02-28 with 10 years gives 2017-03-01.
                dateOfIssue.add(Calendar.DATE, 1);
                dateOfIssue.add(Calendar.HOUR_OF_DAY, expiryDate.get(Calendar.HOUR_OF_DAY));
                dateOfIssue.set(Calendar.MINUTE, expiryDate.get(Calendar.MINUTE));
                dateOfIssue.set(Calendar.SECOND, expiryDate.get(Calendar.SECOND));
                dateOfIssue.set(Calendar.MILLISECOND, expiryDate.get(Calendar.MILLISECOND));
                if (dateOfBirth != null) {
                    int ageAtIssue = getDateOfIssueAge(dateOfBirth, dateOfIssue);
                    // Age -1 means the computed issue date lies before birth, so that rule is
                    // skipped.
                    if (ageAtIssue >= 0) {
                        // maxAge 0 means no age limit. For Germany, a holder born 2000-06-01 with
                        // expiry 2025-05-31 gets issue 2019-06-01 from the 6-year rule, at age 19,
                        // within 23, so that rule wins.
                        if (rule.maxAge <= 0 || rule.maxAge >= ageAtIssue) {
                            return dateOfIssue;
                        }
                    }
                } else {
                    return dateOfIssue;
                }
                // If no rule fits, the earliest candidate, from the longest validity, is returned.
                if (earliestDateOfIssue == null || dateOfIssue.before(earliestDateOfIssue)) {
                    earliestDateOfIssue = dateOfIssue;
                }
            }
        }

        return earliestDateOfIssue;
    }

    /**
     * Computes the age of the person at the given date, this is the highest possible age, which
     * is determined by the month and date the person was born.
     *
     * @param dateOfBirth The date of birth of the person
     * @param dateOfIssue The date a document is issued
     *
     * @return -1 if the person is younger than 0, the highest possible age of the person otherwise.
     */
    private static int getDateOfIssueAge(@NonNull Calendar dateOfBirth, @NonNull Calendar dateOfIssue) {
        Calendar cal = (Calendar) dateOfBirth.clone();
        int highestAge = -1;
        // Counts birthdays up to and including the issue day: born 2000-06-01 gives 19 on
        // 2019-06-01 and 18 on 2019-05-31.
        while (!cal.after(dateOfIssue)) {
            highestAge += 1;
            cal.add(Calendar.YEAR, 1);
        }

        return highestAge;
    }

    /**
     * Converts a string in yyMMdd or yyyyMMdd format to a Calendar
     *
     * @param date A string representation of an MRZ date
     *
     * @return A calendar representation of the given date
     */
    @Nullable
    static Calendar stringToCalendar(@Nullable String date) {
        if (date != null) {
            try {
                Calendar cal = Calendar.getInstance();
                // SimpleDateFormat resolves yyMMdd years to within 80 years before and 20 years
                // after the current date; other lengths give null.
                if (date.length() == 6) {
                    DateFormat df = new SimpleDateFormat("yyMMdd", Locale.US);
                    cal.setTime(df.parse(date));
                    return cal;
                } else if (date.length() ==8) {
                    DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
                    cal.setTime(df.parse(date));
                    return cal;
                }
            } catch (ParseException e) {
                Log.d(TAG, "Unable to parse string to date: " + date);
            }
        }

        return null;
    }

    /**
     * A ValidityRule represents the validity in years and the max age of the holder for a document.
     */
    private static class ValidityRule {
        private int years;
        private int maxAge;

        ValidityRule(int validity, int maximumAge) {
            years = validity;
            maxAge = maximumAge;
        }
    }

    /**
     * Parts of a document that need to be read. Multiple items can be returned per document.
     */
    @Keep
    public enum ReadingInstruction {
        /**
         * Returned alone when the document code is missing or invalid.
         */
        UNKNOWN,
        PASSPORT_OUTSIDE_FRONT_COVER,
        PASSPORT_INSIDE_FRONT_COVER,
        PASSPORT_INSIDE_BACK_COVER,
        PASSPORT_DATA_PAGE,
        PASSPORT_CHIP_PAGE,
        ID_CARD,
        EDL,
        NO_CHIP,
    }
}
