/*
 * Static entry points for a host app. init loads configuration from a Context once, the two
 * launchers open RpnActivity with the action that picks its first page, and the setters write
 * straight into Configuration. getLockStatus combines the locally stored status with a server
 * check and stores a server-confirmed unlock locally. getUsageMonitor loads metered-access
 * settings from files, refreshes them from the server when missing or past their sync time, falls
 * back to the Configuration defaults and wraps the result in a DefaultUsageMonitor. Network calls
 * run synchronously on the caller's thread through the RpnClient singleton.
 */
package com.prisatro.android.sdk.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prisatro.android.sdk.v3.metered.DefaultUsageMonitor;
import com.prisatro.android.sdk.v3.metered.FileMeteredAccessPersistenceStrategy;
import com.prisatro.android.sdk.v3.metered.MeteredAccessPersistenceStrategy;
import com.prisatro.android.sdk.v3.metered.MeteredAccessSettings;
import com.prisatro.android.sdk.v3.metered.UsageMonitor;

public class RpnApi {
    private static final String TAG = "rpn."  + RpnApi.class.getSimpleName();
    
    /**
     * Set only after updateFromContext returns without throwing, so a failed init leaves it false
     * and a later call tries again.
     */
    private static boolean initialized; 
    
    /**
     * Initializes the SDK from the given context. Only the first call has an effect.
     * 
     * @param context
     * @throws RpnApiException
     */
    public static void init(Context context) throws RpnApiException{
        try {
            if (!initialized) {
                Configuration.updateFromContext(context);
                Log.i(TAG, "RpnApi initialized");
                initialized = true;                
            }
        } catch (Exception e) {
            // Any failure while reading configuration is wrapped, with the original kept as the
            // cause.
            throw new RpnApiException(e);
        }
    }
    
    /**
     * Launch the "Get It For Free" activity
     * 
     * @param activity 
     */
    public static void launchGetFree(Context activity) {
        Intent intent = new Intent(activity, RpnActivity.class);
        // RpnActivity.initSettings reads this action and opens the ads page for it.
        intent.setAction(RpnActivity.ACTION_GET_FREE);
        activity.startActivity(intent);
    }

    /**
     * Launch the "Get Upgrade" activity
     * 
     * @param activity
     */
    public static void launchGetUpgrade(Context activity) {
        Intent intent = new Intent(activity, RpnActivity.class);
        // UPGRADE is not GET_FREE, so RpnActivity opens its tour page.
        intent.setAction(RpnActivity.ACTION_UPGRADE);
        activity.startActivity(intent);
    }

    /**
     * Sets your app code.
     * 
     * @param app_code
     */
    public static void setAppCode(String app_code) {
        Configuration.appCode = app_code;
    }
    
    /**
     * Enables or disables test mode.
     * 
     * @param test_mode
     */
    public static void setTestMode(boolean test_mode) {
        Configuration.testMode = test_mode;
    }
    
    /**
     * Reports the lock status of the application. When the local status is
     * unknown and allow_network is set, the server is asked and a positive
     * unlock is stored locally.
     */ 
    public static LockStatus getLockStatus(boolean allow_network) {
        AppUnlockStrategy aus = Configuration.getAppUnlockStrategy();
        LockStatus status = aus.getLockStatus();
        // The server is asked only when the local status is unknown, the caller allows network use
        // and a connection is available; a known local status, locked or not, is returned as is.
        if (!status.isKnown() && allow_network && Util.isNetworkAvailable(Configuration.getApplicationContext())) {
            status = getServerLockStatus();
            // Only a known unlock is stored; a failed request yields unknown and locked, and a
            // locked answer changes nothing locally.
            if (status.isKnown() && !status.isLocked()) {
                try {
                    aus.unlock();
                } catch (AppUnlockStrategy.UnlockStrategyException e) {
                    Log.e(TAG, "Error trying to unlock app locally");
                }
            }
        }

        return status;
    }

    /**
     * Returns a fixed snapshot: after a failed request it reports unknown and locked, after
     * success known and locked unless unlock_status is 1; isWaitingPin is always false.
     */
    private static LockStatus getServerLockStatus() {
        boolean is_known = false;
        boolean is_locked = true;
        try {
            RpnClient.Confirmation confirmation = RpnClient.instance().getConfirmation2();
            is_locked = (confirmation.unlock_status != 1);
            is_known = true;
        } catch (RpnClient.RpnClientException rce) {
            Log.e(TAG, "Error getting server lock status", rce);
        }

        final boolean f_is_known = is_known;
        final boolean f_is_locked = is_locked;
        return new LockStatus() {
            @Override
            public boolean isKnown() {
                return f_is_known;
            }

            @Override
            public boolean isWaitingPin() {
                return false;
            }

            @Override
            public boolean isLocked() {
                return f_is_locked;
            }
        };
    }

    public static UsageMonitor getUsageMonitor(Activity activity) {
        MeteredAccessPersistenceStrategy persistence =
            new FileMeteredAccessPersistenceStrategy(
                Configuration.getMeteredSettingsFile(),
                Configuration.getMeteredStateFile());

        // The settings file is read first; the server is asked when it holds nothing or its next
        // sync time, in milliseconds since the epoch, has passed, e.g. a stored time one second
        // ago triggers a refresh.
        MeteredAccessSettings new_settings = persistence.loadSettings();
        if (new_settings == null ||
            new_settings.getNextSyncTime() < System.currentTimeMillis()) {
            if (Util.isNetworkAvailable(Configuration.getApplicationContext())) {
                try {
                    new_settings = RpnClient.instance().getMeteredAccessSettings();
                } catch (RpnClient.RpnClientException rce) {
                    Log.e(TAG, "Couldn't get metered access settings from server", rce);
                }
            }

            // Stores whatever settings are now held; if the server was not reached, expired file
            // settings are written back unchanged and used.
            if (new_settings != null) {
                persistence.storeSettings(new_settings);
            }
        }

        if (new_settings == null) {
            // Fall back to the default settings when none could be loaded
            new_settings = Configuration.getDefaultMeteredAccessSettings();

        }

        // If the defaults are missing too, the monitor gets null settings, which the warning
        // describes as unlimited use mode.
        if (new_settings == null) {
            Log.w(TAG, "There were no settings found for metered access in AndroidManifest.xml.  This application is currently in unlimited use mode.");
        }

        UsageMonitor usm = new DefaultUsageMonitor(activity, persistence, new_settings);

        return usm;
    }
    
    /**
     * Thrown by init when configuration cannot be read from the context.
     */
    public static class RpnApiException extends java.lang.Exception {
        private static final long serialVersionUID = 1L;

        /**
         * Constructs a new {@code RpnApiException} that includes the current stack trace.
         */
        public RpnApiException() {
        }

        /**
         * Constructs a new {@code RpnApiException} with the current stack trace and the specified detail
         * message.
         * 
         * @param detailMessage
         *            the detail message for this exception.
         */
        public RpnApiException(String detailMessage) {
            super(detailMessage);
        }

        /**
         * Constructs a new {@code RpnApiException} with the current stack trace, the specified detail
         * message and the specified cause.
         * 
         * @param detailMessage
         *            the detail message for this exception.
         * @param throwable
         *            the cause of this exception.
         */
        public RpnApiException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        /**
         * Constructs a new {@code RpnApiException} with the current stack trace and the specified cause.
         * 
         * @param throwable
         *            the cause of this exception.
         */
        public RpnApiException(Throwable throwable) {
            super(throwable);
        }
    }

}
