/*
 * Stand-in for org.jnbis.WSQDecoder (the static WSQ decoder that ImageUtils calls; no served
 * artifact has this class). It hands the work on to WsqDecoder of com.github.mhshams:jnbis 1.0.4.
 */
package org.jnbis;

import java.io.IOException;
import java.io.InputStream;

public final class WSQDecoder {

    private WSQDecoder() {
    }

    /**
     * Decodes a WSQ image into an 8-bit grey bitmap.
     */
    public static Bitmap decode(InputStream in) throws IOException {
        return new WsqDecoder().decode(in);
    }
}
