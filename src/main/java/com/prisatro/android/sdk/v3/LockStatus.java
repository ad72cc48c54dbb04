package com.prisatro.android.sdk.v3;

/**
 * Reports the result of AppUnlockStrategy.getLockStatus
 * 
 */
public interface LockStatus {

    /**
     * RPN knows the app's status
     */
    public boolean isKnown();
    
    /**
     * The RPN service says the app is locked
     */
    public boolean isLocked();
    
    /**
     * The RPN service is waiting for a PIN from the user
     */
    public boolean isWaitingPin();
}
