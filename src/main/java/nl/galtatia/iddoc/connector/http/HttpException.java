/*
 * Checked IOException that keeps an HTTP status code and reason, thrown by HttpRequest for
 * non-success responses and failed token renewal.
 */
package nl.galtatia.iddoc.connector.http;

import androidx.annotation.Nullable;

import java.io.IOException;

public class HttpException extends IOException {
    private final int responseCode;
    private final String responseMessage;

    public HttpException(int responseCode, @Nullable String responseMessage) {
        // For example, code 404 with "Not Found" gives "HTTP 404 : Not Found"; a null reason
        // prints as "null".
        super("HTTP " + responseCode + " : " + responseMessage);
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Nullable
    public String getResponseMessage() {
        return responseMessage;
    }
}
