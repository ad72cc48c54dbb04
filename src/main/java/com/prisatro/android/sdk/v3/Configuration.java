/*
 * Holds static, process-wide SDK settings that updateFromContext fills in from an Android Context.
 * It checks manifest permissions, gathers telephony and build details into PhoneData, reads app
 * code, test mode and metered-access defaults from the application's manifest meta-data, and fixes
 * the paths of files in the SDK's private directory. Service URLs are built from RPN_HOST when the
 * class loads and rebuilt by setRpnHost. Getters return whatever the last update stored, so before
 * updateFromContext they give null or false.
 */
package com.prisatro.android.sdk.v3;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.prisatro.android.sdk.v3.metered.BaseMeteredAccessSettings;
import com.prisatro.android.sdk.v3.metered.MeteredAccessSettings;

import java.io.File;

/**
 * This class holds configuration information for multiple RPN objects.
 * 
 */
public class Configuration {
    /**
     * The SDK's package name, e.g. "com.prisatro.android.sdk.v3".
     */
    static final String PACKAGE = Configuration.class.getPackage().getName();
    public static final String LOG_PREFIX = "rpn.";
    public static final boolean LOG_INTERNAL = false;
    public static final int RPN_SDK_VERSION = 1;
    private static final String ID = "rpn";
    private static final String RPN_APP_CODE = "RPN_APP_CODE";
    private static final String RPN_TEST_MODE = "RPN_TEST_MODE";
    private static final String RPN_METERED_ACCESS_PERIOD = "RPN_METERED_ACCESS_PERIOD";
    private static final String RPN_METERED_ACCESS_VALUE = "RPN_METERED_ACCESS_VALUE";
    private static final String RPN_METERED_ACCESS_METER = "RPN_METERED_ACCESS_METER";
    private static final String RPN_METERED_ACCESS_COUNTER_NOUN = "RPN_METERED_ACCESS_COUNTER_NOUN";
    /**
     * Read from the manifest only while still null, so a value set earlier wins over meta-data.
     */
    static String appCode;
    private static PhoneData phoneData;
    private static Context context;
    static String RPN_HOST = "api.rpn-host.example";

    static String RPN_TOUR_URL;
    static String RPN_ADS_URL;
    static String RPN_API_URL;
    /**
     * All four paths are set by updateFromContext and are null until then.
     */
    private static File rpnDataDir, rpnAppLockFile, rpnMeteredAccessSettingsFile, rpnMeteredAccessStateFile;
    /**
     * Boxed so that null means unset; populateAppData keeps any value set earlier.
     */
    static Boolean testMode;
    /**
     * When non-null, this replaces the device ID in PhoneData, both in later populatePhoneData
     * calls and immediately through setFakeImei.
     */
    private static String fakeImei;
    /**
     * This stays null unless the manifest gives a positive period, a meter name and a positive
     * value.
     */
    private static MeteredAccessSettings defaultMeteredAccessSettings;

    private static boolean hasPermReceiveSms;

    static {
        // Runs once at class load, so the URLs exist before any call to setRpnHost.
        computeRpnUrls();
    }

    static class PhoneData {
        public String mobileNumber;
        public String imei;
        public String manufacturer;
        public String simCountry;
        public String carrier;
        public String platform;
        public String osVersion;
    }

    /**
     * Order matters. Permissions are checked first, so a missing one throws SecurityException
     * before the telephony reads that need READ_PHONE_STATE. The app-code check comes last, so
     * context, data and file paths are already stored when it throws.
     */
    static void updateFromContext(Context ctxt) throws Exception {
        context = ctxt;
        checkPermissions();
        populatePhoneData();
        populateAppData();
        
        // getDir creates the directory if needed, and mode 0 keeps it private to the app.
        rpnDataDir = context.getDir(ID, 0);
        rpnAppLockFile = new File(getRpnDataDir(), "lock");
        rpnMeteredAccessSettingsFile = new File(getRpnDataDir(), "metered_settings");
        rpnMeteredAccessStateFile = new File(getRpnDataDir(), "metered_state");

        if (appCode == null) {
            throw new Exception("App code was not specified.  Please consult the RPN API documentation for details.");
        }

    }

    private static void checkPermissions() {
        String package_name = context.getPackageName();

        PackageManager package_mgr = context.getPackageManager();

        requirePermission(Manifest.permission.INTERNET, package_mgr, package_name);

        requirePermission(Manifest.permission.READ_PHONE_STATE, package_mgr, package_name);

        requirePermission(Manifest.permission.ACCESS_NETWORK_STATE, package_mgr, package_name);

        // RECEIVE_SMS is optional; whether it was granted is only recorded for hasPermReceiveSms.
        hasPermReceiveSms = hasPermission(Manifest.permission.RECEIVE_SMS, package_mgr, package_name);
    }
    
    /**
     * Any required permission that isn't granted aborts updateFromContext with a
     * SecurityException.
     */
    private static void requirePermission(String perm, PackageManager package_mgr, String package_name) {
        if(package_mgr.checkPermission(perm, package_name) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("The RPN API requires permssion "+perm);
        }
    }

    private static boolean hasPermission(String perm, PackageManager package_mgr, String package_name) {
        return package_mgr.checkPermission(perm, package_name) == PackageManager.PERMISSION_GRANTED;
    }

    private static void populatePhoneData() {
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneData = new PhoneData();
        phoneData.mobileNumber = tMgr.getLine1Number();
        phoneData.imei = (fakeImei == null) ? tMgr.getDeviceId() : fakeImei;
        phoneData.simCountry = tMgr.getSimCountryIso();
        phoneData.carrier = tMgr.getSimOperatorName();
        phoneData.manufacturer = Build.MODEL;
        phoneData.platform = "android";
        phoneData.osVersion = Build.VERSION.RELEASE;
    }

    private static void populateAppData() throws PackageManager.NameNotFoundException {
        String package_name = context.getPackageName();
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(package_name, PackageManager.GET_META_DATA);
        // Precondition: the manifest must declare meta-data, because bundle is used directly
        // below.
        Bundle bundle = ai.metaData;
        if (appCode == null) {
            appCode = bundle.getString(RPN_APP_CODE);
        }
        if (testMode == null) {
            // Only the text "yes", in any case, turns test mode on; a missing or other value gives
            // false.
            testMode = "yes".equalsIgnoreCase(bundle.getString(RPN_TEST_MODE));
        }
        
        // The meta-data value is scaled by 1000, e.g. 3600 becomes 3600000; the multiplication is
        // done in int before widening to long.
        long period = bundle.getInt(RPN_METERED_ACCESS_PERIOD, 0) * 1000;
        MeteredAccessSettings.UsageMeter meter;
        if(bundle.containsKey(RPN_METERED_ACCESS_METER))
            meter = MeteredAccessSettings.UsageMeter.valueOf(bundle.getString(RPN_METERED_ACCESS_METER));
        else
            meter = null;
        int value = bundle.getInt(RPN_METERED_ACCESS_VALUE, 0);
        String counter_noun;
        if(bundle.containsKey(RPN_METERED_ACCESS_COUNTER_NOUN))
            counter_noun = bundle.getString(RPN_METERED_ACCESS_COUNTER_NOUN);
        else
            counter_noun = "uses";
        
        // All three conditions must hold; a missing or zero setting leaves no default.
        if(period > 0 && meter != null && value > 0) {
            defaultMeteredAccessSettings = new BaseMeteredAccessSettings(period, meter, value, 0, counter_noun);
        } else {
            defaultMeteredAccessSettings = null;
        }
    }

    /**
     * Overrides the reported IMEI.
     * 
     * @param fake_imei
     */
    static void setFakeImei(String fake_imei) {
        fakeImei = fake_imei;
        // Also patches data already collected, so the override works whether it is set before or
        // after updateFromContext.
        if (phoneData != null) {
            phoneData.imei = fakeImei;
        }
    }

    /**
     * Overrides the RPN host and recomputes the service URLs.
     * 
     * @param host
     */
    static void setRpnHost(String host) {
        RPN_HOST = host;
        computeRpnUrls();
    }

    public static Context getApplicationContext() {
        return context;
    }

    static PhoneData getPhoneData() {
        return phoneData;
    }

    static String getAppCode() {
        return appCode;
    }

    static boolean getTestMode() {
        // Unboxing a null testMode throws, so this needs populateAppData or an earlier assignment
        // first.
        return testMode;
    }

    static boolean hasPermReceiveSms() {
        return hasPermReceiveSms;
    }

    /**
     * All three URLs share the https scheme and the current host, with fixed paths.
     */
    static void computeRpnUrls() {
        RPN_TOUR_URL = "https://"+ RPN_HOST +"/tour/0";
        RPN_ADS_URL = "https://"+ RPN_HOST +"/ads";
        RPN_API_URL = "https://"+ RPN_HOST +"/api/v1_0/";
    }

    static File getRpnDataDir() {
        return rpnDataDir;
    }
    
    static File getAppLockFile() {
        return rpnAppLockFile;
    }
    
    static File getMeteredSettingsFile() {
        return rpnMeteredAccessSettingsFile;
    }
    
    static File getMeteredStateFile() {
        return rpnMeteredAccessStateFile;
    }
    
    public static MeteredAccessSettings getDefaultMeteredAccessSettings() {
        return defaultMeteredAccessSettings;
    }

    /**
     * Returns a new strategy on each call, all backed by the same lock file; updateFromContext
     * must have set that file first.
     */
    public static AppUnlockStrategy getAppUnlockStrategy() {
        return new FileAppUnlockStrategy(getAppLockFile());
    }
    
}
