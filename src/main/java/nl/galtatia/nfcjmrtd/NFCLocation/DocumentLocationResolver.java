package nl.galtatia.nfcjmrtd.NFCLocation;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.galtatia.nfcjmrtd.utils.IOUtils;

import org.jmrtd.lds.icao.ICAOCountry;

class DocumentLocationResolver {
    @NonNull
    static NFCLocationManager.DocumentNFCLocation resolveDocumentLocation(@NonNull Context context,
                                                                          @Nullable String documentCode,
                                                                          @Nullable String issuingCountry,
                                                                          @Nullable String dob,
                                                                          @Nullable String issueDate){
        String docCode = normalizeDocumentCode(documentCode);
        String issuer = toAlpha3Country(issuingCountry);
        if (docCode != null) {
            // normalizeDocumentCode has already reduced docCode to exactly two upper-case
            // characters, and String.matches must cover the whole string, so the trailing dot
            // stands for the second character.
            if (docCode.matches("^[ACIV].")) {
                return NFCLocationManager.DocumentNFCLocation.ID_CARD;
            }else if (docCode.matches("^[D].")) {
                return NFCLocationManager.DocumentNFCLocation.EDL;
            }else if (docCode.matches("^[P].")) {
                byte[] fileData = loadJsonBytes(context);
                // A P code with an unknown issuer or an unreadable asset falls through to the
                // passport default below.
                if(issuer != null && fileData != null){
                    return resolveFromVersions(fileData, issuer, dob, issueDate);
                }
            }
        }
        return NFCLocationManager.DocumentNFCLocation.PASSPORT_FRONT_MIDDLE;
    }

    static NFCLocationManager.DocumentNFCLocation resolveFromVersions(@NonNull byte[] content,
                                                                      @Nullable String issuer,
                                                                      @Nullable String dob,
                                                                      @Nullable String issueDate) {
        // Invalid dates become null. Only the single-rule and undated-rule paths of matchVersion
        // can then succeed, because every age check needs both dates.
        String documentDob = validateDate(dob);
        String documentIssueDate = validateDate(issueDate);

        byte[] data = null;
        // This is the same 32-byte digest that serves as the HMAC key for device lookups.
        byte[] aesKey = CryptoUtils.sha256(CryptoUtils.queryKey);

        if (aesKey != null) {
            data = CryptoUtils.aesDecrypt(content, aesKey);
        }

        if (data != null) {
            IssuerRules[] issuerRules = IssuerRules.parseIssuerRules(data);
            NFCLocationManager.DocumentNFCLocation location = null;
            try {
                location = matchVersion(issuerRules, issuer, documentDob, documentIssueDate);
            } catch (IllegalArgumentException e) {
                Log.d("DocumentNFCLocationHelp", "Unknown location in rules: " + e);
            }
            if (location != null) {
                return location;
            }
        }
        return NFCLocationManager.DocumentNFCLocation.PASSPORT_FRONT_MIDDLE;
    }

    @Nullable
    static byte[] loadJsonBytes(@NonNull Context context) {
        InputStream inputStream = null;
        byte[] fileData = null;
        try {
            inputStream = context.getAssets().open("data.json");
            // The whole asset is read into memory. It is passed to aesDecrypt, so its bytes are
            // ciphertext rather than readable JSON.
            fileData = IOUtils.readBytes(inputStream);
            inputStream.close();
            return fileData;
        } catch (IOException e) {
            Log.d("DocumentNFCLocationHelp", "Error reading file: " + e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("DocumentNFCLocationHelp", "Error closing stream: " + e);
                }
            }
        }
    }

    @Nullable
    private static String normalizeDocumentCode(@Nullable String documentCode){
        if (documentCode != null) {
            String output = documentCode.toUpperCase();
            if (output.length() != 2 || !output.matches("^[ACDIPV][0-9A-Z<]")) {
                output = null;
                Log.d("DocumentNFCLocationHelp", "Invalid document code: " + documentCode);
            }
        return output;
        }
        return null;
    }

    @Nullable
    private static String toAlpha3Country(@Nullable String issuingCountry) {
        if (issuingCountry != null) {
            String issuingCountryUpperCase = issuingCountry.toUpperCase();
            if (issuingCountryUpperCase.length() != 3) {
                Log.d("DocumentNFCLocationHelp", "Invalid issuing country alpha 3 code length: " + issuingCountry);
                issuingCountry = null;
            }else {
                try {
                    issuingCountry = ICAOCountry.getInstance(issuingCountryUpperCase).toAlpha3Code();
                } catch (IllegalArgumentException e) {
                    Log.d("DocumentNFCLocationHelp", "Unknown issuing country alpha 3 code: " + issuingCountry);
                    issuingCountry = null;
                }
            }
        }
        return issuingCountry;
    }

    @Nullable
    private static String validateDate(@Nullable String date) {
        if (date != null) {
            String dateOutput = date.toUpperCase();
            if (dateOutput.length() == 6 && dateOutput.matches("^[0-9]{6}$") || dateOutput.length() == 8 && dateOutput.matches("^[0-9]{8}$")){
                if (parseDate(date) != null) {
                    return date;
                }
            }
        }
        Log.d("DocumentNFCLocationHelp", "Invalid date: " + date);
        return null;
    }

    @Nullable
    static NFCLocationManager.DocumentNFCLocation matchVersion(@NonNull IssuerRules[] issuerRules,
                                                               @Nullable String issuingCountry,
                                                               @Nullable String dob,
                                                               @Nullable String issueDate) {
        IssuerRules issuer = findCountry(issuerRules, issuingCountry);
        if (issuer != null) {
            if (issuer.versions.length == 1) {
                // location must be the exact name of a DocumentNFCLocation constant, or valueOf
                // throws IllegalArgumentException, which the caller turns into the default.
                return NFCLocationManager.DocumentNFCLocation.valueOf(issuer.versions[0].location); // issuer has only one version rule
            } else {
                Calendar dobDate = parseDate(dob);
                Calendar issueDateValue = parseDate(issueDate);
                for (VersionRule version : issuer.versions) {
                    if (version.firstIssuedDate == null && version.invalidDate == null){
                        return NFCLocationManager.DocumentNFCLocation.valueOf(version.location); // no issue or invalid dates are defined in the version rule
                    }else{
                        Calendar validityDate = findValidityDate(dobDate, issueDateValue, version.validity);
                        if (validityDate != null){
                            if (version.invalidDate != null){
                                Calendar invalidDate = parseDate(version.invalidDate);
                                // If invalid_date cannot be parsed, invalidDate is null and
                                // Calendar.after(null) is false, so the rule is not skipped.
                                if (validityDate.after(invalidDate)) {
                                        continue; // date lies after the invalid date, try the next version rule
                                }
                            }
                            if(version.firstIssuedDate == null){
                                return NFCLocationManager.DocumentNFCLocation.valueOf(version.location); // no issued date defined in  the version rule
                            }else {
                                Calendar issueRuleDate = parseDate(version.firstIssuedDate);
                                    // If first_issued_date cannot be parsed, both after and equals
                                    // return false for null, so the rule never matches.
                                    if (validityDate.after(issueRuleDate) || validityDate.equals(issueRuleDate)){
                                        return NFCLocationManager.DocumentNFCLocation.valueOf(version.location); // valid issued date
                                    }
                            }
                        }
                    }
                }
            }
        }
        return null; // no match found
    }

    @Nullable
    static IssuerRules findCountry(@NonNull IssuerRules[] rules, @Nullable String issuingCountry) {
        for (IssuerRules issuer : rules) {
            if (issuer.issuingCountry.equals(issuingCountry)) {
                return issuer; // issuing country found in version rules
            }
        }
        return null;
    }

    @Nullable
    static Calendar findValidityDate(@Nullable Calendar dobDate,
                                             @Nullable Calendar issueDate,
                                             @Nullable ValidityRange[] validityRanges) {
        if(issueDate != null) {
            if (dobDate != null && validityRanges != null) {
                for (ValidityRange range : validityRanges) {
                    // The given date shifted back by the maximum validity, plus one day, at its time of day
                    Calendar maxValidityDate = Calendar.getInstance();
                    maxValidityDate.set(Calendar.YEAR, (issueDate.get(Calendar.YEAR) - range.maxValidity));
                    maxValidityDate.set(Calendar.MONTH, issueDate.get(Calendar.MONTH));
                    maxValidityDate.set(Calendar.DAY_OF_MONTH, issueDate.get(Calendar.DAY_OF_MONTH));
                    // Adding the day after the date fields are set rolls over month ends; for
                    // example, 31 December becomes 1 January of the next year.
                    maxValidityDate.add(Calendar.DATE, 1);
                    maxValidityDate.set(Calendar.HOUR_OF_DAY, issueDate.get(Calendar.HOUR_OF_DAY));
                    maxValidityDate.set(Calendar.MINUTE, issueDate.get(Calendar.MINUTE));
                    maxValidityDate.set(Calendar.SECOND, issueDate.get(Calendar.SECOND));
                    maxValidityDate.set(Calendar.MILLISECOND, issueDate.get(Calendar.MILLISECOND));
                    int age = yearsBetween(dobDate, maxValidityDate);
                    if (age >= 0 && age >= range.minAge && age <= range.maxAge) {
                        return maxValidityDate; // the age falls within the range
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counts completed years by stepping a copy of the start date forward one year at a time while
     * it is not after the end. Starting at -1 makes the result the number of completed years, and
     * the result stays -1 when the start is already after the end. Example: from 19900615 to
     * 20100302 the loop runs 20 times, once for each anniversary from 1990 to 2009, giving 19.
     */
    private static int yearsBetween(@NonNull Calendar startCal, @NonNull Calendar endCal) {
        Calendar dobCalendar = (Calendar) startCal.clone();
        int age = -1;

        while (!dobCalendar.after(endCal)) {
            age++;
            dobCalendar.add(Calendar.YEAR, 1);
        }
        return age;
    }

    @Nullable
    static Calendar parseDate(@Nullable String str) {
        if(str != null) {
            try {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat format;
                if (str.length() == 6) {
                    format = new SimpleDateFormat("yyMMdd", Locale.US);
                    cal.setTime(format.parse(str));
                    return cal;
                } else if (str.length() == 8) {
                    format = new SimpleDateFormat("yyyyMMdd", Locale.US);
                    cal.setTime(format.parse(str));
                    return cal;
                }
            } catch (ParseException e) {
                Log.d("DocumentNFCLocationHelp", "Unable to parse string to date: " + str);
            }
        }
        return null;
    }
}
