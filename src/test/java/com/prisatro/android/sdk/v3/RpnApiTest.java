package com.prisatro.android.sdk.v3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RpnApiTest extends RpnTestBase {

    @Test
    public void initReadsTheManifestUnlessTheAppSetsItsOwn() throws Exception {
        RpnApi.init(activity);
        String query = Util.buildQueryString();
        assertTrue(query, query.startsWith("?app_code=" + APP_CODE + "&test_mode=yes&sdkv=1&platform=android&imei_number=" + IMEI + "&"));

        Configuration.appCode = null;
        Configuration.testMode = null;
        RpnApi.setAppCode("other app");
        RpnApi.setTestMode(false);
        Configuration.updateFromContext(activity.getApplicationContext());
        assertTrue(Util.buildQueryString().startsWith("?app_code=other+app&test_mode=no&"));
    }

    @Test
    public void initRefusesWithoutARequiredPermissionOrAppCode() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo installed = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        String[] requested = installed.requestedPermissions.clone();

        installed.applicationInfo.metaData.remove("RPN_APP_CODE");
        Configuration.appCode = null;
        try {
            Configuration.updateFromContext(app);
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().startsWith("App code was not specified."));
        }

        for (String permission : new String[] { Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE }) {
            installed.requestedPermissions = requested.clone();
            installed.requestedPermissions[Arrays.asList(requested).indexOf(permission)] = null;
            try {
                Configuration.updateFromContext(app);
                fail(permission);
            } catch (SecurityException expected) {
                assertTrue(expected.getMessage().endsWith(permission));
            }
        }
    }

    @Test
    public void lockStatusComesFromTheServerAndAnUnlockIsKept() {
        LockStatus status = RpnApi.getLockStatus(false);
        assertFalse(status.isKnown());
        assertTrue(status.isLocked());

        status = RpnApi.getLockStatus(true);
        assertTrue(status.isKnown());
        assertTrue(status.isLocked());
        assertFalse(RpnApi.getLockStatus(false).isKnown());

        server.markPaid(APP_CODE, IMEI);
        assertFalse(RpnApi.getLockStatus(true).isLocked());
        server.stop();
        status = RpnApi.getLockStatus(false);
        assertTrue(status.isKnown());
        assertFalse(status.isLocked());
    }

    @Test
    public void lockStatusStaysUnknownWithoutTheServer() {
        server.markPaid(APP_CODE, IMEI);
        Configuration.setRpnHost("localhost:1");
        LockStatus status = RpnApi.getLockStatus(true);
        assertFalse(status.isKnown());
        assertTrue(status.isLocked());

        Configuration.setRpnHost("localhost:" + server.getPort());
        networkDown();
        status = RpnApi.getLockStatus(true);
        assertFalse(status.isKnown());
        assertTrue(status.isLocked());
    }
}
