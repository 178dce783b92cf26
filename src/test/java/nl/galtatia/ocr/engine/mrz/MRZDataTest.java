/*
 * Feeds OCR lines to AllDataFactory and checks the typed MRZData it returns: field values, check
 * digits, repair of look-alike characters, and merging of two reads. read builds an OCRResult in
 * which every character gets the same score, so a test can choose which of two reads counts as
 * more confident. create chooses the data class from the text, and create with false keeps the
 * characters as read instead of repairing them.
 */
package nl.galtatia.ocr.engine.mrz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.cnis.CNISData;
import nl.galtatia.ocr.engine.mrz.edl.EDLData;
import nl.galtatia.ocr.engine.mrz.edl.EDLFraData;
import nl.galtatia.ocr.engine.mrz.icao.MRVAData;
import nl.galtatia.ocr.engine.mrz.icao.TD1Data;
import nl.galtatia.ocr.engine.mrz.icao.TD2Data;
import nl.galtatia.ocr.engine.mrz.icao.TD3Data;
import nl.galtatia.ocr.engine.mrz.icao.TDData;

/** MRZ text to typed document data, through AllDataFactory (ICAO 9303 specimen lines). */
public class MRZDataTest {

    static final String TD3_LINE_1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<";
    static final String TD3_LINE_2 = "L898902C36UTO7408122F1204159ZE184226B<<<<<10";
    /** Date of birth read as 740813 while its check digit (and the composite) belong to 740812. */
    static final String TD3_LINE_2_WRONG_DATE = "L898902C36UTO7408132F1204159ZE184226B<<<<<10";

    /** An OCR read of the lines with every character scored {@code score}. */
    static OCRResult read(float score, String... lines) {
        // The score grid is sized from the first line, so all lines passed in are assumed to have
        // the same length.
        float[][] scores = new float[lines.length][lines[0].length()];
        for (float[] row : scores) {
            Arrays.fill(row, score);
        }
        return new OCRResult(lines, scores, null, null, null);
    }

    private final AllDataFactory factory = new AllDataFactory();

    @Test
    public void readsEachDocumentTypeWithCorrectCheckDigits() {
        TD3Data td3 = (TD3Data) factory.create(read(0.9f, TD3_LINE_1, TD3_LINE_2));
        assertEquals("L898902C3", td3.getDocumentNumber());
        assertEquals("ERIKSSON", td3.getLastName());
        assertEquals("ANNA MARIA", td3.getFirstName());
        assertEquals("UTO", td3.getNationality());
        assertTrue(td3.isCompositeCheckDigitCorrect() && td3.isOptionalDataCheckDigitCorrect());
        assertEquals(TD3_LINE_1 + "\n" + TD3_LINE_2, td3.toString());
        // TD3 joins two 44-character lines with a newline: 44 + 1 + 44 = 89.
        assertEquals(89, td3.toString().length());

        TD1Data td1 = (TD1Data) factory.create(read(0.9f, "I<UTOD231458907<<<<<<<<<<<<<<<",
                "7408122F1204159UTO<<<<<<<<<<<6", "ERIKSSON<<ANNA<MARIA<<<<<<<<<<"));
        assertEquals("D23145890", td1.getDocumentNumber());
        assertTrue(td1.isCompositeCheckDigitCorrect());
        // TD1 joins three 30-character lines with two newlines: 30 * 3 + 2 = 92.
        assertEquals(92, td1.toString().length());

        TD2Data td2 = (TD2Data) factory.create(read(0.9f, "I<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<",
                "D231458907UTO7408122F1204159<<<<<<<6"));
        assertEquals("ANNA MARIA", td2.getFirstName());
        assertTrue(td2.isCompositeCheckDigitCorrect());

        // A V< code with 44-character lines is read as MRVAData.
        MRVAData mrva = (MRVAData) factory.create(read(0.9f, "V<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
                "L8988901C4XXX4009078F96121096ZE184226B<<<<<<"));
        assertEquals("L8988901C", mrva.getDocumentNumber());
        assertEquals("961210", mrva.getDateOfExpiry());

        // The NLD licence line yields plain EDLData, while the FRA line below yields EDLFraData,
        // which carries an extra composite check digit.
        EDLData edl = (EDLData) factory.create(read(0.9f, "D1NLD12345678901ABCDE<<<<<<<<9"));
        assertEquals(EDLData.class, edl.getClass());
        assertTrue(edl.isCompositeCheckDigitCorrect());

        EDLFraData edlFra = (EDLFraData) factory.create(read(0.9f, "D1FRA13AA000026290101MARTIN<<2"));
        assertEquals("13AA00002", edlFra.getDocumentNumber());
        assertTrue(edlFra.isCompositeCheckDigit1Correct() && edlFra.isCompositeCheckDigitCorrect());

        // An ID line from FRA with 36-character lines gives CNISData, which has its own check
        // digits for the document number, the date of birth and the composite.
        CNISData cnis = (CNISData) factory.create(read(0.9f, "IDFRABERTHIER<<<<<<<<<<<<<<<<<<<<<<<",
                "9409923102854CORINNE<<<<<<<6512068F4"));
        assertEquals("940992310285", cnis.getDocumentNumber());
        assertTrue(cnis.isDocumentNumberCheckDigitCorrect() && cnis.isDateOfBirthCheckDigitCorrect()
                && cnis.isCompositeCheckDigitCorrect());

        // assumptionsCorrect holds for every clean read; the class name is the assertion message,
        // so it names the one that fails.
        for (MRZData data : new MRZData[]{td3, td1, td2, mrva, edl, edlFra, cnis}) {
            assertTrue(data.getClass().getSimpleName(), data.assumptionsCorrect());
        }
    }

    @Test
    public void checkDigitsTellWrongReadsAndUnknownTextIsRefused() {
        // Only the birth date changed, so its check digit and the composite fail while the number
        // and expiry checks still hold.
        TD3Data wrongDate = (TD3Data) factory.create(read(0.9f, TD3_LINE_1, TD3_LINE_2_WRONG_DATE));
        assertFalse(wrongDate.isDateOfBirthCheckDigitCorrect());
        assertFalse(wrongDate.isCompositeCheckDigitCorrect());
        assertTrue(wrongDate.isDocumentNumberCheckDigitCorrect() && wrongDate.isDateOfExpiryCheckDigitCorrect());

        // 740810 has check digit 0, but '<' (which counts 0 inside the input) is no check digit.
        TDData fillerDigit = (TDData) factory.create(read(0.9f, TD3_LINE_1,
                "L898902C36UTO740810<F1204159ZE184226B<<<<<10"), false);
        assertFalse(fillerDigit.isDateOfBirthCheckDigitCorrect());

        // A document number longer than 9 runs on into the optional data, its check digit after it.
        TD1Data longNumber = (TD1Data) factory.create(read(0.9f, "I<UTOD23145890<7349<<<<<<<<<<<",
                "3407127M9507122UTO<<<<<<<<<<<2", "STEVENSON<<PETER<JOHN<<<<<<<<<"));
        // The '<' in the check digit position marks the run-on: "734" from the optional data
        // extends the number, and the 9 after it is its check digit.
        assertEquals("D23145890734", longNumber.getDocumentNumber());
        assertTrue(longNumber.isDocumentNumberCheckDigitCorrect() && longNumber.isCompositeCheckDigitCorrect());

        OCRResult noMRZ = read(0.9f, "X<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", TD3_LINE_2);
        // An X< document code matches no type, so canCreate is false and create throws
        // IllegalArgumentException.
        assertFalse(factory.canCreate(noMRZ));
        assertThrows(IllegalArgumentException.class, () -> factory.create(noMRZ));
    }

    @Test
    public void assumptionsRepairLookAlikesOnlyWhenAsked() {
        OCRResult misread = read(0.9f, "P<UT0ERIKSS0N<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
                "L898902C36UTO74O8I22E1204159ZE184226B<<<<<10");

        TD3Data repaired = (TD3Data) factory.create(misread);
        assertEquals(TD3_LINE_1 + "\n" + TD3_LINE_2, repaired.toString());
        assertTrue(repaired.assumptionsCorrect());
        assertTrue(repaired.isDateOfBirthCheckDigitCorrect() && repaired.isCompositeCheckDigitCorrect());
        // The repair works on the data object; the lines of the OCR result keep what was read.
        assertEquals("the OCR result keeps what was read", "UT0", misread.getLines()[0].substring(2, 5));

        // Without repair the birth date keeps its letters, so both assumptionsCorrect and its
        // check digit fail.
        TD3Data asRead = (TD3Data) factory.create(misread, false);
        assertEquals("74O8I2", asRead.getDateOfBirth());
        assertFalse(asRead.assumptionsCorrect());
        assertFalse(asRead.isDateOfBirthCheckDigitCorrect());
    }

    @Test
    public void mergeTakesCheckedFieldsFirstThenHigherScores() {
        // best has higher scores but a wrong birth date, while other has valid check digits, lower
        // scores and a different given name.
        TD3Data best = (TD3Data) factory.create(read(0.9f, TD3_LINE_1, TD3_LINE_2_WRONG_DATE));
        // Correct check digits but lower scores, and a name read differently.
        TD3Data other = (TD3Data) factory.create(read(0.5f, "P<UTOERIKSSON<<ANNE<MARIA<<<<<<<<<<<<<<<<<<<", TD3_LINE_2));

        // merge returns true when it took anything from the other read.
        assertTrue(best.merge(other));
        assertEquals("the date comes from the read whose check digits hold, the name from the higher scores",
                TD3_LINE_1 + "\n" + TD3_LINE_2, best.toString());
        assertTrue(best.isCompositeCheckDigitCorrect());

        // A second merge with the same read finds nothing better and returns false; merging with a
        // TD1 read or with null also returns false.
        assertFalse("nothing better left", best.merge(other));
        assertFalse(best.merge(factory.create(read(0.9f, "I<UTOD231458907<<<<<<<<<<<<<<<",
                "7408122F1204159UTO<<<<<<<<<<<6", "ERIKSSON<<ANNA<MARIA<<<<<<<<<<"))));
        assertFalse(best.merge(null));
    }
}
