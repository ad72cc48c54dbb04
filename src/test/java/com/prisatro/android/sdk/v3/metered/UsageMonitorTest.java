package com.prisatro.android.sdk.v3.metered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.prisatro.android.sdk.v3.RpnActivity;
import com.prisatro.android.sdk.v3.RpnApi;
import com.prisatro.android.sdk.v3.RpnTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UsageMonitorTest extends RpnTestBase {
    private static final long HOUR = 3600;
    private final long now = System.currentTimeMillis();

    private static AlertDialog timesUp() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            assertEquals("Time's Up :(", shadowOf(dialog).getTitle().toString());
            ShadowAlertDialog.reset();
        }
        return dialog;
    }

    private void uses(UsageMonitor monitor, int count) {
        for (int i = 0; i < count; i++) {
            monitor.addCounter();
            assertNull("use " + (i + 1), timesUp());
        }
    }

    /** One use too many: the dialog states the limit, and the button given is clicked. */
    private static void overUseAndAnswer(UsageMonitor monitor, String limit, int button) {
        monitor.addCounter();
        AlertDialog dialog = timesUp();
        assertTrue(shadowOf(dialog).getMessage().toString()
                .startsWith("Free use is limited to " + limit + ".  Upgrade"));
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void counterFromTheServerAllowsItsUsesThenOffersTheUpgrade() {
        server.setMeteredAccessSettings(APP_CODE, HOUR, "COUNTER", 2, now / 1000 + HOUR);
        UsageMonitor monitor = RpnApi.getUsageMonitor(activity);
        uses(monitor, 2);
        assertTrue(monitor.isUsageExceeded());
        // Timer calls do nothing on a counter meter.
        monitor.startTimer();
        monitor.stopTimer();
        assertNull(timesUp());
        overUseAndAnswer(monitor, "2 uses every 1 hour", DialogInterface.BUTTON_POSITIVE);
        assertEquals(RpnActivity.ACTION_UPGRADE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(monitor.isUsageExceeded());
        assertTrue(monitor.enforceUsageExceeded());
        assertTrue(timesUp() != null);
    }

    @Test
    public void manifestDefaultsApplyWithoutTheServerAndQuitFinishes() {
        server.stop();
        UsageMonitor monitor = RpnApi.getUsageMonitor(activity);
        assertFalse(monitor.enforceUsageExceeded());
        uses(monitor, 5);
        overUseAndAnswer(monitor, "5 uses every 1 day", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void usesComeBackBySubtractingAndWithANewPeriod() {
        server.setMeteredAccessSettings(APP_CODE, HOUR, "COUNTER", 2, now / 1000 + HOUR);
        uses(RpnApi.getUsageMonitor(activity), 2);
        // The state outlives the monitor.
        DefaultUsageMonitor monitor = (DefaultUsageMonitor) RpnApi.getUsageMonitor(activity);
        assertTrue(monitor.isUsageExceeded());
        monitor.subtractCounter();
        uses(monitor, 1);
        monitor.addCounter();
        assertTrue(timesUp() != null);

        monitor.setClock(() -> now + 2 * HOUR * 1000);
        uses(monitor, 2);
        assertTrue(monitor.isUsageExceeded());
    }

    @Test
    public void storedSettingsServeUntilTheNextSync() {
        server.setMeteredAccessSettings(APP_CODE, HOUR, "COUNTER", 1, now / 1000 - 1);
        RpnApi.getUsageMonitor(activity);
        // The stored settings are due for a sync, so the server's are fetched and stored.
        server.setMeteredAccessSettings(APP_CODE, HOUR, "COUNTER", 3, now / 1000 + HOUR);
        RpnApi.getUsageMonitor(activity);
        server.setMeteredAccessSettings(APP_CODE, HOUR, "COUNTER", 1, now / 1000 + HOUR);
        UsageMonitor monitor = RpnApi.getUsageMonitor(activity);
        uses(monitor, 3);
        assertTrue(monitor.isUsageExceeded());
    }

    @Test
    public void timerAddsUpUsedTimeAndFiresWhenItRunsOut() throws Exception {
        server.setMeteredAccessSettings(APP_CODE, HOUR, "USAGE_SECONDS", 1, now / 1000 + HOUR);
        DefaultUsageMonitor monitor = (DefaultUsageMonitor) RpnApi.getUsageMonitor(activity);
        long[] time = { now };
        monitor.setClock(() -> time[0]);
        for (int pair = 0; pair < 2; pair++) {
            assertFalse(monitor.isUsageExceeded());
            monitor.startTimer();
            time[0] += 600;
            monitor.stopTimer();
            // Counter calls do nothing on a timer meter.
            monitor.addCounter();
            monitor.subtractCounter();
        }
        assertTrue(monitor.isUsageExceeded());
        assertNull(timesUp());

        // A new period, and a timer that is not stopped.
        monitor.setClock(() -> now + HOUR * 1000);
        monitor.startTimer();
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(timesUp() != null);
    }
}
