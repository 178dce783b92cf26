/*
 * Checks DocumentReadingInstruction.getInstructions, which takes a document code, an issuing
 * country and the dates of birth and expiry, and returns in order the places where the phone
 * should be held. The document code alone settles ID cards, driving licences and unknown codes.
 * For passports, the country chooses a per-country list, and a German passport also has its
 * generation derived from dates.
 */
package nl.galtatia.nfcjmrtd;

import static org.junit.Assert.assertArrayEquals;

import nl.galtatia.nfcjmrtd.DocumentReadingInstruction.ReadingInstruction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where to hold the phone, per document code, issuing country and (for Germany) generation.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentReadingInstructionTest {

    /**
     * The list expected for passports from a country without its own rule, such as NLD here and
     * the unknown ZZZ.
     */
    private static final ReadingInstruction[] PASSPORT_DEFAULT = {
            ReadingInstruction.PASSPORT_OUTSIDE_FRONT_COVER,
            ReadingInstruction.PASSPORT_DATA_PAGE,
            ReadingInstruction.PASSPORT_INSIDE_BACK_COVER };

    @Test
    public void documentCodeAndCountryRulesPickInstructions() {
        assertArrayEquals(new ReadingInstruction[] { ReadingInstruction.ID_CARD },
                DocumentReadingInstruction.getInstructions("I<", "NLD", null, null));
        assertArrayEquals(new ReadingInstruction[] { ReadingInstruction.EDL },
                DocumentReadingInstruction.getInstructions("D1", "NLD", null, null));
        assertArrayEquals(new ReadingInstruction[] { ReadingInstruction.UNKNOWN },
                DocumentReadingInstruction.getInstructions("X<", "NLD", null, null));
        assertArrayEquals(PASSPORT_DEFAULT, DocumentReadingInstruction.getInstructions("P<", "NLD", "850315", "301231"));
        assertArrayEquals(PASSPORT_DEFAULT, DocumentReadingInstruction.getInstructions("P<", "ZZZ", "850315", "301231"));
        // Lower-case code and country still match, so the comparison ignores case, and NOR gets
        // only the data page.
        assertArrayEquals(new ReadingInstruction[] { ReadingInstruction.PASSPORT_DATA_PAGE },
                DocumentReadingInstruction.getInstructions("p<", "nor", null, null));
        assertArrayEquals(new ReadingInstruction[] { ReadingInstruction.PASSPORT_INSIDE_BACK_COVER },
                DocumentReadingInstruction.getInstructions("P<", "USA", null, null));
    }

    @Test
    public void germanPassportGenerationFollowsComputedDateOfIssue() {
        // Adult, 10 years validity: expiry 2027-02-27 means issued 2017-02-28, before the cut-off
        assertArrayEquals(new ReadingInstruction[] {
                        ReadingInstruction.PASSPORT_OUTSIDE_FRONT_COVER, ReadingInstruction.PASSPORT_INSIDE_FRONT_COVER },
                DocumentReadingInstruction.getInstructions("P<", "D<<", "19700101", "20270227"));
        // Issued 2017-03-01, on the cut-off: the current generation
        assertArrayEquals(new ReadingInstruction[] {
                        ReadingInstruction.PASSPORT_OUTSIDE_FRONT_COVER, ReadingInstruction.PASSPORT_DATA_PAGE },
                DocumentReadingInstruction.getInstructions("P<", "D<<", "19700101", "20270228"));
        // Aged 18 at issue: 6 years validity, so expiry 2024-01-01 means issued 2018-01-02
        assertArrayEquals(new ReadingInstruction[] {
                        ReadingInstruction.PASSPORT_OUTSIDE_FRONT_COVER, ReadingInstruction.PASSPORT_DATA_PAGE },
                DocumentReadingInstruction.getInstructions("P<", "D<<", "20000101", "20240101"));
    }
}
