/*
 * Runs the connector model against a BackendServer on a localhost port over TLS, with certificate
 * pinning. A session factory is started and awaited, and sessions from it are filled with chip
 * data groups and an SOD, then committed. The tests then read back the verdicts, document content,
 * face image and facial token check. Callbacks arrive on the main looper, so await idles it while
 * polling a condition, and Recorder collects what the factory and commits report. Pinning is
 * static HttpRequest state, set again before each test.
 */
package nl.galtatia.iddoc.connector.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmelin.core.R;
import com.pelmelin.core.connection.ConnectionListener;
import com.pelmelin.core.connection.ConnectionListenerWrapper;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLException;

import nl.galtatia.iddoc.connector.MRTDConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.Committable;
import nl.galtatia.iddoc.connector.api.FacialCallback;
import nl.galtatia.iddoc.connector.data.VerifyToken;
import nl.galtatia.iddoc.connector.data.VerifyTokenValidation;
import nl.galtatia.iddoc.connector.http.HttpException;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.stubs.backend.BackendServer;
import nl.galtatia.stubs.chip.PassportChip;
import nl.galtatia.stubs.chip.TestPKI;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * The connector against the stand-in backend on localhost. Conscrypt stays out of the way: as a
 * first security provider it breaks the JDK's own TLS, which serves both sides here.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConnectorJobTest {
    /**
     * The server is built with this key. A factory sending any other key is answered with 401.
     */
    private static final String ACCESS_KEY = "test-access-key";

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private URL baseUrl;

    @Before
    public void startServer() throws Exception {
        // The server is built with only the default test PKI's CSCA certificate.
        server = new BackendServer(ACCESS_KEY, Collections.singletonList(TestPKI.getDefault().getCSCACertificate()));
        // Port 0 lets the system choose a free port, and the other tests take that port from
        // baseUrl.
        baseUrl = new URL(server.start(0));
        // As BaseFragment does: trust only the certificates shipped with the app.
        HttpRequest.setupPinning(context, R.raw.readid_certificates);
    }

    @After
    public void stopServer() {
        // Stopping after each test means every test starts with a fresh server.
        server.stop();
    }

    @Test
    public void sessionsCommitToVerdictsDocumentContentFaceImageAndFacialCheck() throws Exception {
        PassportChip chip = new PassportChip("XA0000001", "900101", "300101", "DOE", "JOHN", "NLD",
                Gender.MALE, PassportChip.sampleFaceImage(120, 160), false, TestPKI.getDefault());
        Recorder factoryListener = new Recorder();
        MRTDSessionFactory factory = startFactory(ACCESS_KEY, factoryListener);
        // Sessions are requested only after the factory has reported ready.
        await(() -> factoryListener.ready);
        ClientServerReadIDSession untouched = factory.newSession(context);
        ClientServerReadIDSession altered = factory.newSession(context);
        assertFalse(untouched.getSessionId().equals(altered.getSessionId()));

        // This session gets the chip's own DG1. The altered session below gets a DG1 with a
        // different name and gender but the same SOD.
        putChipFiles(untouched, chip.getDataGroup(1), chip);
        ReadIDSession result = commit(untouched).session;
        assertEquals(untouched.getSessionId(), result.getSessionId());
        // This reads the session's challenge field directly, to get the expiry the server was
        // given.
        ActiveAuthenticationChallengeImpl challenge = (ActiveAuthenticationChallengeImpl) ((ClientServerNFCSession) untouched.getNFCSession()).challenge;
        // The committed session expires 120000 ms after its challenge, so a challenge expiring at
        // T gives T + 120000.
        assertEquals(challenge.getExpiryTime() + 120000, result.getExpiryDate().getTime());
        VerificationStatus verdicts = result.getNFCSession().getVerificationStatus();
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, verdicts.getHT());
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, verdicts.getDS());
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, verdicts.getCS());
        DocumentContent content = result.getDocumentContent();
        assertEquals("XA0000001", content.getDocumentNumber());
        assertEquals("DOE", content.getPrimaryIdentifier());
        final Bitmap[] face = new Bitmap[1];
        // The image is decoded asynchronously. The one-element array carries the bitmap out of the
        // callback to the await below.
        content.getFaceImages().get(0).getImage(Bitmap.class).andThen(bitmap -> face[0] = bitmap, error -> fail(String.valueOf(error)));
        await(() -> face[0] != null);
        // The decoded face keeps the 120 by 160 size that sampleFaceImage was given.
        assertEquals(120, face[0].getWidth());
        assertEquals(160, face[0].getHeight());

        final Object[] facial = new Object[1];
        // Retrieval and validation are chained. Whichever callback fires last stores its outcome
        // in facial[0], which is a validation result or a Throwable.
        untouched.retrieveVerifyToken(new FacialCallback() {
            @Override
            public void onVerifyTokenResult(VerifyToken verifyToken) {
                untouched.validateVerifyToken(this, verifyToken);
            }

            @Override
            public void onVerifyTokenError(Throwable throwable) {
                facial[0] = throwable;
            }

            @Override
            public void onVerifyTokenValidationResult(VerifyTokenValidation validation) {
                facial[0] = validation;
            }

            @Override
            public void onVerifyTokenValidationError(Throwable throwable) {
                facial[0] = throwable;
            }
        });
        await(() -> facial[0] != null);
        // If an error landed in facial[0], the cast throws, and the message shows the stored
        // object.
        assertTrue(String.valueOf(facial[0]), ((VerifyTokenValidation) facial[0]).isPassed());

        putChipFiles(altered, new DG1File(MRZInfo.createTD3MRZInfo("P", "NLD", "ROE", "JANE", "XA0000001", "NLD",
                "900101", Gender.FEMALE, "300101", "")).getEncoded(), chip);
        // The altered DG1 makes the HT verdict PRESENT_FAILED.
        assertEquals(VerificationStatus.Verdict.PRESENT_FAILED, commit(altered).session.getNFCSession().getVerificationStatus().getHT());

        // Shutting down wakes the factory thread, which then ends instead of waiting for the next
        // challenge to go stale.
        factory.shutdown();
        // Polls every live thread's stack until none is inside MRTDSessionFactory.run.
        await(() -> Thread.getAllStackTraces().values().stream().noneMatch(ConnectorJobTest::inFactoryLoop));

        Recorder refused = new Recorder();
        startFactory("wrong-key", refused);
        await(() -> refused.error != null);
        // The refused factory reports an HttpException carrying the server's status code.
        assertEquals(401, ((HttpException) refused.error).getResponseCode());
    }

    @Test
    public void onlyPinnedCertificatesAndHttpsAreTrusted() throws Exception {
        // Pinning only the CSCA certificate replaces the app's bundled list. The TLS handshake
        // then fails with an SSLException, and ready is never reported.
        HttpRequest.setupPinning(new ByteArrayInputStream(TestPKI.getDefault().getCSCACertificate().getEncoded()));
        Recorder listener = new Recorder();
        MRTDSessionFactory factory = startFactory(ACCESS_KEY, listener);
        await(() -> listener.error != null);
        // Shutting down makes the factory's thread end before the checks that follow.
        factory.shutdown();
        assertTrue(String.valueOf(listener.error), listener.error instanceof SSLException);
        assertFalse(listener.ready);

        try {
            HttpRequest.setupPinning("");
            fail();
        } catch (CertificateException expected) {
            // BaseFragment reports a security error
        }
        try {
            // The constructor rejects an http URL on the server's own port with
            // IllegalArgumentException.
            new HttpRequest(new URL("http://localhost:" + baseUrl.getPort() + "/"), configuration(ACCESS_KEY));
            fail();
        } catch (IllegalArgumentException expected) {
            // plain HTTP is never used
        }
    }

    @Test
    public void commitOfSessionUnknownToServerReportsItsEmbeddedStatus() throws Exception {
        // This session is built by hand around a session id the server never issued, with an
        // expiry 600000 ms ahead.
        ClientServerReadIDSession session = new ClientServerReadIDSession(context, configuration(ACCESS_KEY),
                new ClientServerNFCSession(ActiveAuthenticationChallengeImpl.fromJSON(new JSONObject()
                        .put("sessionId", "never-issued").put("expiryTime", System.currentTimeMillis() + 600000), 0),
                        configuration(ACCESS_KEY)));

        Recorder listener = commit(session);

        assertEquals(404, ((HttpException) listener.error).getResponseCode());
        // The batch itself was answered, so the session cannot be committed again.
        assertEquals(Committable.CommitStatus.COMMITTED, session.getCommitStatus());
    }

    /**
     * Feeds the NFC session in this order: document start, DG1, DG2, then the SOD together with a
     * COM file.
     */
    private void putChipFiles(@NonNull ClientServerReadIDSession session, @NonNull byte[] dg1, @NonNull PassportChip chip) {
        NFCSession nfc = session.getNFCSession();
        nfc.onDocumentStart(DocumentType.ICAO_MRTD);
        nfc.onDGFinished(1, dg1);
        nfc.onDGFinished(2, chip.getDataGroup(2));
        nfc.onSODFinished(chip.getSODFile().getEncoded(), new COMFile("1.7", "4.0.0", new int[]{0x61, 0x75}).getEncoded());
    }

    @NonNull
    private MRTDConnectorConfiguration configuration(@NonNull String accessKey) {
        // Every connector the test builds points at this test's server and differs only in its
        // access key.
        return new MRTDConnectorConfiguration().setBaseURL(baseUrl).setAccessKey(accessKey).setHttpRetries(1);
    }

    @NonNull
    private MRTDSessionFactory startFactory(@NonNull String accessKey, @NonNull Recorder listener) {
        // The listener is added before start, so a ready or error report cannot be missed.
        MRTDSessionFactory factory = new MRTDSessionFactory(configuration(accessKey));
        factory.addListener(listener.wrapper.getSessionFactoryStatusListener());
        factory.start();
        return factory;
    }

    @NonNull
    private static Recorder commit(@NonNull ClientServerReadIDSession session) {
        Recorder listener = new Recorder();
        // The completion and error handlers come from the same wrapper, and the wait ends on
        // whichever fires first.
        session.commit(listener.wrapper.getCompletionHandler(), listener.wrapper.getErrorHandler());
        await(() -> listener.session != null || listener.error != null);
        return listener;
    }

    private static boolean inFactoryLoop(@NonNull StackTraceElement[] stack) {
        for (StackTraceElement element : stack) {
            // The match needs the exact class name and method run. A frame in a lambda inside run
            // carries a different method name.
            if (element.getClassName().equals(MRTDSessionFactory.class.getName()) && element.getMethodName().equals("run")) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper, where the connector delivers its callbacks, until condition holds. */
    private static void await(@NonNull BooleanSupplier condition) {
        // There is a 20 s wall-clock limit. Each round runs pending main-looper work, then sleeps
        // 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** A screen's view of the connection. */
    private static class Recorder implements ConnectionListener {
        /**
         * Built around this Recorder. Tests pass the wrapper's handlers, not the Recorder itself,
         * to the factory and to commit.
         */
        final ConnectionListenerWrapper wrapper = new ConnectionListenerWrapper(this);
        /**
         * These fields are set by callbacks that the main looper runs during await, and await
         * reads them on the same thread.
         */
        boolean ready;
        ReadIDSession session;
        Throwable error;

        @Override
        public void factoryReady() {
            ready = true;
        }

        /**
         * Nothing is recorded, and no await condition in these tests depends on this report.
         */
        @Override
        public void factoryUnavailable() {
        }

        @Override
        public void factoryError(@Nullable Throwable throwable) {
            error = throwable;
        }

        @Override
        public void requestSucceeded(@Nullable ReadIDSession session) {
            this.session = session;
        }

        @Override
        public void onError(@Nullable Throwable throwable) {
            error = throwable;
        }
    }
}
