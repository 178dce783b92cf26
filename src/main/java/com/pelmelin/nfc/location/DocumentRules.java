/*
 * Classifies a scanned document by fixed matches on its internal type and on the document code and
 * issuing country from its info. The first two checks test the internal type before anything else.
 * All checks then fall back to exact, case-sensitive comparisons of the code and country, and
 * treat a missing info object, code or country as no match.
 */
package com.pelmelin.nfc.location;

import androidx.annotation.Nullable;

import com.pelmelin.core.configuration.DocumentInfo;
import com.pelmelin.core.configuration.InternalDocumentType;

/**
 * Rules that classify documents by their internal type, document code and issuing country.
 */
@SuppressWarnings({"WeakerAccess", "SimplifiableIfStatement"})
public class DocumentRules {

    // Three internal types qualify outright. Otherwise the code and country must both be present
    // and either form one of the listed pairs or have a code starting with D.
    public static boolean isSpecialDocument(@Nullable InternalDocumentType internalDocumentType, @Nullable DocumentInfo documentInfo) {
        boolean isSpecialDocument;

        if (internalDocumentType == InternalDocumentType.CNIS
                || internalDocumentType == InternalDocumentType.VEHICLE_REGISTRATION
                || internalDocumentType == InternalDocumentType.VISA) {
            isSpecialDocument = true;
        } else if (documentInfo != null) {
            String documentCode = documentInfo.getDocumentCode();
            String issuingCountry = documentInfo.getIssuingCountry();

            // The last clause accepts any code starting with D except exactly D1 from NLD. DL from
            // any country gives true, D1 from NLD gives false and D1 from BEL gives true, while ID
            // does not match this clause.
            isSpecialDocument = documentCode != null &&
                    issuingCountry != null &&

                    ((documentCode.equals("ID") && issuingCountry.equals("AUT"))
                            || (documentCode.equals("ID") && issuingCountry.equals("BGR"))
                            || (documentCode.equals("ID") && issuingCountry.equals("CHE"))
                            || (documentCode.equals("IP") && issuingCountry.equals("CZE"))
                            || (documentCode.equals("IP") && issuingCountry.equals("EST"))
                            || (documentCode.equals("I<") && issuingCountry.equals("FIN"))
                            || (documentCode.equals("ID") && issuingCountry.equals("FRA"))
                            || (documentCode.equals("IO") && issuingCountry.equals("HRV"))
                            || (documentCode.equals("ID") && issuingCountry.equals("LIE"))
                            || (documentCode.equals("ID") && issuingCountry.equals("MLT"))
                            || (documentCode.equals("I<") && issuingCountry.equals("PRT"))
                            || (documentCode.equals("ID") && issuingCountry.equals("ROU"))
                            || (documentCode.equals("I<") && issuingCountry.equals("SI<"))
                            || (documentCode.equals("ID") && issuingCountry.equals("SVK"))
                            || (documentCode.startsWith("D") && !(documentCode.equals("D1") && issuingCountry.equals("NLD"))));
        } else {
            isSpecialDocument = false;
        }

        return isSpecialDocument;
    }

    public static boolean isGermanOrUsaDocument(@Nullable InternalDocumentType internalDocumentType, @Nullable DocumentInfo documentInfo) {
        boolean isGermanOrUsaDocument;

        // DRIVERS_LICENSE_FRA qualifies on type alone, before any code or country is looked at.
        if (internalDocumentType == InternalDocumentType.DRIVERS_LICENSE_FRA) {
            isGermanOrUsaDocument = true;
        } else if (documentInfo != null) {
            String documentCode = documentInfo.getDocumentCode();
            String issuingCountry = documentInfo.getIssuingCountry();

            // Otherwise a match is ID with D<< or DEU, or IP with USA. Because && binds tighter
            // than ||, each pair is tested as a unit.
            isGermanOrUsaDocument = documentCode != null &&
                    issuingCountry != null &&

                    (documentCode.equals("ID") && (issuingCountry.equals("D<<") || issuingCountry.equals("DEU"))
                            || documentCode.equals("IP") && issuingCountry.equals("USA"));
        } else {
            isGermanOrUsaDocument = false;
        }

        return isGermanOrUsaDocument;
    }

    // Returns false only for code P< with country GBR. Missing info, a missing code or a missing
    // country all count as no match and give true.
    public static boolean isNotBritishPassport(@Nullable DocumentInfo documentInfo) {
        boolean isNotBritishPassport;

        if (documentInfo != null) {
            String documentCode = documentInfo.getDocumentCode();
            String issuingCountry = documentInfo.getIssuingCountry();

            isNotBritishPassport = !(documentCode != null &&
                    issuingCountry != null &&

                    documentCode.equals("P<") && issuingCountry.equals("GBR"));
        } else {
            isNotBritishPassport = true;
        }

        return isNotBritishPassport;
    }
}
