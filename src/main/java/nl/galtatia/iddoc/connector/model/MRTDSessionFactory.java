/*
 * Keeps a pool of Active Authentication challenges fetched from the server and hands each one out
 * once to build a read session. A background thread running run() holds the shared lock, waits
 * until the first challenge turns stale or expires, culls expired ones and calls
 * retrieveChallenges() to top the pool up towards five. HTTP callbacks re-enter the lock to store
 * challenges or count failures, then notify it so the loop recomputes its wait. After enough
 * failures, shouldBackOff() pauses requests for the configured wait period, and a 401 or
 * IOException shuts the factory down. Weakly held listeners hear through the Handler when the pool
 * becomes ready, empties or fails, and nothing is fetched until start() runs the loop.
 */
package nl.galtatia.iddoc.connector.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.SessionFactoryStatusListener;
import nl.galtatia.iddoc.connector.api.ActiveAuthenticationChallenge;
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpException;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.iddoc.connector.http.util.CompletableFutureTask;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

/**
 * Implements Runnable so that start() can run the refill loop in run() on its own thread.
 */
public class MRTDSessionFactory implements Runnable {

    private static final Logger LOG =
            Logger.getLogger("nl.galtatia");

    /**
     * Weak references keep the factory from holding listeners alive; cleared entries are dropped
     * whenever the set is walked.
     */
    private Set<WeakReference<SessionFactoryStatusListener>> listeners =
            new HashSet<>();

    /**
     * Set after the first non-null response is stored and cleared when the pool empties, so
     * factoryReady and factoryUnavailable fire once per transition.
     */
    private volatile boolean ready = false;
    /**
     * Loop condition of run(); set by start() and cleared by shutdown().
     */
    private volatile boolean running = false;
    /**
     * True for the whole sleep of the retry thread, during which shouldBackOff() keeps returning
     * true.
     */
    private volatile boolean backingOff = false;

    /**
     * The thread started by shouldBackOff() to end a back-off period; shutdown() interrupts it and
     * clears this field.
     */
    private Thread retryThread = null;

    /** Acts both as retrieval and the removal lock. */
    private final Object lock = new Object();

    /**
     * Guarded by lock; prevents a second challenges request while one is outstanding, and is
     * cleared by either HTTP callback.
     */
    private boolean requestActive = false;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so that thread needs
     * a Looper, and posted listener callbacks run on it.
     */
    private Handler handler = new Handler();

    /**
     * Local time minus server time in milliseconds, taken from the X-Galtatia-Date header.
     * Subtracting it from local now gives server time, e.g. a local clock 5000 ms ahead gives a
     * skew of 5000.
     */
    private long clockSkew = 0L;
    /*
    Keeps track of rapidly paced failures.
    We signal a failure by increasing failureCount when an HTTP request fails.
    It is reset to zero after the HTTP wait period has passed.
     */
    private int failureCount = 0;
    /** This flag is set to true if we should stop all requests due to 401. */
    private boolean unauthorized = false;
    /**
     * Guarded by lock and ordered by arrival: run() times its wait from the first element, and
     * takeChallenge() removes from the front.
     */
    private List<ActiveAuthenticationChallengeImpl> challenges = new LinkedList<>();
    private ConnectorConfiguration configuration;

    public MRTDSessionFactory(@NonNull ConnectorConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Does not shut down any resources previously managed.
     */
    public synchronized void start() {
        // A second call while running returns here, so only one loop thread exists per running
        // period.
        if(this.running) {
            return;
        }
        this.running = true;
        new Thread(this).start();
        synchronized (lock) {
            // Challenges left from before a shutdown make the factory ready at once; these
            // listeners are called synchronously on the calling thread, not posted through the
            // handler.
            if(this.challenges.size() != 0) {
                Iterator<WeakReference<SessionFactoryStatusListener>> it =
                        listeners.iterator();
                while(it.hasNext()) {
                    SessionFactoryStatusListener l = it.next().get();
                    if(l != null) {
                        l.factoryReady();
                    } else {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Wakes run() so that it stops at once. Interrupting the retry thread ends its sleep early, and
     * that thread then still resets the failure state.
     */
    public void shutdown() {
        this.running = false;
        // Reads the field once, so the null check and the interrupt use the same thread object.
        Thread retryThread = this.retryThread;
        if(retryThread != null) {
            retryThread.interrupt();
            this.retryThread = null;
        }
        synchronized (this.lock) {
            // Wakes run() out of lock.wait() so it sees running is false.
            this.lock.notifyAll();
        }
    }

    public void addListener(SessionFactoryStatusListener listener) {
        // WeakReference uses identity equality, so the set would not deduplicate on its own;
        // removing first keeps one entry per listener.
        removeListener(listener);
        this.listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(SessionFactoryStatusListener listener) {
        // Matches by identity and also prunes references whose listener has been collected.
        Iterator<WeakReference<SessionFactoryStatusListener>> it =
                this.listeners.iterator();
        while(it.hasNext()) {
            SessionFactoryStatusListener l =
                    it.next().get();
            if(l != null) {
                if(l == listener) {
                    it.remove();
                }
            } else {
                it.remove();
            }
        }
    }

    private void retrieveChallenges() {
        // Called from run() while the lock is held; the lock is reentrant. Checks run in order:
        // running, an outstanding request, then back-off, before any request is built.
        synchronized (this.lock) {
            LOG.log(Level.INFO, "retrieveChallenges");
            if(!this.running) {
                return;
            }
            if(this.requestActive) {
                LOG.log(Level.INFO, "request active, not retrieving challenges");
                return;
            }
            // May shut the factory down or start a back-off thread as a side effect.
            if(shouldBackOff()) {
                return;
            }
            // Zero once failureCount reaches the retry limit; a count of zero or less sends no
            // request.
            int challengeCount = this.countChallengesToRetrieve();
            if(challengeCount > 0) {
                try {
                    CompletableFutureTask<MimeResponsePart> task =
                            this.buildChallengesRequest(challengeCount).execute();
                    // Set before andThen attaches the handlers, and the handlers need the lock to
                    // clear it, so the flag cannot be cleared before it is set.
                    this.requestActive = true;
                    task.andThen(new SuccessHandler<MimeResponsePart>() {
                                     @Override
                                     public void onSuccess(MimeResponsePart response) {
                                         Log.d("MRTDSessionFactory", "onSuccess");
                                         // Assumes the response part is JSON; storeChallenges()
                                         // counts a null part as a failure.
                                         storeChallenges((JsonResponsePart) response);
                                         synchronized (lock) {
                                             requestActive = false;
                                             // Wakes run() so it recomputes its wait from the new
                                             // first challenge.
                                             lock.notify();
                                         }
                                     }
                                 },
                            new ErrorHandler() {
                                @Override
                                public void onError(Throwable error) {
                                    Log.e("MRTDSessionFactory",
                                            "Error executing HTTP request: " +
                                                    error.getMessage(), error);
                                    synchronized (lock) {
                                        // Every error counts towards getHttpRetries(), which
                                        // shouldBackOff() compares against.
                                        failureCount++;
                                        requestActive = false;
                                        if(error instanceof HttpException) {
                                            if(((HttpException)error).
                                                    getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                                // The next shouldBackOff() call sees this flag and
                                                // shuts the factory down.
                                                unauthorized = true;
                                            }
                                        }
                                        // Listeners hear of errors only on a 401 or once retries
                                        // are used up; with httpRetries 3, the first two errors
                                        // are silent and the third posts factoryError.
                                        if(unauthorized || failureCount >= configuration.getHttpRetries()) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Iterator<WeakReference<SessionFactoryStatusListener>> it =
                                                            listeners.iterator();
                                                    while(it.hasNext()) {
                                                        SessionFactoryStatusListener l =
                                                                it.next().get();
                                                        if(l != null) {
                                                            l.factoryError(error);
                                                        } else {
                                                            it.remove();
                                                        }
                                                    }
                                                }
                                            });

                                        }
                                        // Wakes run() so its next iteration evaluates back-off.
                                        lock.notify();
                                    }
                                }
                            });
                } catch (final IOException e) {
                    // An IOException from building or executing the request also sets
                    // unauthorized, so the next retrieval shuts down; listeners are told at once.
                    this.failureCount++;
                    this.requestActive = false;
                    this.unauthorized = true;
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Iterator<WeakReference<SessionFactoryStatusListener>> it =
                                    listeners.iterator();
                            while(it.hasNext()) {
                                SessionFactoryStatusListener l =
                                        it.next().get();
                                if(l != null) {
                                    l.factoryError(e);
                                } else {
                                    it.remove();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Recomputes clockSkew on every response and passes it to fromJSON. A null or empty result
     * counts as a failure.
     */
    private void storeChallenges(@Nullable final JsonResponsePart resp) {
        if(resp != null) {
            clockSkew = calculateClockSkew(resp.getHeaders());
            ActiveAuthenticationChallenges challenges =
                    ActiveAuthenticationChallenges.fromJSON(resp.getContent(),
                            this.clockSkew);
            synchronized (this.lock) {
                if(challenges == null ||
                        challenges.getChallenges().isEmpty()) {
                    this.failureCount++;
                } else {
                    this.challenges.addAll(challenges.getChallenges());
                    LOG.log(Level.INFO,
                            "Received " + challenges.getChallenges().
                                    size() + " challenges");
                }
                this.lock.notify();
            }
            // Runs for any non-null response, including one whose challenge list was null or
            // empty.
            if(!this.ready) {
                this.ready = true;
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<WeakReference<SessionFactoryStatusListener>> it =
                                listeners.iterator();
                        while(it.hasNext()) {
                            SessionFactoryStatusListener l = it.next().get();
                            if(l != null) {
                                l.factoryReady();
                            } else {
                                it.remove();
                            }
                        }
                    }
                });
            }
        } else {
            // A null response counts as a failure.
            this.failureCount++;
        }
    }

    /**
     * Uses only the first header value, parsed as UTC. parse(String) stops after the pattern, so
     * trailing text such as fractional seconds is ignored. Returns local now minus server time,
     * e.g. 2000 when the local clock is 2000 ms later, and 0 when the header is missing or
     * unparseable.
     */
    private long calculateClockSkew(@NonNull Map<String, List<String>> headers) {
        if(headers.containsKey("X-Galtatia-Date")) {
            List<String> vals = headers.get("X-Galtatia-Date");
            if (vals == null || vals.isEmpty()) {
                LOG.log(Level.WARNING, "Response header X-Galtatia-Date does not have a value!");
            } else {
                String val = vals.get(0);
                if (val == null) {
                    LOG.log(Level.WARNING, "Response header X-Galtatia-Date is null!");
                } else {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat formatter =
                            new SimpleDateFormat(
                                    "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        cal.setTime(formatter.parse(val));
                        return (System.currentTimeMillis() - cal.getTimeInMillis());
                    } catch (ParseException e) {
                        LOG.log(Level.WARNING, "Could not parse X-Galtatia-Date: " + val);
                    }
                }
            }
        } else {
            LOG.log(Level.WARNING, "Response header does not contain X-Galtatia-Date!");
        }
        return 0;
    }

    @NonNull
    private HttpRequest buildChallengesRequest(int number) throws IOException {
        URL baseUrl = this.configuration.getBaseUrl();
        try {
            // Resolved relative to the base URL, so the base path must end in '/' for this to be
            // appended rather than replace its last segment; e.g. number 3 gives
            // getChallenges(number=3).
            String path = "getChallenges(number=%number%)".replace("%number%", "" + number);
            baseUrl = new URL(baseUrl, path);
        } catch (MalformedURLException e) {
            // A malformed result leaves baseUrl unchanged, so the request goes to the base URL
            // itself.
            LOG.log(Level.SEVERE,
                    "We should not be able to reach this point with a bad base URL",
                    e);
        }
        return new HttpRequest(baseUrl, this.configuration);
    }

    /**
     * Determine if a client should back off from making a request.
     * On 401, almost everything stops.
     * On back-up, only making an additional request to obtain more
     * challenges stops.
     * @return true if the client should not make any new HTTP requests.
     */
    private boolean shouldBackOff() {
        if(this.unauthorized) {
            this.unauthorized = false;
            shutdown();
            return true;
        }
        if(!this.backingOff &&
                this.failureCount >= this.configuration.getHttpRetries()) {
            this.backingOff = true;
            // Sleeps for getHttpWaitPeriod(), then resets the failure state under the lock and
            // notifies run() so retrieval resumes.
            this.retryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(configuration.getHttpWaitPeriod());
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                    synchronized (lock) {
                        failureCount = 0;
                        unauthorized = false;
                        backingOff = false;
                        lock.notify();
                    }
                }
            });
            retryThread.start();
        }
        // Stays true until the retry thread finishes, so every retrieval in that period is
        // skipped.
        return this.backingOff;
    }

    private int countChallengesToRetrieve() {
        int challengeCount = 0;
        synchronized (this.lock) {
            if (this.failureCount < this.configuration.getHttpRetries()) {
                // Stale challenges are still in the pool but get replacements, e.g. 3 held with 1
                // stale gives 5 - 3 + 1 = 3. More than five held gives a negative count and no
                // request.
                challengeCount = (5 - this.challenges.size());
                LOG.log(Level.INFO,
                        "Number of challenges to retrieve before counting stale: " + challengeCount);
                for (ActiveAuthenticationChallengeImpl challenge : this.challenges) {
                    if (challenge.isStale()) {
                        challengeCount++;
                    }
                }
            }
        }
        LOG.log(Level.INFO, "Number of challenges to retrieve after counting stale: " + challengeCount);
        return challengeCount;
    }

    @Override
    public void run() {
        // Each iteration holds the lock, releasing it only inside wait().
        while(this.running) {
            synchronized (this.lock) {
                if(!this.challenges.isEmpty()) {
                    ActiveAuthenticationChallengeImpl c =
                            this.challenges.get(0);
                    // Waits until the first challenge goes stale, measured in server time via
                    // clockSkew; e.g. skew 2000, local now 10000 and stale time 15000 give 15000 -
                    // 8000 = 7000 ms. If already stale, it waits until expiry instead.
                    long sleep = c.getStaleTime() -
                            (System.currentTimeMillis() - this.clockSkew);
                    if(sleep < 0) {
                        sleep = c.getExpiryTime() -
                                (System.currentTimeMillis() - this.clockSkew);
                    }
                    // If stale and expiry times have both passed, it skips waiting and culls at
                    // once.
                    if(sleep > 0) {
                        try {
                            LOG.log(Level.INFO, "Waiting " + sleep + " ms for next session to expire");
                            this.lock.wait(sleep);
                        } catch (InterruptedException e) {
                            // Ignore
                        }
                    }
                    Iterator<ActiveAuthenticationChallengeImpl> it =
                            this.challenges.iterator();
                    // Removes every expired challenge, not only the first.
                    while(it.hasNext()) {
                        if (it.next().isExpired()) {
                            Log.d("MRTDSessionFactory",
                                    "Culling challenge with TTL " +
                                            (c.getExpiryTime() -
                                                    (System.
                                                            currentTimeMillis() -
                                                            this.clockSkew)));
                            it.remove();
                        }
                    }
                    // An expiry that empties the pool clears ready and posts factoryUnavailable.
                    if(this.challenges.size() == 0 && this.ready) {
                        this.ready = false;
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Iterator<WeakReference<SessionFactoryStatusListener>> it =
                                        listeners.iterator();
                                while(it.hasNext()) {
                                    SessionFactoryStatusListener l =
                                            it.next().get();
                                    if(l != null) {
                                        l.factoryUnavailable();
                                    } else {
                                        it.remove();
                                    }
                                }
                            }
                        });
                    }
                    // Requests replacements for stale or culled challenges on each pass.
                    this.retrieveChallenges();
                } else {
                    // Requests first, then waits with no timeout, because an empty pool has no
                    // stale time to wait for.
                    this.retrieveChallenges();
                    try {
                        // With an empty pool the loop sleeps until a response, an error, the end
                        // of back-off or shutdown() calls notify().
                        if(this.running) {
                            this.lock.wait();
                        }
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            }
        }
    }

    /**
     * Determines whether there are Active Authentication challenges
     * available that can be distributed as separate sessions.
     */
    private boolean hasChallenges() {
        // The lock is reentrant, so takeChallenge() can call this while holding it.
        synchronized (this.lock) {
            return !this.challenges.isEmpty();
        }
    }

    /**
     * Retrieves, and removes from storage, an Active Authentication challenge.
     * @return an Active Authentication challenge
     */
    @NonNull
    private ActiveAuthenticationChallenge takeChallenge() {
        synchronized (this.lock) {
            if(!this.hasChallenges()) {
                throw new IllegalStateException("Called newSession while no session available");
            } else {
                ActiveAuthenticationChallengeImpl c =
                        this.challenges.remove(0);
                if(this.challenges.isEmpty() && this.ready) {
                    this.ready = false;
                    // Unlike run(), this notifies listeners synchronously on the caller's thread
                    // rather than posting to the handler.
                    Iterator<WeakReference<SessionFactoryStatusListener>> it =
                            this.listeners.iterator();
                    while(it.hasNext()) {
                        SessionFactoryStatusListener l = it.next().get();
                        if(l != null) {
                            l.factoryUnavailable();
                        } else {
                            it.remove();
                        }
                    }
                }
                // Wakes run() so the taken challenge gets replaced.
                this.lock.notify();
                return c;
            }
        }
    }

    /**
     * Returns whether a session is immediately available.
     * @return whether a new session is available immediately.
     */
    public boolean isSessionAvailable() {
        // Only a snapshot: another caller may empty the pool before newSession(), which then
        // throws IllegalStateException.
        return this.hasChallenges();
    }

    /**
     * Returns the next session, or throws an IllegalStateException if there are
     * no sessions available.
     */
    @NonNull
    public ClientServerReadIDSession newSession(@NonNull Context context) {
        // @NonNull is not enforced at runtime, so the null check stays explicit.
        if(context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        // The challenge is consumed before the session objects are built.
        ActiveAuthenticationChallenge challenge = this.takeChallenge();
        return new ClientServerReadIDSession(context,
                this.configuration,
                new ClientServerNFCSession(challenge,
                        this.configuration));
    }

}
