package nl.galtatia.iddoc.connector.api;

import androidx.annotation.NonNull;

import nl.galtatia.mrtd.util.ErrorHandler;

/**
 * Can be committed. After commit, you should not be able to change it anymore.
 */
public interface Committable {
    /**
     * States returned by getCommitStatus. SENDING lies between UNCOMMITTED and COMMITTED while a
     * commit is under way.
     */
    enum CommitStatus {
        UNCOMMITTED,
        SENDING,
        COMMITTED
    }

    /**
     * Commit to the connector. It can't be changed after this.
     * Do this after setting all values on the document.
     *
     * @param completionHandler triggered when completed successfully.
     * @param errorHandler triggered when completed unsuccessfully.
     */
    void commit(@NonNull CompletionHandler completionHandler, @NonNull ErrorHandler errorHandler);

    /**
     * Get the commit status
     * @return status
     */
    CommitStatus getCommitStatus();
}
