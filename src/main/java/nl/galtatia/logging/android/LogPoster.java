/*
 * Keeps JSON log messages in a LogStorage keyed by identifier and posts them on a timer to the
 * configured URL. addLog stores a message and makes sure a timer runs. Each tick runs LogPostTask,
 * which takes the poster's lock and calls sendPendingLogs, which posts the stored logs one by one
 * through postLog. A round ends at the first failed post. The timer stops once the store is empty
 * or the count of failed rounds reaches the configured limit. The timer, failureCount and the
 * store are shared between caller threads and the timer thread, and every change to them happens
 * under this object's monitor.
 */
package nl.galtatia.logging.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

class LogPoster {
    private final Logger logger = Logger.getLogger("nl.galtatia");
    private final LogStorage logStore;
    private final LoggerConfiguration configuration;
    private Timer timer;
    private int failureCount;

    LogPoster(@NonNull Context context) {
        failureCount = 0;
        configuration = LoggerConfiguration.getInstance();
        logStore = new LogStorage(context);
        // Starting at once means any logs the store already holds are posted without waiting for
        // addLog; if it holds none, the first round finds the store empty and stops the timer
        // again.
        startScheduling();
    }

    /**
     * A null identifier or json is ignored. A new log resets the failure count and restarts the
     * timer if it had stopped. Synchronized like the posting round, as both change the storage.
     */
    synchronized void addLog(@Nullable String identifier, @Nullable String json) {
        if (identifier != null && json != null) {
            logStore.putLog(identifier, json);
            failureCount = 0;
            startScheduling();
        }
    }

    private synchronized void startScheduling() {
        // A null timer means no schedule is active, so repeated calls never create a second timer.
        if (timer == null) {
            // The interval is read only when a timer is created, so a changed post interval
            // applies from the next restart. It must be positive, because Timer.schedule rejects a
            // period of zero or less. With the default of 5000 ms the first round runs 5 s after
            // scheduling.
            long intervalTime = configuration.getPostInterval();
            timer = new Timer();
            timer.schedule(new LogPostTask(), intervalTime, intervalTime);
        }
    }

    private synchronized void stopScheduling() {
        if (timer != null) {
            // A cancelled Timer cannot take new tasks, so the field is cleared and startScheduling
            // will build a fresh one.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Returns true when every stored log was posted, including when the store is empty. Returns
     * false at the first failure and leaves that log and the rest for the next round.
     */
    private synchronized boolean sendPendingLogs() {
        Iterator<Map.Entry<String, String>> iter = logStore.getLogs().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String identifier = entry.getKey();
            String json = entry.getValue();
            if (postLog(json)) {
                if (json.equals(logStore.getLog(identifier))) {
                    // only remove if no modifications were made; i.e It has been safely posted to the server.
                    logStore.removeLog(identifier);
                }
            }
            else {
                return false;
            }
        }
        return true;
    }

    boolean postLog(@NonNull String json) {
        HttpURLConnection httpURLConnection = null;
        BufferedOutputStream bufferedOutputStream = null;
        boolean success = false;

        try {
            URL web = configuration.getUrl();
            httpURLConnection = (HttpURLConnection) web.openConnection();
            byte[] encoded = json.getBytes(StandardCharsets.UTF_8);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("accept", "application/json");
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            // The fixed length is the UTF-8 byte count, not the character count: "é" is one char
            // but two bytes.
            httpURLConnection.setFixedLengthStreamingMode(encoded.length);
            bufferedOutputStream = new BufferedOutputStream(httpURLConnection.getOutputStream());
            bufferedOutputStream.write(encoded);
            bufferedOutputStream.flush();

            int responseCode = httpURLConnection.getResponseCode();
            // Only 200 counts as success, so any other status, even another 2xx, leaves the log
            // stored for a retry.
            success = responseCode == HttpURLConnection.HTTP_OK;
        }
        catch (NullPointerException | IOException | ClassCastException | AssertionError e) {
            logger.warning("LogPoster.postLog: " + e.getMessage());
        }
        finally {
            // Each cleanup step has its own try, so a failure in one does not skip the other.
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                }
                catch (Exception e) {
                    logger.warning("LogPoster.postLog: " + e.getMessage());
                }
            }
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                }
                catch (IOException e) {
                    logger.warning("LogPoster.postLog: " + e.getMessage());
                }
            }
        }
        return success;
    }

    /**
     * failureCount counts failed rounds, not failed logs. With the defaults (5 allowed, 5000 ms),
     * posting stops after about 25 seconds of failures until addLog restarts it. A round holds
     * the poster's lock until it has decided to stop, so a log added meanwhile is never left behind.
     */
    private class LogPostTask extends TimerTask {
        @Override
        public void run() {
            synchronized (LogPoster.this) {
                if (sendPendingLogs()) {
                    // A log that changed during the round was not removed, so the store can still
                    // hold entries and the timer keeps running for them.
                    if (logStore.getLogs().isEmpty()) {
                        stopScheduling();
                    }
                }
                else {
                    // addLog sets this back to zero, so the limit counts only consecutive failed
                    // rounds since the last new log.
                    failureCount++;
                    if (failureCount >= configuration.getNumberOfAllowedErrors()) {
                        stopScheduling();
                    }
                }
            }
        }
    }

}
