/*
 * Implements AppUnlockStrategy by keeping a small JSON object in the lock file, with "l" for
 * locked and "wp" for waiting for a PIN. getLockStatus reads the file into an immutable LockStatus
 * snapshot. unlock rewrites the file with locked false only, and setIsWaitingPin rewrites it with
 * locked true plus the PIN flag, but only while the status it reads is locked. Each write replaces
 * the whole file.
 */
package com.prisatro.android.sdk.v3;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONObject;

/**
 * Stores the lock status as JSON in a file
 * 
 */
class FileAppUnlockStrategy implements AppUnlockStrategy {
    private static final String TAG = Configuration.LOG_PREFIX + FileAppUnlockStrategy.class.getSimpleName();
    private final File lockFile;
    private static final String LOCKED_PROP = "l";
    private static final String WAITING_PIN_PROP = "wp";

    public FileAppUnlockStrategy(File lock_file) {
        this.lockFile = lock_file;
    }

    @Override
    public LockStatus getLockStatus() {
        // These defaults describe a missing, unreadable or malformed file: status unknown, locked,
        // and not waiting for a PIN.
        boolean is_known = false, is_locked = true, is_waiting_pin = false;

        if (lockFile.exists() && lockFile.canRead()) {

            try {
                FileReader fr = new FileReader(lockFile);
                String sb = Util.slurpStringFromReader(fr);

                JSONObject json = new JSONObject(sb.toString());
                // A file without "l" still reports unknown and locked, but "wp" is still read from
                // it.
                if (json.has(LOCKED_PROP)) {
                    is_known = true;
                    is_locked = json.getBoolean(LOCKED_PROP);
                }
                is_waiting_pin = json.optBoolean(WAITING_PIN_PROP, false);
            } catch (Exception ex) {
                // Treat it as locked
            }
        }

        // The values are copied into finals for the anonymous LockStatus, so later file changes
        // don't affect a status already returned.
        final boolean f_is_known = is_known;
        final boolean f_is_locked = is_locked;
        final boolean f_is_waiting_pin = is_waiting_pin;
        return new LockStatus() {
            @Override
            public boolean isKnown() {
                return f_is_known;
            }

            @Override
            public boolean isLocked() {
                return f_is_locked;
            }

            @Override
            public boolean isWaitingPin() {
                return f_is_waiting_pin;
            }
        };
    }

    @Override
    public void unlock() throws UnlockStrategyException {
        FileWriter fw = null;
        try {
            JSONObject json = new JSONObject();
            json.put(LOCKED_PROP, false);
            // FileWriter truncates the file, so any "wp" flag is dropped and later reads report no
            // PIN wait.
            fw = new FileWriter(lockFile);
            fw.append(json.toString());
        } catch (Exception ex) {
            throw new UnlockStrategyException("Can't write lock status", ex);
        } finally {
            if (fw != null) {
                // Close failures are swallowed, so only errors from opening or writing reach the
                // caller.
                try {
                    fw.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void setIsWaitingPin(boolean isWaitingPin) throws UnlockStrategyException {
        // An unknown status counts as locked, so the file is written then; an unlocked app makes
        // this call do nothing, without error.
        LockStatus status = getLockStatus();

        if (status.isLocked()) {
            FileWriter fw = null;
            try {
                JSONObject json = new JSONObject();
                json.put(LOCKED_PROP, true);
                json.put(WAITING_PIN_PROP, isWaitingPin);
                fw = new FileWriter(lockFile);
                fw.append(json.toString());
            } catch (Exception ex) {
                throw new UnlockStrategyException("Can't write lock status", ex);
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
