package nl.galtatia.iddoc.connector.http.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream implementation that tries to read from the underlying inputstream until
 * a boundary is reached. Due to the mark/reset behaviour, the underlying inputstream must support
 * mark/reset.
 */
public class BoundaryLimitedInputStream extends InputStream {
    private final InputStream source;
    private final byte[] boundary;

    public BoundaryLimitedInputStream(InputStream source, String boundary) {
        if (!source.markSupported()) {
            throw new IllegalArgumentException("Supplied inputstream must support mark/reset");
        }

        this.source = source;
        // The boundary is matched together with the CRLF and "--" in front of it, so the line
        // break before a delimiter is never handed out as content.
        this.boundary = ("\r\n--" + boundary).getBytes();
    }

    @Override
    public int read() throws IOException {
        // Peek ahead to see if we hit the boundary
        source.mark(boundary.length);
        byte[] readAhead = new byte[boundary.length];
        int read = peek(readAhead);
        source.reset();

        // A short read cannot hold the whole boundary, so the first byte is returned as plain
        // data.
        if (read > 0 && read != readAhead.length) {
            // Were not able to do pre-reading, just return the next byte;
            source.skip(1);
            return readAhead[0] & 0xFF;
        }

        if (read == -1) {
            // End of Stream reached
            return read;
        }

        int boundaryOffset = indexOfBoundary(boundary, readAhead, read);
        if (boundaryOffset == -1) {
            // Not found in index
            source.skip(1);
            return readAhead[0] & 0xFF;
        } else if (boundaryOffset > 0) {
            // Other data precedes the boundary
            source.skip(1);
            return readAhead[0] & 0xFF;
        }

        // Found boundary at offset 0, so throw EOF
        return -1;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }

        // Peek ahead to see if we hit the boundary
        int peekLength = length + boundary.length - 1;
        source.mark(peekLength);
        byte[] readAhead = new byte[peekLength];
        int read = peek(readAhead);
        source.reset();
        if (read == -1) {
            // end of stream got reached
            return read;
        }

        // See if we maybe reached the boundary
        int boundaryOffset = indexOfBoundary(boundary, readAhead, read);
        // Only the bytes before the boundary are consumed. The boundary stays in the source, so
        // the next call sees it at offset 0 and returns -1.
        if (boundaryOffset > 0 && boundaryOffset <= length) {
            // Found boundary, only read until that point
            source.skip(boundaryOffset);
            System.arraycopy(readAhead, 0, buffer, offset, boundaryOffset);
            return boundaryOffset;
        } else if (boundaryOffset == 0) {
            // boundary at offset 0, eof;
            return -1;
        } else {
            // no boundary found, lets just read, up to the buffer size
            int bytesToRead = Math.min(read, length);
            source.skip(bytesToRead);
            System.arraycopy(readAhead, 0, buffer, offset, bytesToRead);
            return bytesToRead;
        }
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public void mark(int readlimit) {

    }

    @Override
    public synchronized void reset() throws IOException {

    }

    @Override
    public long skip(long count) throws IOException {
        return source.skip(count);
    }

    @Override
    public int available() throws IOException {
        return 0;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    // Fills the buffer from the source. A short read that ends partway into the boundary is
    // continued, so a boundary that arrives in pieces is still seen whole.
    private int peek(byte[] buffer) throws IOException {
        int read = source.read(buffer);
        while (read > 0 && read < buffer.length && endsWithPartialBoundary(boundary, buffer, read)) {
            int more = source.read(buffer, read, buffer.length - read);
            if (more == -1) {
                break;
            }
            read += more;
        }
        return read;
    }

    // Returns true if the bytes at the end of the buffer, up to length, form the start of the boundary
    private static boolean endsWithPartialBoundary(byte[] boundary, byte[] buffer, int length) {
        for (int start = Math.max(0, length - boundary.length + 1); start < length; start++) {
            int i = 0;
            while (start + i < length && buffer[start + i] == boundary[i]) {
                i++;
            }
            if (start + i == length) {
                return true;
            }
        }
        return false;
    }

    // Returns the offset of the first occurrence of the boundary in the buffer, or -1
    private static int indexOfBoundary(byte[] boundary, byte[] buffer, int length) {
        for (int startOffset = 0; startOffset < Math.min(length, buffer.length); startOffset++) {
            for (int currentLength = 0; currentLength < boundary.length; currentLength++) {
                if (startOffset + currentLength >= buffer.length) {
                    break;
                }

                if (buffer[startOffset+currentLength] == boundary[currentLength]) {
                    if (currentLength == boundary.length - 1) {
                        return startOffset;
                    }
                } else {
                    break;
                }
            }
        }

        return -1;
    }
}
