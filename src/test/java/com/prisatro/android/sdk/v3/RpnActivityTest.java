package com.prisatro.android.sdk.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class RpnActivityTest extends RpnTestBase {
    private static final Intent SMS = new Intent("android.provider.Telephony.SMS_RECEIVED");

    private ActivityController<RpnActivity> screen;
    private WebView web;

    private RpnActivity open(boolean getFree) {
        if (getFree) {
            RpnApi.launchGetFree(activity);
        } else {
            RpnApi.launchGetUpgrade(activity);
        }
        screen = Robolectric.buildActivity(RpnActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        web = (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        return screen.get();
    }

    /** Calls a registered interface object as the page's JavaScript does, from another thread. */
    private void js(String name, String method) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface(name);
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        FutureTask<Object> call = new FutureTask<>(() -> m.invoke(bridge));
        new Thread(call).start();
        call.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean listening() {
        return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(SMS);
    }

    private static void back(RpnActivity rpn) {
        rpn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        rpn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private boolean errorPage() {
        return shadowOf(web).getLastLoadData().data.contains("Network Error!!");
    }

    @Test
    public void getFreeAndUpgradeShowTheirPagesAndFollowLinks() {
        open(false);
        assertEquals("https://localhost:" + server.getPort() + "/tour/0" + Util.buildQueryString(),
                shadowOf(web).getLastLoadedUrl());
        RpnActivity rpn = open(true);
        assertEquals("https://localhost:" + server.getPort() + "/ads" + Util.buildQueryString(),
                shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x");
        Intent market = shadowOf(rpn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=x", market.getDataString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5550100");
        Intent dial = shadowOf(rpn).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        // The pages that load make the history.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        String page2 = "https://localhost:" + server.getPort() + "/page2";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page2);
        assertEquals(page2, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(page2);
        // Another site opens outside, away from the SDK's JavaScript interfaces.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/");
        assertEquals(page2, shadowOf(web).getLastLoadedUrl());
        assertEquals("https://example.org/", shadowOf(rpn).getNextStartedActivity().getDataString());

        // A page's alert.
        boolean[] confirmed = { false };
        shadowOf(web).getWebChromeClient().onJsAlert(web, "https://localhost/page2", "Hello",
                new JsResult(result -> confirmed[0] = result.getResult()));
        assertEquals("Hello", latestMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);

        // Back goes back in the page history, then closes the screen.
        back(rpn);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(rpn.isFinishing());
        back(rpn);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(rpn.isFinishing());
    }

    @Test
    public void menuReturnsToTheApp() {
        RpnActivity rpn = open(true);
        RoboMenu menu = new RoboMenu(rpn);
        rpn.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals("Return to Coloring", menu.getItem(0).getTitle().toString());
        ((RoboMenuItem) menu.getItem(0)).click();
        assertTrue(rpn.isFinishing());
    }

    @Test
    public void errorPageShowsWithoutNetworkOrWhenALoadFails() {
        open(true);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "https://localhost/x");
        assertTrue(errorPage());

        RpnActivity rpn = open(false);
        networkDown();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5550100");
        assertTrue(errorPage());
        assertNull(shadowOf(rpn).getNextStartedActivity());
        // A Wi-Fi-only device has no mobile network.
        shadowOf((ConnectivityManager) rpn.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        open(true);
        assertTrue(errorPage());
    }

    @Test
    public void pinPageWaitsForTheSms() throws Exception {
        open(true);
        js("rpnsdk", "onShowingPinPage");
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertEquals("Waiting for SMS with the unlock PIN",
                shadowOf((ProgressDialog) waiting).getMessage().toString());
        assertTrue(RpnApi.getLockStatus(false).isWaitingPin());
        assertTrue(listening());
        js("rpnsdk", "onShowingPinPage");
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SMS).putExtra("pdus",
                new Object[] { pdu(1, "Your unlock PIN "), pdu(2, "is 4711") }));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waiting.isShowing());
        assertEquals("SMS Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Your unlock PIN is 4711", latestMessage());
        assertFalse(listening());

        js("rpnsdk", "onShowingAdsPage");
        assertFalse(RpnApi.getLockStatus(false).isWaitingPin());
    }

    @Test
    public void pinWaitTimesOutThenTriesAgainOrStops() throws Exception {
        open(true);
        js("rpnsdk", "onShowingPinPage");
        Dialog waiting = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(waiting.isShowing());
        assertEquals("PIN not received", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waiting.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(waiting.isShowing());
        assertTrue(listening());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(listening());

        // The PIN page shown again waits again; stopping the screen stops a wait.
        js("rpnsdk", "onShowingPinPage");
        assertTrue(listening());
        screen.pause().stop();
        assertFalse(listening());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unlockAsksTheServer() throws Exception {
        open(true);
        js("unlock", "unlockClick");
        assertEquals("There was a problem unlocking the app. Please try again later.", latestMessage());
        assertTrue(RpnApi.getLockStatus(false).isLocked());

        server.markPaid(APP_CODE, IMEI);
        js("unlock", "unlockClick");
        assertEquals("App successfully unlocked! Please restart the app.", latestMessage());
        assertFalse(RpnApi.getLockStatus(false).isLocked());
    }

    /** A GSM SMS-DELIVER PDU in UCS-2 carrying one part of a two-part message. */
    private static byte[] pdu(int part, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[] { 0x00, 0x44, 0x0B, (byte) 0x91, 0x44, 0x77, 0x00, 0x00, 0x00,
                (byte) 0xF0, 0x00, 0x08, 0x62, 0x21, 0x51, 0x12, 0x00, 0x00, 0x00,
                (byte) (6 + body.length), 0x05, 0x00, 0x03, 0x2A, 0x02, (byte) part });
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }
}
