package com.prisatro.android.sdk.v3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.calronix.coloring.dora.ColorActivity;
import com.calronix.coloring.dora.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import rpnserver.StubRpnServer;

/**
 * Each test runs on a fresh install of the app (the SDK's state is per process, the sandbox
 * outlives a test), from an activity of the app, against a fresh stand-in RPN server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RpnTestBase {
    protected static final String APP_CODE = "dora-coloring";
    protected static final String IMEI = "356938035643809";

    protected StubRpnServer server;
    protected Activity activity;

    @Before
    public void freshInstall() throws Exception {
        server = new StubRpnServer(0);
        Configuration.setRpnHost("localhost:" + server.getPort());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        Configuration.appCode = null;
        Configuration.testMode = null;
        Configuration.updateFromContext(app);
        activity = Robolectric.buildActivity(ColorActivity.class,
                ColorActivity.createIntent(R.drawable.picture)).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void networkDown() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
    }
}
