/*
 * Tests how DefaultCorrectnessCriterion judges OCR reads: read() builds synthetic OCRResults,
 * isCorrect feeds them in, and isReady reports which CorrectnessState levels have been reached.
 * One test shows that reads add up on one criterion until reset(); the other shows that each of
 * the first three constructor flags switches off one check.
 */
package nl.galtatia.ocr.mrzocrview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.icao.TD1Data;
import nl.galtatia.ocr.mrzocrview.DefaultCorrectnessCriterion.CorrectnessState;

public class DefaultCorrectnessCriterionTest {

    private static final String LINE_1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<";
    /**
     * Together with LINE_1 this reaches FULL when every check is on.
     */
    private static final String LINE_2 = "L898902C36UTO7408122F1204159ZE184226B<<<<<10";
    /**
     * Differs from LINE_2 in one birth-date digit, so only the check digits reject it.
     */
    private static final String LINE_2_WRONG_DATE = "L898902C36UTO7408132F1204159ZE184226B<<<<<10";
    /** Gender 'Q' is no look-alike of M or F, so the assumptions stay wrong. */
    private static final String LINE_2_BAD_GENDER = "L898902C36UTO7408122Q1204159ZE184226B<<<<<10";

    /** Scores 0.9, except 0.5 on the name part of the first line when lowName. */
    private static OCRResult read(boolean lowName, String... lines) {
        // Every row takes the length of lines[0], so all lines of one read must be as long as the
        // first.
        float[][] scores = new float[lines.length][lines[0].length()];
        for (float[] row : scores) {
            Arrays.fill(row, 0.9f);
        }
        if (lowName) {
            // Index 5 is the start of the name in LINE_1, just after the 5-character prefix.
            Arrays.fill(scores[0], 5, scores[0].length, 0.5f);
        }
        return new OCRResult(lines, scores, null, null, null);
    }

    @Test
    public void accumulatesReadsUntilReady() {
        DefaultCorrectnessCriterion criterion = new DefaultCorrectnessCriterion();
        assertFalse(criterion.isReady(CorrectnessState.SOMETHING));
        // Text that is no MRZ is rejected and leaves the criterion not ready.
        assertFalse(criterion.isCorrect(read(false, "NOT AN MRZ")));

        // A read with a failing check digit still counts as correct and reaches SOMETHING, but not
        // ACCESS_CONTROL.
        assertTrue(criterion.isCorrect(read(false, LINE_1, LINE_2_WRONG_DATE)));
        assertTrue(criterion.isReady(CorrectnessState.SOMETHING));
        assertFalse(criterion.isReady(CorrectnessState.ACCESS_CONTROL));

        // The clean read on the same criterion lifts it to FULL, so readiness builds up over
        // calls.
        assertTrue(criterion.isCorrect(read(false, LINE_1, LINE_2)));
        assertTrue(criterion.isReady(CorrectnessState.FULL));

        assertTrue(criterion.isCorrect(read(false, "I<UTOD231458907<<<<<<<<<<<<<<<",
                "7408122F1204159UTO<<<<<<<<<<<6", "ERIKSSON<<ANNA<MARIA<<<<<<<<<<")));
        assertTrue("another document type replaces the best", criterion.getBestMRZData() instanceof TD1Data);

        criterion.reset();
        assertNull(criterion.getBestMRZData());
        assertFalse(criterion.isReady(CorrectnessState.SOMETHING));
    }

    @Test
    public void eachCheckCanBeSwitchedOff() {
        DefaultCorrectnessCriterion all = new DefaultCorrectnessCriterion();
        all.isCorrect(read(true, LINE_1, LINE_2));
        assertTrue(all.isReady(CorrectnessState.ACCESS_CONTROL));
        assertFalse("low scores on the name", all.isReady(CorrectnessState.PASSENGER_NAME_RECORD));
        // The first three flags switch off score, check-digit and assumption checks, in that
        // order.
        DefaultCorrectnessCriterion noScores = new DefaultCorrectnessCriterion(false, true, true, null);
        noScores.isCorrect(read(true, LINE_1, LINE_2));
        assertTrue(noScores.isReady(CorrectnessState.FULL));

        DefaultCorrectnessCriterion noCheckDigits = new DefaultCorrectnessCriterion(true, false, true, null);
        noCheckDigits.isCorrect(read(false, LINE_1, LINE_2_WRONG_DATE));
        assertTrue(noCheckDigits.isReady(CorrectnessState.FULL));

        // Cleared first, so the earlier readiness of this criterion cannot mask the bad-gender
        // result.
        all.reset();
        all.isCorrect(read(false, LINE_1, LINE_2_BAD_GENDER));
        assertFalse(all.isReady(CorrectnessState.ACCESS_CONTROL));
        DefaultCorrectnessCriterion noAssumptions = new DefaultCorrectnessCriterion(true, true, false, null);
        noAssumptions.isCorrect(read(false, LINE_1, LINE_2_BAD_GENDER));
        assertTrue(noAssumptions.isReady(CorrectnessState.FULL));
    }
}
