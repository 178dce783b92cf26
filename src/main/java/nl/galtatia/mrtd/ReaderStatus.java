package nl.galtatia.mrtd;

/**
 * State of an {@link MRTDReader}. The reason is kept on the constant itself, so it is the reason
 * of the latest {@link #withReason(ReasonCode)} call for that state.
 */
public enum ReaderStatus {
    INIT,
    READING,
    FAILED_CAN_CONTINUE,
    FAILED_FATAL;

    public enum ReasonCode {
        FINE,
        UNKNOWN,
        COULD_NOT_READ_SOD,
        COULD_NOT_SELECT_AID,
        TAG_LOST,
        ACCESS_DENIED,
        CANCELLED
    }

    private ReasonCode reason = ReasonCode.FINE;

    public ReaderStatus withReason(ReasonCode reason) {
        this.reason = reason;
        return this;
    }

    public ReasonCode getReason() {
        return reason;
    }

    public boolean shouldStopReading() {
        return this == FAILED_FATAL;
    }

    /**
     * A reader that has not started stays in INIT, so it can still be used; a running read is
     * stopped.
     */
    public static ReaderStatus nextStateAfterCancel(ReaderStatus status) {
        if (status == INIT) {
            return INIT;
        }
        return FAILED_FATAL.withReason(ReasonCode.CANCELLED);
    }

    /**
     * A running read may continue after a non-fatal exception; a fatal state stays fatal.
     */
    public static ReaderStatus nextStateAfterNonFatalException(ReaderStatus status) {
        switch (status) {
            case READING:
                return FAILED_CAN_CONTINUE;
            default:
                return status;
        }
    }
}
