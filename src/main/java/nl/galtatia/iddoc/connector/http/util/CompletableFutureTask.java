/*
 * Wraps a FutureTask so a caller can register one success handler and one error handler for its
 * outcome. Both the FutureTask completion hook and andThen lead into done(), so the handlers run
 * whether they are registered before or after the task finishes. By default each handler call is
 * posted to the Android main looper. Passing false to the three-argument andThen instead runs it
 * on the thread that calls done(). A cancelled task calls neither handler.
 */
package nl.galtatia.iddoc.connector.http.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import nl.galtatia.mrtd.util.Completable;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

public class CompletableFutureTask<T> extends FutureTask<T> implements Completable<T> {
    /**
     * Besides posting to the main looper, this handler is the lock for andThen and done across
     * every instance of the class, so registration and delivery never interleave.
     */
    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private SuccessHandler successHandler = null;
    private ErrorHandler errorHandler = null;
    private boolean postToMainThread = true;

    public CompletableFutureTask(Runnable runnable, T result) {
        super(runnable, result);
    }

    public CompletableFutureTask(Callable<T> callable) {
        super(callable);
    }

    @Override
    public void andThen(SuccessHandler<T> successHandler, ErrorHandler errorHandler) {
        andThen(successHandler, errorHandler, true);
    }

    public void andThen(SuccessHandler<T> successHandler, ErrorHandler errorHandler, boolean postSuccessToMainThread) {
        synchronized (mainThreadHandler) {
            this.successHandler = successHandler;
            this.errorHandler = errorHandler;
            this.postToMainThread = postSuccessToMainThread;

            // FutureTask calls done() itself once, on completion. If that happened before these
            // handlers were set, it found them null, so delivery is repeated here.
            if (isDone()) {
                done();
            }
        }
    }

    @Override
    public void cancel() {
        cancel(true);
    }

    @Override
    protected void done() {
        synchronized (mainThreadHandler) {
            if (!isCancelled()) {
                try {
                    if (successHandler != null) {
                        // get() does not block here, because done() only runs once the task is
                        // complete.
                        final T result = get();
                        final SuccessHandler handler = successHandler;
                        if (postToMainThread) {
                            mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onSuccess(result);
                                }
                            });
                        } else {
                            handler.onSuccess(result);
                        }
                    }
                } catch (InterruptedException e) {
                    // Interrupted: no result to report
                } catch (final ExecutionException e) {
                    // The cause is unwrapped, so the handler sees the exception thrown by the
                    // callable or runnable rather than the ExecutionException.
                    if (errorHandler != null) {
                        final ErrorHandler handler = errorHandler;
                        if (postToMainThread) {
                            mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onError(e.getCause());
                                }
                            });
                        } else {
                            handler.onError(e.getCause());
                        }
                    }
                }
            }

            // Dropping both handlers after delivery releases them, so each registration is
            // delivered at most once.
            successHandler = null;
            errorHandler = null;
        }
    }
}
