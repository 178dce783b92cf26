/*
 * Runs RemoteLogger, LogStorage and LogPoster against a local log acceptor that starts on a free
 * port before each test. Its trusting socket factory becomes the HttpsURLConnection default. The
 * shared LoggerConfiguration singleton is pointed at the acceptor with a 50 ms post interval.
 * After each test, the acceptor is closed, the socket factory is put back and the singleton is
 * reset. The singleton and the default socket factory are process-wide, so this reset keeps later
 * tests from seeing this test's settings. The await helper polls until the background poster has
 * done what a test expects.
 */
package nl.galtatia.logging.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import nl.galtatia.logging.NFCReaderPhase;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.stubs.logacceptor.LogAcceptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Remote logging against the stand-in log acceptor, which the client trusts through the default
 * trust, the only trust LogPoster uses. Conscrypt is left out because the JDK's TLS, which
 * HttpsURLConnection uses here, cannot set up its curves through Conscrypt.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemoteLoggerTest {
    private final LoggerConfiguration configuration = LoggerConfiguration.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken before any test replaces it, so stopAcceptor can put the process default back.
     */
    private final SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private LogAcceptor acceptor;

    @Before
    public void startAcceptor() throws Exception {
        // A chip read earlier in the same JVM sets the process-wide "nl.galtatia" level (MRTDManager).
        Logger.getLogger("nl.galtatia").setLevel(Level.INFO);
        // Port 0 lets the system choose a free port; getUrl then reports the actual port.
        acceptor = LogAcceptor.start(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(acceptor.trustingSocketFactory());
        configuration.setUrl(acceptor.getUrl());
        // A short interval lets posts arrive well within await's window of about ten seconds.
        configuration.setPostInterval(50);
    }

    @After
    public void stopAcceptor() {
        acceptor.close();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
        // Sets the singleton to fixed values, so every test starts from the same enabled flag,
        // interval and error allowance.
        configuration.setEnabled(false);
        configuration.setPostInterval(5000);
        configuration.setNumberOfAllowedErrors(5);
    }

    @Test
    public void loggedReadReachesTheAcceptorAndIsUpdatedOnEachPost() throws Exception {
        configuration.setEnabled(true);
        RemoteLogger logger = RemoteLogger.create(context, new ReadIDSession());
        logger.logNFCCommunicationStatusCode(NFCReaderPhase.ACCESS_CONTROL, 0x9000, 4)
                .log(NFCReaderPhase.ACCESS_CONTROL, 5, 100, 80, 300, 261, 65536, "READING");
        logger.logChipRead(true);
        // All posts of this read are stored by the acceptor under this one identifier.
        String identifier = logger.getLogMessage().getIdentifier().toString();
        await(() -> posted(identifier).has("chip"));

        // A later log call is posted again and replaces the message under the same identifier,
        // rather than adding a second one (the count stays at 1).
        logger.logNFCReadTime(3400);
        await(() -> posted(identifier).getAsJsonObject("NFC").has("readTime"));
        JsonObject json = posted(identifier);
        assertEquals(JsonParser.parseString(new Gson().toJson(logger.getLogMessage())), json);
        assertEquals(context.getPackageName(), json.getAsJsonObject("app").get("packageName").getAsString());
        assertEquals("9000", json.getAsJsonObject("NFC").getAsJsonObject("nfcCommunicationStatusCodeCounts")
                .getAsJsonArray("accessControl").get(0).getAsJsonObject().get("statusCode").getAsString());
        assertEquals(1, acceptor.getMessages().size());
    }

    @Test
    public void nothingIsStoredOrPostedWhenLoggingIsDisabled() throws Exception {
        // Logging is not enabled in this test. The 300 ms sleep covers six post intervals, and in
        // that time nothing may be posted or stored.
        RemoteLogger.create(context, new ReadIDSession()).logChipRead(true).logNFCReadTime(3400);
        Thread.sleep(300);
        assertEquals(0, acceptor.getPostCount());
        assertTrue(new LogStorage(context).getLogs().isEmpty());
    }

    @Test
    public void storageKeepsTheTenNewestAndReplacesInPlace() {
        LogStorage storage = new LogStorage(context);
        // Eleven puts (id0 to id10) go over the cap of ten, so id0 is dropped.
        for (int i = 0; i <= 10; i++) {
            storage.putLog("id" + i, "log" + i);
        }
        // Replacing id1 keeps its old place, so it is still the oldest entry. Adding id11 then
        // drops id1, which leaves id2 to id11.
        storage.putLog("id1", "log1 grown");
        storage.putLog("id11", "log11");
        // A new LogStorage instance reads the same logs back, so the logs are persisted rather
        // than held in the instance.
        Map<String, String> logs = new LogStorage(context).getLogs();
        assertEquals(10, logs.size());
        assertFalse(logs.containsKey("id0"));
        assertFalse(logs.containsKey("id1"));
        assertEquals("log2", logs.get("id2"));
        assertEquals("log11", logs.get("id11"));
    }

    /**
     * Each failed round stops at its first failed post, posting stops after the allowed number of
     * failed rounds, and a new log starts it again with a fresh count.
     */
    @Test
    public void posterStopsAfterTheAllowedFailedRoundsUntilANewLog() throws Exception {
        // Every accepted connection is closed at once, so every HTTPS post fails. The count of
        // connections equals the number of posts tried.
        try (ServerSocket refusing = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
            AtomicInteger connections = new AtomicInteger();
            Thread acceptLoop = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = refusing.accept();
                        connections.incrementAndGet();
                        socket.close();
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            acceptLoop.start();
            configuration.setUrl("https://localhost:" + refusing.getLocalPort() + "/");
            configuration.setNumberOfAllowedErrors(3);
            LogStorage storage = new LogStorage(context);
            storage.putLog("a", "{}");
            storage.putLog("b", "{}");
            LogPoster poster = new LogPoster(context);
            // Two logs are stored, but each failed round stops at its first post. So three allowed
            // failed rounds make exactly 3 connections, and the sleep confirms no more follow.
            await(() -> connections.get() == 3);
            Thread.sleep(400);
            assertEquals(3, connections.get());

            // A new log restarts posting with a fresh count of 3 rounds, reaching 6. Failed logs
            // stay stored, so all three remain.
            poster.addLog("c", "{}");
            await(() -> connections.get() == 6);
            Thread.sleep(400);
            assertEquals(6, connections.get());
            assertEquals(3, new LogStorage(context).getLogs().size());
        }
    }

    /**
     * Returns an empty object until the acceptor holds a message, so conditions such as
     * has("chip") are false rather than failing.
     */
    private JsonObject posted(String identifier) {
        String json = acceptor.getMessages().get(identifier);
        return json == null ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, and then fails the test if the condition still does
        // not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
