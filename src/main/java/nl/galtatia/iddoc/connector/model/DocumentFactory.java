/*
 * Converts JSON objects describing a document-reading session into the library's model: document
 * content, consolidated identity data, VIZ, OCR and NFC session results, and app, chip, device and
 * library metadata. Each package-private create method takes one JSON object and fills a model
 * object through setters or a builder. Nested objects go to private helpers such as
 * createVerificationStatus, createAccessControlStatus and createCategoryInfos. Missing or
 * JSON-null keys are read through getString and getJsonArray, which turn them into null. Enum
 * fields go through small parsers that log unknown names and return null or UNKNOWN instead of
 * throwing. Image fields become ClientServerImage or ClientServerFaceImage objects that hold a URL
 * resolved against the ConnectorConfiguration base URL, not image bytes taken from the JSON, and
 * since no state is kept apart from the logger, the methods can be called in any order.
 */
package nl.galtatia.iddoc.connector.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.App;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.CategoryInfo;
import nl.galtatia.mrtd.model.Chip;
import nl.galtatia.mrtd.model.ChipType;
import nl.galtatia.mrtd.model.ConsolidatedIdentityData;
import nl.galtatia.mrtd.model.ConsolidatedValue;
import nl.galtatia.mrtd.model.DeviceInfo;
import nl.galtatia.mrtd.model.Dimension;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.DocumentContentBuilder;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.EDLDocumentContentBuilder;
import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.model.HashMatchResult;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.ICAODocumentContentBuilder;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.Lib;
import nl.galtatia.mrtd.model.MRTDConfiguration;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.OCRConfiguration;
import nl.galtatia.mrtd.model.OCRSession;
import nl.galtatia.mrtd.model.VIZSession;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.Util;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DocumentFactory {

    /**
     * Used by the parse helpers to report values that could not be mapped to enum constants, URLs
     * or dimensions; these failures are logged and parsing goes on with the next value.
     */
    private static final Logger logger = Logger.getLogger("nl.galtatia");

    /**
     * Selects the fixed session sub-path that createImage builds; the JSON of such an image is
     * never consulted for its location.
     */
    protected enum ImageType {
        VIZ_FRONT,
        VIZ_BACK,
        MRZ
    }

    @NonNull
    static DocumentContent createDocumentContent(@NonNull ConnectorConfiguration config, @NonNull JSONObject json) throws JSONException {

        DocumentContentBuilder builder;

        // A missing or JSON-null discriminator comes back as null and falls through to the
        // exception below.
        String oDataType = getString(json, "@odata.type");

        if (oDataType != null && oDataType.equals("#nl.galtatia.mrtd.model.ICAODocumentContent")) {
            builder = new ICAODocumentContentBuilder();
        } else if (oDataType != null && oDataType.equals("#nl.galtatia.mrtd.model.EDLDocumentContent")) {
            builder = new EDLDocumentContentBuilder();
        } else {
            throw new IllegalArgumentException("JSON data does not contain ICAODocumentContent or EDLDocumentContent");
        }

        // getString turns missing and JSON-null keys into null, so each with-call below may
        // receive null for a field the server left out.
        builder.withDateOfBirth(getString(json, "dateOfBirth"));
        builder.withDateOfExpiry(getString(json, "dateOfExpiry"));
        builder.withDocumentNumber(getString(json, "documentNumber"));
        // Any JSONException raised while parsing this date is not caught here and ends the whole
        // conversion.
        builder.withFullDateOfBirth(DateParser.parseFullDate(json, "fullDateOfBirth"));
        builder.withIssuingCountry(getString(json, "issuingCountry"));
        builder.withInterpretedDateOfBirth(getString(json, "interpretedDateOfBirth"));
        builder.withInterpretedDateOfExpiry(getString(json, "interpretedDateOfExpiry"));
        builder.withInterpretedIssuingCountry(getString(json, "interpretedIssuingCountry"));
        builder.withNameOfHolder(getString(json, "nameOfHolder"));
        builder.withPersonalNumber(getString(json, "personalNumber"));
        builder.withPrimaryIdentifier(getString(json, "primaryIdentifier"));
        builder.withSecondaryIdentifier(getString(json, "secondaryIdentifier"));

        // See getDataGroupNumbers for how an absent or malformed array is handled.
        builder.withDataGroupNumbers(getDataGroupNumbers(json));

        // isNull is true both for a missing key and for an explicit JSON null, so either means no
        // face images. createFaceImage returns null for an entry whose original URL cannot be
        // resolved, and that null is passed to the builder as is.
        if (!json.isNull("faceImages")) {
            JSONArray faceImagesArray = json.getJSONArray("faceImages");
            for (int i = 0; i < faceImagesArray.length(); i++) {
                builder.withFaceImage(createFaceImage(config, faceImagesArray.getJSONObject(i)));
            }
        }

        // Signature images follow the same rules as face images but carry no colour space or
        // source type.
        if (!json.isNull("signatureImages")) {
            JSONArray signatureImagesArray = json.getJSONArray("signatureImages");
            for (int i = 0; i < signatureImagesArray.length(); i++) {
                builder.withSignatureImage(createSignatureImage(config, signatureImagesArray.getJSONObject(i)));
            }
        }

        // ICAO-only fields. The instanceof test depends on the builder chosen from @odata.type
        // above.
        if (builder instanceof ICAODocumentContentBuilder) {
            ((ICAODocumentContentBuilder) builder).withDocumentCode(getString(json, "documentCode"));
            ((ICAODocumentContentBuilder) builder).withGender(getGender(json, "gender"));
            ((ICAODocumentContentBuilder) builder).withCustodianInformation(getString(json, "custodian"));
            ((ICAODocumentContentBuilder) builder).withNationality(getString(json, "nationality"));
            ((ICAODocumentContentBuilder) builder).withInterpretedNationality(getString(json, "interpretedNationality"));
            ((ICAODocumentContentBuilder) builder).withUnicodeVersion(getString(json, "unicodeVersion"));
            ((ICAODocumentContentBuilder) builder).withLDSVersion(getString(json, "ldsVersion"));
            ((ICAODocumentContentBuilder) builder).withMRZString(getString(json, "MRZString"));
            ((ICAODocumentContentBuilder) builder).withMRZPrimaryIdentifier(getString(json, "mrzPrimaryIdentifier"));
            ((ICAODocumentContentBuilder) builder).withMRZSecondaryIdentifier(getString(json, "mrzSecondaryIdentifier"));
            ((ICAODocumentContentBuilder) builder).withPlaceOfBirth(toStringList(getJsonArray(json, "placeOfBirthList")));
            ((ICAODocumentContentBuilder) builder).withProfession(getString(json, "profession"));
            ((ICAODocumentContentBuilder) builder).withPermanentAddress(toStringList(getJsonArray(json, "permanentAddress")));
            ((ICAODocumentContentBuilder) builder).withTelephone(getString(json, "telephone"));
            ((ICAODocumentContentBuilder) builder).withTitle(getString(json, "title"));

            // placeOfBirthList and permanentAddress are passed on even when null, but other names
            // are only set when the array is present. An absent key therefore leaves whatever the
            // builder holds for them unchanged.
            List<String> otherNames = toStringList(getJsonArray(json, "otherNames"));
            if (otherNames != null) {
                ((ICAODocumentContentBuilder) builder).withOtherNames(otherNames);
            }
        }

        // EDL-only fields, including the driving licence categories built by createCategoryInfos.
        if (builder instanceof EDLDocumentContentBuilder) {
            ((EDLDocumentContentBuilder) builder).withCountryOfBirth(getString(json, "countryOfBirth"));
            ((EDLDocumentContentBuilder) builder).withDateOfIssue(getString(json, "dateOfIssue"));
            ((EDLDocumentContentBuilder) builder).withInterpretedDateOfIssue(getString(json, "interpretedDateOfIssue"));
            ((EDLDocumentContentBuilder) builder).withIssuingAuthority(getString(json, "issuingAuthority"));
            ((EDLDocumentContentBuilder) builder).withNameOfHolderAlt1(getString(json, "nameOfHolderAlt1"));
            ((EDLDocumentContentBuilder) builder).withNameOfHolderAlt2(getString(json, "nameOfHolderAlt2"));
            ((EDLDocumentContentBuilder) builder).withPlaceOfBirth(getString(json, "placeOfBirth"));
            ((EDLDocumentContentBuilder) builder).withPlaceOfBirthAlt(getString(json, "placeOfBirthAlt"));
            ((EDLDocumentContentBuilder) builder).withSAIString(getString(json, "SAIString"));
            ((EDLDocumentContentBuilder) builder).withSAIType(getString(json, "SAIType"));
            ((EDLDocumentContentBuilder) builder).withLDSVersion(getString(json, "ldsVersion"));

            // createCategoryInfos returns an empty list, never null, when licenseCategories is
            // missing, so this loop then adds nothing.
            List<CategoryInfo> categoryInfos = createCategoryInfos(json);
            for (CategoryInfo categoryInfo : categoryInfos) {
                ((EDLDocumentContentBuilder) builder).withCategory(categoryInfo);
            }

            // EDL content is returned as soon as its fields are set. Only the ICAO builder can
            // reach the else branch.
            return ((EDLDocumentContentBuilder) builder).build();
        } else {
            return builder.build();
        }

    }

    /**
     * Reads the datagroupNumbers array into a list in source order, keeping duplicates. For
     * example, [1, 2, 14] gives 1, 2, 14. A missing or JSON-null key gives an empty list, not
     * null. An entry that is not a number makes getInt throw JSONException.
     */
    @NonNull
    private static Collection<Integer> getDataGroupNumbers(@NonNull JSONObject json) throws JSONException {
        List<Integer> dataGroupNumbers = new LinkedList<>();

        if (!json.isNull("datagroupNumbers")) {
            JSONArray dataGroupNumbersJsonArray = json.getJSONArray("datagroupNumbers");
            for (int i = 0; i < dataGroupNumbersJsonArray.length(); i++) {
                dataGroupNumbers.add(dataGroupNumbersJsonArray.getInt(i));
            }
        }

        return dataGroupNumbers;
    }

    /**
     * Builds an image that points at a fixed session resource chosen by imageType, not at a URL
     * taken from the JSON. Only mimeType, width and height are read from jsonObject; width and
     * height default to 0 when absent. Returns null only when resolving the relative path against
     * the configured base URL throws MalformedURLException.
     */
    @Nullable
    private static Image createImage(@NonNull final ConnectorConfiguration config, @NonNull JSONObject jsonObject, @NonNull ImageType imageType, @NonNull String sessionId) {

        String mimeType = getString(jsonObject, "mimeType");
        int width = jsonObject.optInt("width");
        int height = jsonObject.optInt("height");

        final URL baseURL = config.getBaseUrl();
        String relativeURL = "";

        // The %sessionId% placeholder is replaced as plain text, so the session id is inserted as
        // it is between the quotes, without escaping. For session id abc the front image path
        // becomes Sessions('abc')/vizSession/frontImage/image.
        switch (imageType) {
            case MRZ:
                relativeURL = "Sessions('%sessionId%')/ocrSession/mrzImage/image".replace("%sessionId%", sessionId);
                break;
            case VIZ_BACK:
                relativeURL = "Sessions('%sessionId%')/vizSession/backImage/image".replace("%sessionId%", sessionId);
                break;
            case VIZ_FRONT:
                relativeURL = "Sessions('%sessionId%')/vizSession/frontImage/image".replace("%sessionId%", sessionId);
                break;
        }

        try {
            // The two-argument URL constructor uses standard relative resolution. A base whose
            // path ends with a slash keeps its whole path and gets the relative part appended;
            // without that slash, the last path segment of the base is replaced.
            URL clientServerURL = new URL(baseURL, relativeURL);
            return new ClientServerImage(config, width, height, mimeType, clientServerURL);
        } catch (MalformedURLException e) {
            logger.log(Level.SEVERE, "We should not be able to reach this point with a bad base URL", e);
        }

        return null;
    }

    /**
     * Builds a face image from one entry of faceImages. Colour space and source type are parsed
     * leniently and may be null; width and height default to 0. The location comes from the
     * original field, resolved by resolveUrl, and the method returns null when that field is
     * absent or cannot be turned into a URL.
     */
    @Nullable
    private static FaceImage createFaceImage(@NonNull ConnectorConfiguration config, @NonNull JSONObject jsonObject) {
        final Image.ImageColorSpace imageColorSpace = getImageColorSpace(jsonObject);
        final FaceImage.SourceType sourceType = getFaceImageSourceType(jsonObject);
        String mimeType = getString(jsonObject, "mimeType");
        int width = jsonObject.optInt("width");
        int height = jsonObject.optInt("height");
        URL originalUrl = resolveUrl(config.getBaseUrl(), getString(jsonObject, "original"));
        if (originalUrl != null) {
            return new ClientServerFaceImage(config, width, height, mimeType, imageColorSpace, sourceType, originalUrl);
        }

        return null;
    }

    /**
     * Works like createFaceImage without colour space or source type. The original field is
     * resolved to a URL, and null is returned when no URL results.
     */
    @Nullable
    private static Image createSignatureImage(@NonNull ConnectorConfiguration config, @NonNull JSONObject jsonObject) {
        String mimeType = getString(jsonObject, "mimeType");
        int width = jsonObject.optInt("width");
        int height = jsonObject.optInt("height");
        URL originalUrl = resolveUrl(config.getBaseUrl(), getString(jsonObject, "original"));
        if (originalUrl != null) {
            return new ClientServerImage(config, width, height, mimeType, originalUrl);
        }

        return null;
    }

    /**
     * Turns the original value into an absolute URL. Values starting with http are used as given.
     * Any other value is appended to the base URL's text after dropping one leading slash. For
     * example, a base ending in /api/ with /Sessions('x')/face gives a URL ending in
     * /api/Sessions('x')/face. Returns null for a null input, or when the URL constructor rejects
     * the result; that failure is printed, not logged.
     */
    @Nullable
    static URL resolveUrl(@NonNull URL baseURL, @Nullable String original) {
        URL clientServerURL = null;
        if (original != null) {
            try {
                if (original.startsWith("http")) {                // Test against 'https' also, because starting a string with 'https' will be handled by the 'http' test
                    clientServerURL = new URL(original);
                } else if (original.startsWith("/")) {
                    // This is string concatenation of the base URL's toString form, not relative
                    // URL resolution. Any path already in the base is kept whole, and only one
                    // leading slash of original is removed.
                    clientServerURL = new URL(baseURL + original.substring(1));
                } else {
                    clientServerURL = new URL(baseURL + original);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return clientServerURL;
    }

    /**
     * Maps the source key to a FaceImage.SourceType by exact, case-sensitive constant name. A
     * missing or JSON-null key gives null, and an unknown name is logged and also gives null, so
     * the face image is still built.
     */
    @Nullable
    private static FaceImage.SourceType getFaceImageSourceType(@NonNull JSONObject json) {
        if (!json.isNull("source")) {
            String temp = json.optString("source");
            try {
                return FaceImage.SourceType.valueOf(temp);
            } catch (IllegalArgumentException e) {
                logger.log(Level.SEVERE, "Error parsing FaceImage.SourceType: " + temp);
            }
        }
        return null;
    }

    /**
     * Same lenient lookup for colorSpace. The text must equal an Image.ImageColorSpace constant
     * name exactly; otherwise the error is logged and null is returned.
     */
    @Nullable
    private static Image.ImageColorSpace getImageColorSpace(@NonNull JSONObject json) {
        if (!json.isNull("colorSpace")) {
            String temp = json.optString("colorSpace");
            try {
                return Image.ImageColorSpace.valueOf(temp);
            } catch (IllegalArgumentException e) {
                logger.log(Level.SEVERE, "Error parsing Image.ImageColorSpace: " + temp);
            }
        }
        return null;
    }

    /**
     * Parses a gender under a key supplied by the caller. It is used for document content and also
     * for consolidated data. valueOf is case-sensitive, so a value that differs from the constant
     * name only in case is logged and mapped to null.
     */
    @Nullable
    private static ICAODocumentContent.Gender getGender(@NonNull JSONObject json, @NonNull String key) {
        if (!json.isNull(key)) {
            String temp = json.optString(key);
            try {
                return ICAODocumentContent.Gender.valueOf(temp);
            } catch (IllegalArgumentException e) {
                logger.log(Level.SEVERE, "Error parsing ICAODocumentContent.Gender: " + temp);
            }
        }
        return null;
    }

    /**
     * Access-control verdict lookup for keys such as BAC, PACE and EACTA. Gives null when the key
     * is absent or its value is not a constant name.
     */
    @Nullable
    private static AccessControlStatus.Verdict getAccessControlVerdict(@NonNull JSONObject json, @NonNull String key) {
        if (!json.isNull(key)) {
            String temp = json.optString(key);
            try {
                return AccessControlStatus.Verdict.valueOf(temp);
            } catch (IllegalArgumentException e) {
                logger.log(Level.SEVERE, "Error parsing AccessControlStatus.Verdict: " + temp);
            }
        }
        return null;
    }

    /**
     * Reason codes are read from their own keys, such as BACReason, and parsed separately from the
     * verdict, so either one can be null while the other is set.
     */
    @Nullable
    private static AccessControlStatus.ReasonCode getAccessControlReasonCode(@NonNull JSONObject json, @NonNull String key) {
        if (!json.isNull(key)) {
            String temp = json.optString(key);
            try {
                return AccessControlStatus.ReasonCode.valueOf(temp);
            } catch (IllegalArgumentException e) {
                logger.log(Level.SEVERE, "Error parsing AccessControlStatus.ReasonCode: " + temp);
            }
        }
        return null;
    }

    /**
     * Backs createChipVerificationValue. A null result here makes that consolidated value be
     * skipped entirely.
     */
    @Nullable
    private static ConsolidatedIdentityData.Status getConsolidatedStatus(@NonNull JSONObject json, @NonNull String key) {
        if (!json.isNull(key)) {
            String temp = json.optString(key);
            try {
                return ConsolidatedIdentityData.Status.valueOf(temp);
            } catch (IllegalArgumentException e) {
                logger.log(Level.SEVERE, "Error parsing ConsolidatedIdentityData.Status: " + temp);
            }
        }
        return null;
    }

    /**
     * Backs createChipCloneValue with the same rule of returning null on failure.
     */
    @Nullable
    private static ConsolidatedIdentityData.OptionalStatus getOptionalStatus(@NonNull JSONObject json, @NonNull String key) {
        if (!json.isNull(key)) {
            String temp = json.optString(key);
            try {
                return ConsolidatedIdentityData.OptionalStatus.valueOf(temp);
            } catch (IllegalArgumentException e) {
                logger.log(Level.SEVERE, "Error parsing ConsolidatedIdentityData.OptionalStatus: " + temp);
            }
        }
        return null;
    }

    /**
     * Backs createVisualVerificationValue; an unrecognised approval status is logged and the value
     * skipped.
     */
    @Nullable
    private static ConsolidatedIdentityData.ApprovalStatus getApprovalStatus(@NonNull JSONObject json, @NonNull String key) {
        if (!json.isNull(key)) {
            String temp = json.optString(key);
            try {
                return ConsolidatedIdentityData.ApprovalStatus.valueOf(temp);
            } catch (IllegalArgumentException e) {
                logger.log(Level.SEVERE, "Error parsing ConsolidatedIdentityData.ApprovalStatus: " + temp);
            }
        }
        return null;
    }

    /**
     * Backs createSelfieVerificationValue; an unrecognised mandatory status is logged and the
     * value skipped.
     */
    @Nullable
    private static ConsolidatedIdentityData.MandatoryStatus getMandatoryStatus(@NonNull JSONObject json, @NonNull String key) {
        if (!json.isNull(key)) {
            String temp = json.optString(key);
            try {
                return ConsolidatedIdentityData.MandatoryStatus.valueOf(temp);
            } catch (IllegalArgumentException e) {
                logger.log(Level.SEVERE, "Error parsing ConsolidatedIdentityData.MandatoryStatus: " + temp);
            }
        }
        return null;
    }

    /**
     * Rebuilds the chip verification outcome from a verificationStatus object: the certificate
     * chain for CS, per-data-group hashes for HT, the AA challenge and response, and the chip
     * authentication key id and OID for EACCA. Each check's verdict and reason come from paired
     * keys such as DS and DSReason, and fall back to UNKNOWN. Only values present in the JSON are
     * filled in; the other constructor arguments of the AA and CA results are passed as null.
     */
    @NonNull
    private static VerificationStatus createVerificationStatus(@NonNull JSONObject json) throws JSONException {
        VerificationStatus verificationStatus = new VerificationStatus();

        List<Certificate> certs = new LinkedList<>();
        // optJSONArray gives null for a missing key or a non-array value. In that case CS is set
        // with an empty certificate list.
        JSONArray certificates = json.optJSONArray("certificateChain");

        if (certificates != null) {
            // The try wraps the whole loop. The first certificate that fails to parse ends the
            // loop, and only the certificates before it are kept.
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509", Util.getBouncyCastleProvider());
                for (int i = 0; i < certificates.length(); i++) {
                    String currentCert = certificates.getString(i);
                    // Each chain entry is a Base64 string holding one encoded X.509 certificate,
                    // parsed with the BouncyCastle provider that jmrtd supplies.
                    byte[] certBytes = android.util.Base64.decode(currentCert, android.util.Base64.DEFAULT);
                    Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(certBytes));
                    certs.add(cert);
                }
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }

        JSONArray hashResults = getJsonArray(json, "hashResults");
        // Stays null when hashResults is absent, so HT then gets no map at all. An empty array
        // gives an empty map instead.
        Map<Integer, HashMatchResult> hashMatchResultMap = null;

        if (hashResults != null) {
            hashMatchResultMap = new HashMap<>(hashResults.length());
            for (int i = 0; i < hashResults.length(); i++) {
                JSONObject singleHashResult = hashResults.getJSONObject(i);

                // An entry without a numeric dataGroup defaults to -1 and is dropped by the check
                // below, as is data group 0.
                int dataGroup = singleHashResult.optInt("dataGroup", -1);
                String computedHash = getString(singleHashResult, "computedHash");
                String storedHash = getString(singleHashResult, "storedHash");

                // A missing hash stays null, not an empty array, so a HashMatchResult may hold
                // only the stored or only the computed side.
                byte[] computed = computedHash == null ? null : android.util.Base64.decode(computedHash, android.util.Base64.NO_WRAP);
                byte[] stored = storedHash == null ? null : android.util.Base64.decode(storedHash, android.util.Base64.NO_WRAP);

                // put overwrites, so a later entry for the same data group replaces an earlier
                // one. For example, two entries for group 2 keep the second.
                if (dataGroup > 0) {
                    hashMatchResultMap.put(dataGroup, new HashMatchResult(stored, computed));
                }
            }
        }

        // AAResult and CAResult are optional objects. When one is absent its result stays null and
        // only the verdict and reason are recorded for that check.
        JSONObject aaJsonObject = json.optJSONObject("AAResult");
        ActiveAuthenticationResult aaResult = null;

        if (aaJsonObject != null) {
            String challenge = getString(aaJsonObject, "challenge");
            String response = getString(aaJsonObject, "response");

            byte[] challengeBytes = challenge == null ? null : android.util.Base64.decode(challenge, android.util.Base64.NO_WRAP);
            byte[] responseBytes = response == null ? null : android.util.Base64.decode(response, android.util.Base64.NO_WRAP);

            aaResult = new ActiveAuthenticationResult(null, challengeBytes, responseBytes);
        }

        JSONObject eaccaJsonObject = json.optJSONObject("CAResult");
        CAResult eaccaResult = null;

        if (eaccaJsonObject != null) {
            String keyId = getString(eaccaJsonObject, "keyId");
            String oid = getString(eaccaJsonObject, "oid");

            // The key id arrives as Base64. os2i reads the decoded bytes as a big-endian integer,
            // so the bytes 0x01 0x00 become 256.
            BigInteger keyIdBigInteger = keyId == null ? null : Util.os2i(android.util.Base64.decode(keyId, android.util.Base64.NO_WRAP));

            eaccaResult = new CAResult(keyIdBigInteger, null, null, oid, null);
        }

        // Verdict and reason are parsed separately, so a reason can be known while the verdict is
        // UNKNOWN, and the reverse. The certificate list passed to CS is never null.
        verificationStatus.setCS(getVerificationVerdict(json, "CS"), getVerificationReasonCode(json, "CSReason"), certs);
        verificationStatus.setDS(getVerificationVerdict(json, "DS"), getVerificationReasonCode(json, "DSReason"));
        verificationStatus.setHT(getVerificationVerdict(json, "HT"), getVerificationReasonCode(json, "HTReason"), hashMatchResultMap);
        verificationStatus.setAA(getVerificationVerdict(json, "AA"), getVerificationReasonCode(json, "AAReason"), aaResult);
        verificationStatus.setEACCA(getVerificationVerdict(json, "EACCA"), getVerificationReasonCode(json, "EACCAReason"), eaccaResult);

        return verificationStatus;
    }

    /**
     * Unlike the nullable enum helpers above, this never returns null. A missing, JSON-null or
     * unrecognised value all give ReasonCode.UNKNOWN, and only the unrecognised case is logged.
     */
    @NonNull
    private static VerificationStatus.ReasonCode getVerificationReasonCode(@NonNull JSONObject json, @NonNull String key) {
        if (!json.isNull(key)) {
            String temp = json.optString(key, VerificationStatus.ReasonCode.UNKNOWN.name());
            try {
                return VerificationStatus.ReasonCode.valueOf(temp);
            } catch (IllegalArgumentException e) {
                logger.log(Level.SEVERE, "Error parsing VerificationStatus.ReasonCode: " + temp);
            }
        }
        return VerificationStatus.ReasonCode.UNKNOWN;
    }

    /**
     * Verdict counterpart of getVerificationReasonCode, with the same UNKNOWN fallback for
     * missing, null or unrecognised values.
     */
    @NonNull
    private static VerificationStatus.Verdict getVerificationVerdict(@NonNull JSONObject json, @NonNull String key) {
        if (!json.isNull(key)) {
            String temp = json.optString(key, VerificationStatus.Verdict.UNKNOWN.name());
            try {
                return VerificationStatus.Verdict.valueOf(temp);
            } catch (IllegalArgumentException e) {
                logger.log(Level.SEVERE, "Error parsing VerificationStatus.Verdict: " + temp);
            }
        }
        return VerificationStatus.Verdict.UNKNOWN;
    }

    /**
     * Builds consolidated identity data from a flat JSON object in which each field X comes with
     * XSource and XSourceName keys. A field is contributed only when its value, source type and
     * source name are all present and valid. Otherwise it is skipped, silently or with a log
     * entry, and the result simply lacks that contribution. Every contribution carries confidence
     * 1.0 and a single source.
     */
    @NonNull
    static ConsolidatedIdentityData createConsolidatedIdentityData(@NonNull JSONObject json) {
        ConsolidatedIdentityData consolidatedIdentityData = new ConsolidatedIdentityData();

        // Each block below follows the same three-key pattern. Adding a field means reading the
        // value, Source and SourceName keys and calling the matching contribute method, with the
        // null check.
        ConsolidatedValue<String> documentCodeValue = createStringConsolidatedValue(json, "documentCode", "documentCodeSource", "documentCodeSourceName");
        if (documentCodeValue != null) {
            consolidatedIdentityData.contributeToDocumentCode(documentCodeValue);
        }

        ConsolidatedValue<String> documentNumberValue = createStringConsolidatedValue(json, "documentNumber", "documentNumberSource", "documentNumberSourceName");
        if (documentNumberValue != null) {
            consolidatedIdentityData.contributeToDocumentNumber(documentNumberValue);
        }

        ConsolidatedValue<String> dateOfExpiryValue = createStringConsolidatedValue(json, "dateOfExpiry", "dateOfExpirySource", "dateOfExpirySourceName");
        if (dateOfExpiryValue != null) {
            consolidatedIdentityData.contributeToDateOfExpiry(dateOfExpiryValue);
        }

        ConsolidatedValue<String> issuingCountryValue = createStringConsolidatedValue(json, "issuingCountry", "issuingCountrySource", "issuingCountrySourceName");
        if (issuingCountryValue != null) {
            consolidatedIdentityData.contributeToIssuingCountry(issuingCountryValue);
        }

        ConsolidatedValue<String> primaryIdentifierValue = createStringConsolidatedValue(json, "primaryIdentifier", "primaryIdentifierSource", "primaryIdentifierSourceName");
        if (primaryIdentifierValue != null) {
            consolidatedIdentityData.contributeToPrimaryIdentifier(primaryIdentifierValue);
        }

        ConsolidatedValue<String> secondaryIdentifierValue = createStringConsolidatedValue(json, "secondaryIdentifier", "secondaryIdentifierSource", "secondaryIdentifierSourceName");
        if (secondaryIdentifierValue != null) {
            consolidatedIdentityData.contributeToSecondaryIdentifier(secondaryIdentifierValue);
        }

        ConsolidatedValue<String> nameOfHolderValue = createStringConsolidatedValue(json, "nameOfHolder", "nameOfHolderSource", "nameOfHolderSourceName");
        if (nameOfHolderValue != null) {
            consolidatedIdentityData.contributeToNameOfHolder(nameOfHolderValue);
        }

        ConsolidatedValue<String> personalNumberValue = createStringConsolidatedValue(json, "personalNumber", "personalNumberSource", "personalNumberSourceName");
        if (personalNumberValue != null) {
            consolidatedIdentityData.contributeToPersonalNumber(personalNumberValue);
        }

        ConsolidatedValue<String> placeOfBirthValue = createStringConsolidatedValue(json, "placeOfBirth", "placeOfBirthSource", "placeOfBirthSourceName");
        if (placeOfBirthValue != null) {
            consolidatedIdentityData.contributeToPlaceOfBirth(placeOfBirthValue);
        }

        ConsolidatedValue<String> dateOfBirthValue = createStringConsolidatedValue(json, "dateOfBirth", "dateOfBirthSource", "dateOfBirthSourceName");
        if (dateOfBirthValue != null) {
            consolidatedIdentityData.contributeToDateOfBirth(dateOfBirthValue);
        }

        // Gender and the status fields use typed helpers that first parse the value into an enum.
        // A value that cannot be parsed makes the whole contribution null.
        ConsolidatedValue<ICAODocumentContent.Gender> genderValue = createGenderConsolidatedValue(json, "gender", "genderSource", "genderSourceName");
        if (genderValue != null) {
            consolidatedIdentityData.contributeToGender(genderValue);
        }

        ConsolidatedValue<String> nationalityValue = createStringConsolidatedValue(json, "nationality", "nationalitySource", "nationalitySourceName");
        if (nationalityValue != null) {
            consolidatedIdentityData.contributeToNationality(nationalityValue);
        }

        ConsolidatedValue<ConsolidatedIdentityData.Status> chipVerificationValue = createChipVerificationValue(json, "chipVerification", "chipVerificationSource", "chipVerificationSourceName");
        if (chipVerificationValue != null) {
            consolidatedIdentityData.contributeToChipVerification(chipVerificationValue);
        }

        ConsolidatedValue<ConsolidatedIdentityData.OptionalStatus> chipCloneValue = createChipCloneValue(json, "chipCloneDetection", "chipCloneDetectionSource", "chipCloneDetectionSourceName");
        if (chipCloneValue != null) {
            consolidatedIdentityData.contributeToChipCloneDetection(chipCloneValue);
        }

        ConsolidatedValue<ConsolidatedIdentityData.ApprovalStatus> visualVerificationValue = createVisualVerificationValue(json, "visualVerification", "visualVerificationSource", "visualVerificationSourceName");
        if (visualVerificationValue != null) {
            consolidatedIdentityData.contributeToVisualVerification(visualVerificationValue);
        }

        ConsolidatedValue<ConsolidatedIdentityData.MandatoryStatus> selfieVerificationStatusValue = createSelfieVerificationValue(json, "selfieVerificationStatus", "selfieVerificationStatusSource", "selfieVerificationStatusSourceName");
        if (selfieVerificationStatusValue != null) {
            consolidatedIdentityData.contributeToSelfieVerificationStatus(selfieVerificationStatusValue);
        }

        ConsolidatedValue<String> selfieVerificationProfileValue = createStringConsolidatedValue(json, "selfieVerificationProfile", "selfieVerificationProfileSource", "selfieVerificationProfileSourceName");
        if (selfieVerificationProfileValue != null) {
            consolidatedIdentityData.contributeToSelfieVerificationProfile(selfieVerificationProfileValue);
        }

        return consolidatedIdentityData;
    }

    /**
     * Shared tail of the create*Value helpers. It pairs an already parsed value with a Source
     * built from the two source keys, with a fixed confidence of 1.0. Returns null when any of the
     * three is missing, or when the source type text is not a ConsolidatedValue.SourceType
     * constant name; that second case is logged with the key that failed.
     */
    @Nullable
    private static <T extends Serializable> ConsolidatedValue<T> createConsolidatedValue(@NonNull JSONObject json, @Nullable T value, @NonNull String sourceKey, @NonNull String sourceNameKey) {
        String sourceTypeString = getString(json, sourceKey);
        String sourceName = getString(json, sourceNameKey);
        // This check comes before parsing so that a missing source type never reaches
        // Enum.valueOf, which throws NullPointerException for a null name.
        if (value == null || sourceTypeString == null || sourceName == null) {
            return null;
        }
        try {
            ConsolidatedValue.Source source = new ConsolidatedValue.Source(ConsolidatedValue.SourceType.valueOf(sourceTypeString), sourceName);
            return new ConsolidatedValue<>(value, 1.0f, source);
        } catch (IllegalArgumentException e) {
            logger.log(Level.SEVERE, "Error parsing ConsolidatedValue.SourceType (\"" + sourceKey + "\"): " + sourceTypeString);
        }
        return null;
    }

    /**
     * String fields need no parsing. getString already turns missing or JSON-null values into
     * null, which createConsolidatedValue treats as no contribution.
     */
    @Nullable
    private static ConsolidatedValue<String> createStringConsolidatedValue(@NonNull JSONObject json, @NonNull String key, @NonNull String sourceKey, @NonNull String sourceNameKey) {
        return createConsolidatedValue(json, getString(json, key), sourceKey, sourceNameKey);
    }

    /**
     * Reuses getGender, so a gender that is not a constant name is logged there and the
     * contribution is skipped.
     */
    @Nullable
    private static ConsolidatedValue<ICAODocumentContent.Gender> createGenderConsolidatedValue(@NonNull JSONObject json, @NonNull String key, @NonNull String sourceKey, @NonNull String sourceNameKey) {
        return createConsolidatedValue(json, getGender(json, key), sourceKey, sourceNameKey);
    }

    @Nullable
    private static ConsolidatedValue<ConsolidatedIdentityData.Status> createChipVerificationValue(@NonNull JSONObject json, @NonNull String key, @NonNull String sourceKey, @NonNull String sourceNameKey) {
        return createConsolidatedValue(json, getConsolidatedStatus(json, key), sourceKey, sourceNameKey);
    }

    @Nullable
    private static ConsolidatedValue<ConsolidatedIdentityData.OptionalStatus> createChipCloneValue(@NonNull JSONObject json, @NonNull String key, @NonNull String sourceKey, @NonNull String sourceNameKey) {
        return createConsolidatedValue(json, getOptionalStatus(json, key), sourceKey, sourceNameKey);
    }

    @Nullable
    private static ConsolidatedValue<ConsolidatedIdentityData.ApprovalStatus> createVisualVerificationValue(@NonNull JSONObject json, @NonNull String key, @NonNull String sourceKey, @NonNull String sourceNameKey) {
        return createConsolidatedValue(json, getApprovalStatus(json, key), sourceKey, sourceNameKey);
    }

    @Nullable
    private static ConsolidatedValue<ConsolidatedIdentityData.MandatoryStatus> createSelfieVerificationValue(@NonNull JSONObject json, @NonNull String key, @NonNull String sourceKey, @NonNull String sourceNameKey) {
        return createConsolidatedValue(json, getMandatoryStatus(json, key), sourceKey, sourceNameKey);
    }

    /**
     * Creates a VIZ session whose front and back images point at the session's fixed image
     * resources. Each image is created only when its object is present, and createImage may still
     * return null, which is then set as is.
     */
    @NonNull
    static VIZSession createVizSession(@NonNull final ConnectorConfiguration config, @NonNull String sessionId, @NonNull JSONObject json) {
        VIZSession vizSession = new VIZSession();
        // optJSONObject gives null both for a missing key and for a value that is not an object.
        JSONObject frontImageObject = json.optJSONObject("frontImage");
        if (frontImageObject != null) {
            vizSession.setFrontImage(createImage(config, frontImageObject, ImageType.VIZ_FRONT, sessionId));
        }
        JSONObject backImageObject = json.optJSONObject("backImage");
        if (backImageObject != null) {
            vizSession.setBackImage(createImage(config, backImageObject, ImageType.VIZ_BACK, sessionId));
        }
        return vizSession;
    }

    /**
     * Returns an OCR session only when both the mrz text and a recognised mrzType are present.
     * Otherwise it returns null, even if an MRZ image object exists. An unknown mrzType name is
     * logged and treated as absent.
     */
    @Nullable
    static OCRSession createOcrSession(@NonNull final ConnectorConfiguration config, @NonNull String sessionId, @NonNull JSONObject json) {
        String mrzString = getString(json, "mrz");
        String mrzTypeString = getString(json, "mrzType");
        OCRSession.MRZType mrzType = null;
        if (mrzTypeString != null) {
            try {
                mrzType = OCRSession.MRZType.valueOf(mrzTypeString);
            } catch (IllegalArgumentException e) {
                logger.log(Level.SEVERE, "Error parsing OCRSession.MRZType: " + mrzTypeString);
            }
        }
        // The MRZ image is optional and is passed to withMRZ as null when no mrzImage object is
        // present.
        Image mrzImage = null;
        JSONObject mrzImageObject = json.optJSONObject("mrzImage");
        if (mrzImageObject != null) {
            mrzImage = createImage(config, mrzImageObject, ImageType.MRZ, sessionId);
        }
        if (mrzType != null && mrzString != null) {
            return OCRSession.withMRZ(mrzType, mrzString, mrzImage);
        }
        return null;
    }

    /**
     * Assembles an NFC session from optional parts: access control status, document type, feature
     * names and verification status. Each part is set only when present. An unknown documentType
     * is printed and left unset, while a JSONException from parsing the features or the
     * verification status reaches the caller.
     */
    @NonNull
    static NFCSession createNfcSession(@NonNull JSONObject json) throws JSONException {
        NFCSession nfcSession = new NFCSession();
        JSONObject accessControlStatusObject = json.optJSONObject("accessControlStatus");
        if (accessControlStatusObject != null) {
            AccessControlStatus accessControlStatus = createAccessControlStatus(accessControlStatusObject);
            nfcSession.setAccessControlStatus(accessControlStatus);
        }
        String documentTypeString = getString(json, "documentType");
        if (documentTypeString != null) {
            try {
                nfcSession.setDocumentType(DocumentType.valueOf(documentTypeString));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Features go into a HashSet, so duplicates collapse and the array order is lost.
        JSONArray featuresArray = json.optJSONArray("features");
        if (featuresArray != null) {
            Set<String> features = new HashSet<>();
            for (int i = 0; i < featuresArray.length(); i++) {
                features.add(featuresArray.getString(i));
            }
            nfcSession.setFeatures(features);
        }

        JSONObject verificationStatusObject = json.optJSONObject("verificationStatus");
        if (verificationStatusObject != null) {
            VerificationStatus verificationStatus = createVerificationStatus(verificationStatusObject);
            nfcSession.setVerificationStatus(verificationStatus);
        }

        return nfcSession;
    }

    /**
     * Fills BAC, PACE and EACTA with only the verdict and reason read here; every other setter
     * argument is null. Missing or unknown names become null.
     */
    @NonNull
    private static AccessControlStatus createAccessControlStatus(@NonNull JSONObject json) {
        AccessControlStatus accessControlStatus = new AccessControlStatus();

        accessControlStatus.setBAC(getAccessControlVerdict(json, "BAC"), getAccessControlReasonCode(json, "BACReason"), null, null);
        accessControlStatus.setPACE(getAccessControlVerdict(json, "PACE"), getAccessControlReasonCode(json, "PACEReason"), null, null, null);
        accessControlStatus.setEACTA(getAccessControlVerdict(json, "EACTA"), getAccessControlReasonCode(json, "EACTAReason"), null);

        return accessControlStatus;
    }

    /**
     * Copies app metadata. A missing timestamp reads as 0 through optLong, and missing strings
     * become null.
     */
    @NonNull
    static App createApp(@NonNull JSONObject json) {
        App app = new App();
        app.setAppVersion(getString(json, "appVersion"));
        app.setCustomerName(getString(json, "customerName"));
        app.setPackageName(getString(json, "packageName"));
        app.setTimestamp(json.optLong("timestamp"));
        return app;
    }

    /**
     * Parses chip metadata. chipTypes entries are mapped by constant name into a TreeSet, which
     * orders them by the enum's declaration order and drops duplicates. chipRead defaults to false
     * and timestamp to 0 when absent.
     */
    @NonNull
    static Chip createChip(@NonNull JSONObject json) {
        Chip chip = new Chip();
        JSONArray chipTypesArray = json.optJSONArray("chipTypes");
        if (chipTypesArray != null) {
            Set<ChipType> chipTypes = new TreeSet<>();
            for (int i = 0; i < chipTypesArray.length(); i++) {
                // The try sits inside the loop, so a name that is not a ChipType constant is
                // logged and skipped and the remaining entries are still read.
                try {
                    String currentType = chipTypesArray.optString(i);
                    if (currentType != null) {
                        chipTypes.add(ChipType.valueOf(currentType));
                    }
                } catch (IllegalArgumentException e) {
                    logger.log(Level.SEVERE, "Unable to parse ChipType String, skip that entry and continue.");
                }
            }
            chip.setChipTypes(chipTypes);
        }
        chip.setChipRead(json.optBoolean("chipRead"));
        chip.setTimestamp(json.optLong("timestamp"));
        return chip;
    }

    /**
     * Copies device properties. Missing booleans read as false, missing numbers as 0, and missing
     * strings as null.
     */
    @NonNull
    static DeviceInfo createDeviceInfo(@NonNull JSONObject jsonObject) {
        DeviceInfo deviceInfo = new DeviceInfo();

        deviceInfo.setBrand(getString(jsonObject, "brand"));
        deviceInfo.setExtendedLengthApduSupported(jsonObject.optBoolean("extendedLengthApduSupported"));
        deviceInfo.setManufacturer(getString(jsonObject, "manufacturer"));
        deviceInfo.setMaxTransceiveLength(jsonObject.optInt("maxTransceiveLength"));
        deviceInfo.setModel(getString(jsonObject, "model"));
        deviceInfo.setOSVersion(getString(jsonObject, "OSVersion"));
        deviceInfo.setPlatform(getString(jsonObject, "platform"));
        deviceInfo.setTimestamp(jsonObject.optLong("timestamp"));

        return deviceInfo;
    }

    /**
     * Builds library metadata plus the optional OCR and MRTD configuration objects, each created
     * only when its JSON object is present. Numeric and boolean settings use optInt, optLong and
     * optBoolean, so missing values read as 0 or false instead of failing.
     */
    @NonNull
    static Lib createLib(@NonNull JSONObject jsonObject) {
        Lib lib = new Lib();

        lib.setCoreVersion(getString(jsonObject, "coreVersion"));
        lib.setMobileCountryCode(getString(jsonObject, "mobileCountryCode"));
        lib.setOCRVersion(getString(jsonObject, "ocrVersion"));
        lib.setNFCVersion(getString(jsonObject, "nfcVersion"));

        JSONObject ocrConfigurationJSONObject = jsonObject.optJSONObject("ocrConfiguration");
        if (ocrConfigurationJSONObject != null) {
            OCRConfiguration ocrConfiguration = new OCRConfiguration();
            ocrConfiguration.setDiligence(ocrConfigurationJSONObject.optInt("diligence"));
            ocrConfiguration.setFocusMode(getString(ocrConfigurationJSONObject, "focusMode"));
            ocrConfiguration.setScaleMode(getString(ocrConfigurationJSONObject, "scaleMode"));
            ocrConfiguration.setDefaultCorrectnessCriterionUsed(ocrConfigurationJSONObject.optBoolean("defaultCorrectnessCriterionUsed"));

            // Each allowed size is text in the form height x width without spaces: 720x1280 gives
            // height 720 and width 1280. The TreeSet orders and removes duplicates using
            // Dimension's own comparison.
            JSONArray allowedSizesJSONArray = ocrConfigurationJSONObject.optJSONArray("allowedSizes");
            if (allowedSizesJSONArray != null) {
                Set<Dimension> dimensions = new TreeSet<>();
                for (int i = 0; i < allowedSizesJSONArray.length(); i++) {
                    String allowedSize = allowedSizesJSONArray.optString(i);
                    if (allowedSize != null) {
                        String[] heightAndWidth = allowedSize.split("x");
                        // split takes a case-sensitive x, so 720X1280 does not split into two
                        // parts and is skipped without a log entry. Non-numeric parts such as
                        // 720xabc are logged and skipped.
                        if (heightAndWidth.length == 2) {
                            try {
                                Dimension dimension = new Dimension();
                                dimension.setHeight(Integer.parseInt(heightAndWidth[0]));
                                dimension.setWidth(Integer.parseInt(heightAndWidth[1]));
                                dimensions.add(dimension);
                            } catch (NumberFormatException e) {
                                logger.log(Level.SEVERE, "Unable to parse allowed size String to Dimension, skip that entry and continue.");
                            }
                        }
                    }
                }
                ocrConfiguration.setAllowedSizes(dimensions);
            }

            ocrConfiguration.setTimestamp(ocrConfigurationJSONObject.optLong("timestamp"));

            lib.setOCRConfiguration(ocrConfiguration);
        }

        JSONObject mrtdConfigurationJSONObject = jsonObject.optJSONObject("mrtdConfiguration");
        if (mrtdConfigurationJSONObject != null) {
            MRTDConfiguration mrtdConfiguration = new MRTDConfiguration();

            JSONArray allowedFidsJSONArray = mrtdConfigurationJSONObject.optJSONArray("allowedFids");
            if (allowedFidsJSONArray != null) {
                // Each FID is narrowed to short, keeping the low 16 bits, so 65535 is stored as
                // -1. Non-numeric entries read as 0 through optInt.
                List<Short> allowedFids = new ArrayList<>();
                for (int i = 0; i < allowedFidsJSONArray.length(); i++) {
                    allowedFids.add((short) allowedFidsJSONArray.optInt(i));
                }
                mrtdConfiguration.setAllowedFIDs(allowedFids);
            }

            mrtdConfiguration.setAAEnabled(mrtdConfigurationJSONObject.optBoolean("AAEnabled"));
            mrtdConfiguration.setBACByDefaultEnabled(mrtdConfigurationJSONObject.optBoolean("BACByDefaultEnabled"));
            mrtdConfiguration.setClientServerBaseUrl(getString(mrtdConfigurationJSONObject, "clientServerBaseURL"));
            mrtdConfiguration.setClientServerHttpRetries(mrtdConfigurationJSONObject.optInt("clientServerHttpRetries"));
            mrtdConfiguration.setClientServerHttpWaitPeriod(mrtdConfigurationJSONObject.optInt("clientServerHttpWaitPeriod"));
            mrtdConfiguration.setCSCAKeyStoreType(getString(mrtdConfigurationJSONObject, "CSCAKeyStoreTypeName"));
            mrtdConfiguration.setDebugModeEnabled(mrtdConfigurationJSONObject.optBoolean("debugModeEnabled"));
            mrtdConfiguration.setExtendedLengthAPDUEnabled(mrtdConfigurationJSONObject.optBoolean("extendedLengthAPDUEnabled"));
            mrtdConfiguration.setDSCSEnabled(mrtdConfigurationJSONObject.optBoolean("DSCSEnabled"));
            mrtdConfiguration.setEACCAEnabled(mrtdConfigurationJSONObject.optBoolean("EACCAEnabled"));
            // The try only guards valueOf. An unknown document type is logged, and this method
            // leaves the configuration's document type unset.
            try {
                String documentType = getString(mrtdConfigurationJSONObject, "documentType");
                if (documentType != null) {
                    mrtdConfiguration.setDocumentType(DocumentType.valueOf(documentType));
                }
            } catch (IllegalArgumentException e) {
                logger.log(Level.SEVERE, "Unable to parse String to DocumentType!");
            }
            mrtdConfiguration.setExtendedLengthMaxBufferBlockSize(mrtdConfigurationJSONObject.optInt("extendedLengthMaxBufferBlockSize"));
            mrtdConfiguration.setNFCReaderModePresenceCheckDelay(mrtdConfigurationJSONObject.optInt("NFCReaderModePresenceCheckDelay"));
            mrtdConfiguration.setPACEEnabled(mrtdConfigurationJSONObject.optBoolean("PACEEnabled"));
            mrtdConfiguration.setNFCMinimalIsoDepTimeout(mrtdConfigurationJSONObject.optInt("NFCMinimalIsoDepTimeout"));
            mrtdConfiguration.setTimestamp(mrtdConfigurationJSONObject.optLong("timestamp"));

            lib.setMRTDConfiguration(mrtdConfiguration);
        }

        // The top-level timestamp is read on its own, apart from the timestamps of the
        // configuration objects.
        lib.setTimestamp(jsonObject.optLong("timestamp"));

        return lib;
    }

    /**
     * Null rule for text fields: a missing key or an explicit JSON null gives null. Any other
     * value goes through optString, which turns numbers and booleans into text, so 42 comes back
     * as "42".
     */
    @Nullable
    static String getString(@NonNull JSONObject json, @NonNull String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Gives null for missing or JSON-null keys, and also when the value is not an array, since
     * optJSONArray returns null then.
     */
    @Nullable
    private static JSONArray getJsonArray(@NonNull JSONObject json, @NonNull String key) {
        return json.isNull(key) ? null : json.optJSONArray(key);
    }

    /**
     * Copies a JSON array into a list of strings in array order. A null array gives null, not an
     * empty list, which lets createDocumentContent tell absent otherNames from an empty array.
     * Entries for which optString returns null are left out.
     */
    @Nullable
    private static List<String> toStringList(@Nullable JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        List<String> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            String string = jsonArray.optString(i, null);
            if (string != null) {
                result.add(string);
            }
        }
        return result;
    }

    /**
     * Builds one CategoryInfo for each object in licenseCategories, in array order. A missing or
     * non-array licenseCategories gives an empty list. Entries that are not objects are skipped.
     * An entry whose date parsing throws JSONException is logged and skipped without affecting the
     * others. Text fields use optString, so a missing field becomes an empty string here, not null
     * as with getString.
     */
    @NonNull
    private static List<CategoryInfo> createCategoryInfos(@NonNull JSONObject jsonObject) {
        List<CategoryInfo> categoryInfos = new ArrayList<>();

        JSONArray licenseCategories = jsonObject.optJSONArray("licenseCategories");
        if (licenseCategories == null) {
            return categoryInfos;
        }

        for (int i = 0; i < licenseCategories.length(); i++) {
            JSONObject categoryObject = licenseCategories.optJSONObject(i);
            if (categoryObject != null) {
                try {
                    categoryInfos.add(new CategoryInfo(
                            categoryObject.optString("drivingCategory"),
                            categoryObject.optString("dateOfIssuance"),
                            DateParser.parseFullDate(categoryObject, "fullDateOfIssuance"),
                            categoryObject.optString("interpretedDateOfIssuance"),
                            categoryObject.optString("dateOfExpiry"),
                            DateParser.parseFullDate(categoryObject, "fullDateOfExpiry"),
                            categoryObject.optString("interpretedDateOfExpiry")
                    ));
                } catch (JSONException e) {
                    logger.log(Level.SEVERE, "Unable to parse date String, skip that entry and continue.");
                }
            }
        }

        return categoryInfos;
    }

}
