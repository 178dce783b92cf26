/*
 * Polls the server for a facial verification token and then for its validation result, delivering
 * each outcome to a FacialCallback on the main thread. Each poll is submitted to a shared
 * two-thread pool and POSTs a JSON body to an operation resolved under the base URL. An empty
 * token or checked=false reply sleeps and retries from inside the success handler, so one poll
 * makes at most 10 requests about a second apart before reporting NoResultException. HTTP errors,
 * IOExceptions and non-JSON replies end the poll at once with an error callback.
 */
package nl.galtatia.iddoc.connector.model;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.FacialCallback;
import nl.galtatia.iddoc.connector.data.VerifyToken;
import nl.galtatia.iddoc.connector.data.VerifyTokenValidation;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.NoResultException;
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private holder of static methods only.
 */
class VerifyTokenPoller {

    private static final Logger LOGGER = Logger.getLogger("nl.galtatia");
    /**
     * Shared by all polls; while both threads are busy, further submissions wait in its queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    /**
     * Every callback is posted here, so FacialCallback methods run on the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    static void startVerifyTokenPolling(@NonNull final FacialCallback callback, @NonNull final ReadIDSession session, @NonNull final ConnectorConfiguration configuration) {
        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                // Starts with 10 remaining requests and 1000 ms between them.
                pollVerifyToken(callback, session, 10, 1000, configuration);
            }
        });
    }

    static void startValidationPolling(@NonNull final FacialCallback callback, @NonNull final VerifyToken verifyToken, @NonNull final ConnectorConfiguration configuration) {
        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                pollValidateVerifyToken(callback, verifyToken, 10, 1000, configuration);
            }
        });
    }

    private static void pollVerifyToken(@NonNull final FacialCallback callback, @NonNull final ReadIDSession session, final int retries, final int waitInMillis, @NonNull ConnectorConfiguration configuration) {
        // retries counts the requests still allowed; at zero it reports NoResultException without
        // sending another.
        if (retries == 0) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    callback.onVerifyTokenError(new NoResultException("No result while polling verify token"));
                }
            });
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put only throws for a null key or non-finite numbers, so this catch is
            // not expected to run.
            jsonObject.put("sessionID", session.getSessionId());
        } catch (JSONException e) {
            LOGGER.severe("Should not happen");
        }

        try {
            buildRequest("verifyToken", jsonObject, configuration).execute().andThen(new SuccessHandler<MimeResponsePart>() {
                @Override
                public void onSuccess(MimeResponsePart mimeResponsePart) {
                    if(mimeResponsePart instanceof JsonResponsePart) {
                        final JSONObject content = ((JsonResponsePart) mimeResponsePart).getContent();
                        // A missing field defaults to "", so it is treated the same as a token
                        // that is not ready yet.
                        String verifyToken = content.optString("verifyToken", "");
                        if(verifyToken.isEmpty()) {
                            try {
                                // Blocks whichever thread runs the success handler before the next
                                // request is sent.
                                Thread.sleep(waitInMillis);
                            } catch (InterruptedException e) {
                                // Ignore
                            }
                            pollVerifyToken(callback, session, retries - 1, waitInMillis, configuration);
                        } else {
                            // optString defaults to "" and optInt to 0 when a field is absent.
                            final String verifyTokenValue = content.optString("verifyToken");
                            final String riskProfile = content.optString("riskProfile");
                            final int attemptsLeft = content.optInt("attemptsLeft");
                            MAIN_HANDLER.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onVerifyTokenResult(new VerifyToken(session.getSessionId(), verifyTokenValue, riskProfile, attemptsLeft));
                                }
                            });
                        }
                    } else {
                        // Any response part that is not JSON ends polling with an
                        // IllegalAccessException.
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onVerifyTokenError(new IllegalAccessException("Unknown response"));
                            }
                        });
                    }
                }
            }, new ErrorHandler() {
                @Override
                public void onError(Throwable error) {
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onVerifyTokenError(error);
                        }
                    });
                }
            }, false);
        } catch (final IOException e) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    callback.onVerifyTokenError(e);
                }
            });
        }
    }

    private static void pollValidateVerifyToken(@NonNull final FacialCallback callback, @NonNull final VerifyToken verifyToken, final int retries, final int waitInMillis, @NonNull ConnectorConfiguration configuration) {
        // Same countdown as pollVerifyToken(): 10 requests at most, then NoResultException.
        if (retries == 0) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    callback.onVerifyTokenValidationError(new NoResultException("No result while polling validate verify token"));
                }
            });
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sessionID", verifyToken.getSessionId());
            // Sends the session ID and token held by the given VerifyToken.
            jsonObject.put("verifyToken", verifyToken.getVerifyToken());
        } catch (JSONException e) {
            LOGGER.severe("Should not happen");
        }

        try {
            buildRequest("validateVerifyToken", jsonObject, configuration).execute().andThen(new SuccessHandler<MimeResponsePart>() {
                @Override
                public void onSuccess(MimeResponsePart mimeResponsePart) {
                    if(mimeResponsePart instanceof JsonResponsePart) {
                        JSONObject content = ((JsonResponsePart) mimeResponsePart).getContent();
                        // A missing checked field counts as not checked and triggers another poll.
                        boolean checked = content.optBoolean("checked", false);
                        if(!checked) {
                            try {
                                Thread.sleep(waitInMillis);
                            } catch (InterruptedException e) {
                                // Ignore
                            }
                            pollValidateVerifyToken(callback, verifyToken, retries - 1, waitInMillis, configuration);
                        } else {
                            // This local shadows the verifyToken parameter, so the result carries
                            // the token string returned by the server.
                            final String verifyToken = content.optString("verifyToken");
                            final int attemptsLeft = content.optInt("attemptsLeft");
                            // Absent boolean fields default to false through optBoolean.
                            final boolean frameAvailable = content.optBoolean("frameAvailable");
                            final boolean passed = content.optBoolean("passed");
                            final String reason = content.optString("reason");
                            MAIN_HANDLER.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onVerifyTokenValidationResult(new VerifyTokenValidation(verifyToken, attemptsLeft, frameAvailable, passed, reason));
                                }
                            });
                        }
                    } else {
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onVerifyTokenValidationError(new IllegalAccessException("Unknown response"));
                            }
                        });
                    }
                }
            }, new ErrorHandler() {
                @Override
                public void onError(Throwable error) {
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onVerifyTokenValidationError(error);
                        }
                    });
                }
            }, false);
        } catch (final IOException e) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    callback.onVerifyTokenValidationError(e);
                }
            });
        }
    }

    @NonNull
    private static HttpRequest buildRequest(@NonNull String operation, @NonNull final JSONObject content, @NonNull ConnectorConfiguration configuration) throws IOException {
        URL baseUrl = configuration.getBaseUrl();
        try {
            baseUrl = new URL(baseUrl, operation);
        } catch (MalformedURLException e) {
            LOGGER.log(
                    Level.SEVERE,
                    "We should not be able to reach this point with a bad base URL",
                    e
            );
        }
        MimeRequestPart requestPart = new MimeRequestPart() {
            @NonNull
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Fixed header marking the body as JSON, matching what writeContent() writes.
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public void writeContent(@NonNull OutputStream out) throws IOException {
                // Uses the default charset and is flushed but not closed, so the output stream
                // stays open for the code that supplied it.
                OutputStreamWriter osw = new OutputStreamWriter(out);
                osw.write(content.toString());
                osw.flush();
            }
        };
        return new HttpRequest(baseUrl, configuration, requestPart);
    }
}
