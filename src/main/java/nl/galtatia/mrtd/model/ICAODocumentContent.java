/*
 * Adds the fields that only an ICAO travel document has to the base content, filled by
 * ICAODocumentContentBuilder. It does not override copy, so a snapshot shares its three string
 * lists with the builder. Later builder calls still leave earlier snapshots unchanged, because the
 * builder replaces these lists instead of changing them. Changing a list obtained from a getter,
 * however, affects every object that shares it.
 */
package nl.galtatia.mrtd.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of an ICAO 9303 travel document (passport, ID card).
 */
public class ICAODocumentContent extends DocumentContent {

    private static final long serialVersionUID = 1L;

    /**
     * ConsolidatedMRZContributor builds this enum with valueOf on the name of the jmrtd gender.
     * Renaming or removing a constant makes valueOf throw for MRZs that carry that gender.
     */
    public enum Gender {
        MALE,
        FEMALE,
        UNSPECIFIED,
        UNKNOWN
    }

    String documentCode;
    String custodian;
    String nationality;
    String interpretedNationality;
    String unicodeVersion;
    /**
     * Kept as a single string next to the parsed fields, which are set separately by their own
     * builder methods.
     */
    String MRZString;
    String MRZPrimaryIdentifier;
    String MRZSecondaryIdentifier;
    String profession;
    String telephone;
    String title;
    Gender gender;
    /**
     * These lists are never null: they start empty, and the builder only ever stores lists made by
     * copyOf.
     */
    List<String> placeOfBirth = new ArrayList<>();
    List<String> permanentAddress = new ArrayList<>();
    List<String> otherNames = new ArrayList<>();

    public String getDocumentCode() {
        return documentCode;
    }

    public String getCustodian() {
        return custodian;
    }

    public String getNationality() {
        return nationality;
    }

    public String getInterpretedNationality() {
        return interpretedNationality;
    }

    public String getUnicodeVersion() {
        return unicodeVersion;
    }

    public String getMRZString() {
        return MRZString;
    }

    public String getMRZPrimaryIdentifier() {
        return MRZPrimaryIdentifier;
    }

    public String getMRZSecondaryIdentifier() {
        return MRZSecondaryIdentifier;
    }

    public String getProfession() {
        return profession;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getTitle() {
        return title;
    }

    public Gender getGender() {
        return gender;
    }

    public List<String> getPlaceOfBirth() {
        return placeOfBirth;
    }

    public List<String> getPermanentAddress() {
        return permanentAddress;
    }

    public List<String> getOtherNames() {
        return otherNames;
    }
}
