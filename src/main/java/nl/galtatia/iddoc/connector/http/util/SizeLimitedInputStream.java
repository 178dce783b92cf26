/*
 * Exposes at most a fixed number of bytes from another stream. It counts remaining down as bytes
 * are read or skipped and reports end of stream once remaining reaches zero. Closing it leaves the
 * source open, and mark and reset are not supported.
 */
package nl.galtatia.iddoc.connector.http.util;

import java.io.IOException;
import java.io.InputStream;

public class SizeLimitedInputStream extends InputStream {
    final InputStream source;
    long remaining;

    public SizeLimitedInputStream(InputStream source, long size) {
        this.source = source;
        this.remaining = size;
    }

    @Override
    public int available() throws IOException {
        int sourceAvail = source.available();
        // Clamps the source's estimate to remaining; the cast is only taken when remaining is
        // below an int value, so it cannot overflow.
        return remaining < sourceAvail ? (int) remaining : sourceAvail;
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public void mark(int readlimit) {
        throw new UnsupportedOperationException("Mark not supported");
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        if (remaining == 0) {
            return -1;
        }

        int read = source.read();
        if (read >= 0) {
            remaining--;
        }
        return read;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining == 0) {
            return -1;
        }

        // The cast fits in int because the result is no larger than len. Example: remaining 10 and
        // len 4096 request only 10 bytes from the source.
        int clen = (int) Math.min(remaining, len);
        int read = source.read(b, off, clen);
        if (read > 0) {
            remaining -= read;
        }
        return read;
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new UnsupportedOperationException("Mark not supported");
    }

    @Override
    public long skip(long n) throws IOException {
        long clen = Math.min(remaining, n);
        long skipped = source.skip(clen);
        remaining -= skipped;
        return skipped;
    }
}
