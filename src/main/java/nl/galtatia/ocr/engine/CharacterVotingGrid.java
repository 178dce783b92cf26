package nl.galtatia.ocr.engine;

import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.lang.reflect.Array;

/**
 * Helper class that allows accumulation and voting per character.
 */
final class CharacterVotingGrid
{
    private static final String TAG = CharacterVotingGrid.class.getCanonicalName();

    private final int rows, columns;
    /**
     * History of the last 10 frames, indexed [slot][row][column]. The slots are reused as a ring,
     * so the eleventh frame overwrites the first.
     */
    private final char[][][] cells;
    /**
     * Written only as a side effect of votedChar. Each cell reflects the last vote taken there,
     * not the last frame added.
     */
    private final float[][] confidences;

    /**
     * Slot the next frame is written to. Once the ring is full, this is also the oldest slot.
     */
    private int currentSlot;
    /**
     * Frames added since the last reset. It is not capped at 10, so votes use min(10, frameCount)
     * slots.
     */
    int frameCount;

    /**
     * Generate a new grid enough allocated to fit rows + columns worth of scanned lines.
     * @param rows of text in the image.
     * @param columns of text in the image.
     */
    CharacterVotingGrid( @IntRange(from = 0L) int rows, @IntRange(from = 0L) int columns )
    {
        this.columns = columns;
        this.rows = rows;
        cells = (char[][][]) Array.newInstance( char.class, new int[]{ 10, rows, columns } );
        confidences = (float[][]) Array.newInstance( float.class, new int[]{ rows, columns } );
        reset();
    }

    /**
     * Return the character which has the most votes. In case of a draw, the last candidate
     * checked wins.
     * @param rowNumber number on which the character is located
     * @param columnNumber number on which the character is located
     * @param allowEmptyString whether '_' and '?' may take part in the vote
     * @return The voted character, '_' if none qualifies
     */
    private char votedChar( @IntRange(from = 0L) int rowNumber,
                            @IntRange(from = 0L) int columnNumber,
                            boolean allowEmptyString )
    {
        // Only filled slots take part. With no frames, max is 0 and '_' is returned. Starting at
        // currentSlot visits slots from oldest to newest, both before and after the ring fills.
        // For example, 3 frames visit slots 0, 1, 2; a full ring with currentSlot 4 visits 4..9,
        // then 0..3. So a tie goes to the character of the newest frame.
        final int max = Math.min(10, frameCount);
        char result = '_';
        int score = 0;
        for ( int ii = 0; ii < max; ii++ ) {
            final int slot = ( ii + currentSlot ) % max;
            final char c = cells[ slot ][ rowNumber ][ columnNumber ];

            // Skip placeholder characters unless allowed
            if ( !allowEmptyString && ( c == '_' || c == '?' ) ) {
                continue;
            }
            // Count how many frames hold the same character
            int charScore = 0;
            // The candidate's own slot is counted, so charScore is at least 1.
            for ( int jj = 0; jj < max; jj++ ) {
                if ( c == cells[ jj ][ rowNumber ][ columnNumber ] ) {
                    charScore++;
                }
            }
            if ( charScore >= score ) {
                score = charScore;
                result = c;
                // Confidence is the winner's share of the voting frames; 7 of 10 gives 0.7. If
                // every slot holds '_' or '?', the cell's previous confidence is left untouched.
                confidences[ rowNumber ][ columnNumber ] = (float) score / (float) max;
            }
        }
        return result;
    }

    /**
     * @param expected the line of text to compare
     * @param currentScore the current score before the lines are checked
     * @param rowNumber the row to check the current column against
     * @return the new matching score added
     */
    private int countMatchingChars( String expected, int currentScore, int rowNumber )
    {
        int result = currentScore;
        for(int pos = 0 ; pos < columns ; pos++)
        {
            // A null line adds nothing. Positions past its end or past columns are not compared.
            if ( expected != null && expected.length() >= pos) {
                if ( pos >= 0 && pos < expected.length() ) {
                    final char c = votedChar(rowNumber, pos, false);
                    // Placeholders never count as a match, so an empty vote (returned as '_')
                    // cannot agree with a blank expected cell.
                    if ( c == expected.charAt(pos) && expected.charAt(pos) != '_' &&
                         expected.charAt(pos) != '?') {
                        result++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Method that gets the current score of the lines by accumulation of scores per character.
     * @param lines the lines to check
     * @return the score
     */
    private int matchScore( @NonNull String[] lines )
    {
        int result = 0;
        // Rows beyond the shorter of the grid and the input are not scored.
        for(int ii = 0; ii < Math.min(rows, lines.length); ii++)
        {
            result = countMatchingChars( lines[ii], result, ii );
        }
        return result;
    }

    /**
     * Store the row of text in the current slot of the scanning history.
     * @param lines the lines to store in the visual history
     * @param rowNumber the row to store the array of chars values on
     */
    private void storeRow( @NonNull String[] lines, @IntRange(from = 0L) int rowNumber )
    {
        for(int ii = 0; ii < columns; ii++)
        {
            // Missing rows and short lines are padded with '_'. Characters past columns are
            // dropped.
            cells[currentSlot][rowNumber][ii] = ( rowNumber >= lines.length || ii >= lines[rowNumber].length() )
                    ? '_' : lines[rowNumber].charAt(ii);
        }
    }

    /**
     * Add a new frame to the cell matrix with characters to record for further processing
     * @param lines the lines to store
     */
    private void addFrame( @NonNull String[] lines )
    {
        for ( int ii = 0; ii < rows; ii++ ) {
            storeRow( lines, ii );
        }

        frameCount++;
        // Wraps with the 10-slot history, so the oldest frame is overwritten next.
        if ( ++currentSlot == 10 ) {
            currentSlot = 0;
        }
    }

    /**
     * Reset all the cells to the default - initial state where no lines are scanned and the scanning
     * history is 0.
     */
    public void reset()
    {
        //Go through the rows and columns and set the default value on it ('_' character)
        for(int row = 0; row < rows; row++) {
            // Every slot is set to '_'. The confidence matrix is left as it was.
            for(int col = 0; col < columns; col++) {
                for(int frame = 0; frame < 10 ; frame++) {
                    cells[ frame ][ row ][ col ] = '_';
                }
            }
        }

        // Clear out the slot numbers
        currentSlot = frameCount = 0;
    }

    /**
     * Accumulate a string formatted using '\n's
     * @param frame String that is expected to be formatted to match the number of rows and columns
     */
    public void accumulate( @NonNull String frame )
    {
        //Split the frame into the rows to get the respective columns
        String[] lines = frame.split("\n");

        // String.split drops trailing empty strings, so a trailing '\n' is tolerated. Only frames
        // of exactly rows lines, each exactly columns long, are kept.
        if (lines.length != rows) {
            // Ignore frames with invalid amount of lines.
            return;
        }

        int length = 0;
        for ( String aLine : lines ) {
            length = Math.max( length, aLine.length() );
            if ( aLine.length() != columns ) {
                // Ignore frames with lines that don't match the column count.
                return;
            }
        }

        // The new frame is scored against the current vote before it is added. Fewer than 20
        // agreeing characters discards the history. So the first frame after a reset always
        // restarts, because the vote is all '_' and scores 0. A second frame needs 20 characters
        // that match the first to be kept.
        final int maxMatch = matchScore( lines );
	    if ( maxMatch < 20 ) {
            // Too few matches, restart the reading
            Log.d( TAG, String.format( "Restarting accumulation, maxMatch=%s", maxMatch) );
            frameCount = 0;
            reset();
        }
        addFrame( lines );
    }

    /**
     * Fetch the confidence values.
     * @return confidences the confidence matrix with values between 0 and 1.
     */
    public float[][] getConfidences()
    {
        // Returns a copy. Its values are only as fresh as the last call to toString,
        // hasUncertainChars or accumulate.
        float[][] result = (float[][]) Array.newInstance( float.class, new int[]{ rows, columns } );
        for(int ii = 0; ii < rows; ii++)
        {
            System.arraycopy(confidences[ii], 0, result[ii], 0, confidences[0].length);
        }
        return result;
    }

    /**
     * Check the entire grid for undetermined values ('_') or values that are not recognized and
     * therefore uncertain ('?').
     * @return whether the result still contains uncertain values
     */
    public boolean hasUncertainChars()
    {
        for ( int row = 0; row < rows; row++ ) {
            for ( int column = 0; column < columns; column++ ) {
                // True before any frame is added, since every cell then votes '_'. False for a
                // grid with no rows or columns.
                final char c = votedChar( row, column, false );
                if ( c == '?' || c == '_' ) {
                    return true;
                }
            }
        }
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        for ( int row = 0; row < rows; row++ ) {
            for ( int column = 0; column < columns; column++ ) {
                result.append( votedChar( row, column, false ) );
            }
            // Rows are joined without a trailing separator.
            if ( row != rows - 1 ) {
                result.append( System.lineSeparator() );
            }
        }

        return result.toString();
    }
}
