/*
 * Process-wide settings shared by LogPoster and RemoteLogger: whether remote logging is on, the
 * HTTPS endpoint, the post interval in milliseconds, and how many failed posting rounds are
 * allowed. The lazy Holder creates the single instance on first use. The setters write plain
 * fields without locking; LogPoster reads the interval only when it starts a timer, and reads the
 * URL on each post.
 */
package nl.galtatia.logging.android;

import android.text.TextUtils;

import androidx.annotation.Keep;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

public class LoggerConfiguration {
    private final Logger logger = Logger.getLogger("nl.galtatia");
    private boolean enabled;
    private URL url;
    private long postInterval;
    private int numberOfAllowedErrors;

    @Keep
    public static LoggerConfiguration getInstance() {
        return Holder.instance;
    }

    /**
     * Defaults: disabled, a 5000 ms interval and 5 allowed failed rounds.
     */
    private LoggerConfiguration() {
        enabled = false;
        try {
            // Goes through setUrl so the default passes the same checks as any caller's URL; the
            // catch only logs.
            setUrl("https://logging-acceptor.example");
        }
        catch (MalformedURLException e) {
            logger.warning("LoggerConfiguration: " + e.getMessage());
        }
        postInterval = 5000;
        numberOfAllowedErrors = 5;
    }

    @Keep
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Keep
    public boolean isEnabled() {
        return enabled;
    }

    @Keep
    public void setUrl(String url) throws MalformedURLException {
        if (TextUtils.isEmpty(url)) {
            throw new MalformedURLException("url is null or empty");
        }
        URL toSet = new URL(url);
        if (!toSet.getProtocol().equals("https")) {
            throw new MalformedURLException("Unsupported protocol: " + toSet.getProtocol());
        }
        // The field is replaced only after both checks pass, so a rejected call keeps the previous
        // URL.
        this.url = toSet;
    }

    @Keep
    public URL getUrl() {
        return url;
    }

    @Keep
    public void setPostInterval(long postInterval) {
        this.postInterval = postInterval;
    }

    @Keep
    public long getPostInterval() {
        return postInterval;
    }

    @Keep
    public void setNumberOfAllowedErrors(int numberOfAllowedErrors) {
        this.numberOfAllowedErrors = numberOfAllowedErrors;
    }

    @Keep
    public int getNumberOfAllowedErrors() {
        return numberOfAllowedErrors;
    }

    private static class Holder {
        private static final LoggerConfiguration instance = new LoggerConfiguration();
    }
}
