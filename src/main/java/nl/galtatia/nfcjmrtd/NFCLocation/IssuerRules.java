/*
 * Holds the decrypted passport rules for one issuing country, and builds the full list of them
 * from JSON text. parseIssuerRules turns the decrypted bytes into IssuerRules, each holding its
 * VersionRule entries and their ValidityRange entries. Entries stay in file order, which matters
 * because matchVersion takes the first rule that fits.
 */
package nl.galtatia.nfcjmrtd.NFCLocation;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IssuerRules {
    /**
     * findCountry compares this exactly, case-sensitive, with the alpha-3 code from
     * toAlpha3Country.
     */
    String issuingCountry;
    /**
     * Order matters: matchVersion returns the first entry that fits, and if there is only one
     * entry it is returned without any date checks.
     */
    VersionRule[] versions;

    /**
     * Expects an array of {issuing_country, versions: [{location, first_issued_date, invalid_date,
     * validity: [{max_age, max_validity, min_age}]}]}. Every key is required except the two dates,
     * which become null when null or absent. A missing key or
     * wrong type throws JSONException, which stops parsing and keeps only the issuers finished
     * before it.
     */
    static IssuerRules[] parseIssuerRules(@NonNull byte[] data){
        // The bytes are decoded with the platform's default charset.
        String jsonStr = new String(data);
        List<IssuerRules> issuerRulesList = new ArrayList<>();
        try {
            JSONArray issuerArray = new JSONArray(jsonStr);
            for (int i = 0; i < issuerArray.length(); i++) {
                JSONObject issuerObject = issuerArray.getJSONObject(i);
                IssuerRules issuerRules = new IssuerRules();
                issuerRules.issuingCountry = issuerObject.getString("issuing_country");
                List<VersionRule> versionRuleList = new ArrayList<>();
                JSONArray versionArray = issuerObject.getJSONArray("versions");
                for (int j = 0; j < versionArray.length(); j++) {
                    JSONObject versionObject = versionArray.getJSONObject(j);
                    VersionRule versionRule = new VersionRule();
                    versionRule.location = versionObject.getString("location");
                    // isNull is true both for a JSON null and for a missing key, so either case
                    // gives a null date.
                    versionRule.firstIssuedDate = versionObject.isNull("first_issued_date") ? null : versionObject.getString("first_issued_date");
                    versionRule.invalidDate = versionObject.isNull("invalid_date") ? null : versionObject.getString("invalid_date");
                    JSONArray validityArray = versionObject.getJSONArray("validity");
                    List<ValidityRange> validityList = new ArrayList<>();
                    for (int k = 0; k < validityArray.length(); k++) {
                        JSONObject validityObject = validityArray.getJSONObject(k);
                        ValidityRange validityRange = new ValidityRange();
                        // These values feed findValidityDate: max_validity is the year shift, and
                        // min_age and max_age form an inclusive bound on the holder's age.
                        validityRange.maxAge = validityObject.getInt("max_age");
                        validityRange.maxValidity = validityObject.getInt("max_validity");
                        validityRange.minAge = validityObject.getInt("min_age");
                        validityList.add(validityRange);
                    }
                    // An empty validity array gives an empty range array. findValidityDate then
                    // returns null, so that rule can only match through the undated path or the
                    // single-rule path.
                    versionRule.validity = validityList.toArray(new ValidityRange[validityList.size()]);
                    versionRuleList.add(versionRule);
                }
                issuerRules.versions = versionRuleList.toArray(new VersionRule[versionRuleList.size()]);
                issuerRulesList.add(issuerRules);
            }
        } catch (JSONException e) {
            // Text that cannot be parsed at all yields an empty array, so findCountry finds no
            // issuer and the default location is used.
            e.printStackTrace();
        }
        return issuerRulesList.toArray(new IssuerRules[issuerRulesList.size()]);
    }
}
