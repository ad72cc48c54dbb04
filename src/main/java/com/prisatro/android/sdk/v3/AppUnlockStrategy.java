package com.prisatro.android.sdk.v3;

/**
 * This interface describes the unlock strategy the RPN SDK uses.
 * 
 */
public interface AppUnlockStrategy {
    /**
     * Returns the current locking status.
     * 
     * @return the current LockStatus
     */
    public LockStatus getLockStatus();

    /**
     * Records whether the SDK is currently waiting for a PIN number from the user.
     */
    public void setIsWaitingPin(boolean waiting) throws UnlockStrategyException;

    /**
     * Unlocks the app.
     * 
     * @throws UnlockStrategyException
     */
    public void unlock() throws UnlockStrategyException;

    /**
     * Thrown when a strategy cannot store the lock status. The constructors mirror those of
     * Exception.
     */
    public static class UnlockStrategyException extends Exception {
        private static final long serialVersionUID = 1L;

        public UnlockStrategyException() {
            super();
        }

        public UnlockStrategyException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public UnlockStrategyException(String detailMessage) {
            super(detailMessage);
        }

        public UnlockStrategyException(Throwable throwable) {
            super(throwable);
        }
    }

}
