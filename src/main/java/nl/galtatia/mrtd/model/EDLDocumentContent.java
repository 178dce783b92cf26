/*
 * Adds the fields that only a driving licence has to the base content. EDLDocumentContentBuilder
 * fills these fields directly through package access. Copy is overridden so that the categories
 * list is also duplicated for each snapshot.
 */
package nl.galtatia.mrtd.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of an EU driving licence (ISO/IEC 18013).
 */
public class EDLDocumentContent extends DocumentContent {

    private static final long serialVersionUID = 1L;

    String countryOfBirth;
    String interpretedDateOfIssue;
    String nameOfHolderAlt1;
    String nameOfHolderAlt2;
    String placeOfBirth;
    String placeOfBirthAlt;
    String SAIString;
    String SAIType;
    /**
     * Starts out non-null. The CategoryInfo entries are shared by reference between copies; only
     * the list itself is duplicated.
     */
    List<CategoryInfo> categories = new ArrayList<>();

    public String getCountryOfBirth() {
        return countryOfBirth;
    }

    public String getInterpretedDateOfIssue() {
        return interpretedDateOfIssue;
    }

    public String getNameOfHolderAlt1() {
        return nameOfHolderAlt1;
    }

    public String getNameOfHolderAlt2() {
        return nameOfHolderAlt2;
    }

    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    public String getPlaceOfBirthAlt() {
        return placeOfBirthAlt;
    }

    public String getSAIString() {
        return SAIString;
    }

    public String getSAIType() {
        return SAIType;
    }

    /**
     * The driving categories, in the order added.
     */
    public List<CategoryInfo> getCategories() {
        return categories;
    }

    @Override
    DocumentContent copy() {
        // Super.copy clones the runtime class, so the cast cannot fail, and the base class has
        // already duplicated its own three lists.
        EDLDocumentContent copy = (EDLDocumentContent) super.copy();
        copy.categories = new ArrayList<>(categories);
        return copy;
    }
}
