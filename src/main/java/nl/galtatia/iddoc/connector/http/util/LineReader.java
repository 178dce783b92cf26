/*
 * Reads text lines from a byte stream one byte at a time, mapping each byte to the char with the
 * same value, so only single-byte text comes through unchanged. Only readLine is usable; the
 * Reader read method throws.
 */
package nl.galtatia.iddoc.connector.http.util;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class LineReader extends Reader {
    final InputStream stream;

    public LineReader(@NonNull InputStream inputStream) {
        this.stream = inputStream;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    public String readLine() throws IOException {
        StringBuilder builder = new StringBuilder();
        int i;
        char ch;

        while ((i = stream.read()) != -1) {
            ch = Character.toChars(i)[0];

            // A newline ends the line and a carriage return is dropped wherever it appears, so
            // "ab" followed by CR LF yields "ab".
            if(ch == '\n') {
                System.out.println("[CR] Read line: " + builder.toString());
                return builder.toString();
            } else if(ch != '\r') {
                builder.append(ch);
            }
        }

        System.out.println("[EOF] Read line: " + builder.toString());
        // At end of stream an empty buffer gives null, while an empty line ended by a newline
        // gives an empty string.
        if(builder.length() == 0) {
            return null;
        } else {
            return builder.toString();
        }
    }

    @Override
    public int read(@NonNull char[] cbuf, int off, int len) {
        throw new UnsupportedOperationException("Not implemented, use readLine");
    }
}
