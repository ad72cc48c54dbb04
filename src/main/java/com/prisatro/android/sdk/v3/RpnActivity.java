/*
 * Hosts the SDK's web flow in a full-window WebView. It opens on the ads page for ACTION_GET_FREE
 * and on the tour page otherwise, and the page's JavaScript calls back through two interfaces,
 * rpnsdk and unlock. When the page reports the PIN prompt while the app is locked, a receiver for
 * incoming SMS is registered and a progress dialog waits 30 seconds. A received message is shown
 * and the wait is torn down, while a timeout offers to wait again. The unlock call asks the
 * server, stores a confirmed unlock through the AppUnlockStrategy and reports the outcome; dialog
 * and receiver work runs on the UI thread through the shared Handler, and onStop ends any wait.
 */
package com.prisatro.android.sdk.v3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.gsm.SmsMessage;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The main RPN activity that displays the WebView content and
 * watches for SMS messages for the unlock PIN.
 *
 * Communication is done between the Activity and the JavaScript code
 * on the webpage using JavaScript interfaces that call back into
 * the Java methods.
 */
public class RpnActivity extends Activity {
    /**
     * Intent actions RpnApi uses to launch this activity; initSettings compares only against
     * ACTION_GET_FREE, so ACTION_UPGRADE and any other action get the tour page.
     */
    public static final String ACTION_GET_FREE = Configuration.PACKAGE + ".GET_FREE";
    public static final String ACTION_UPGRADE = Configuration.PACKAGE + ".UPGRADE";

    private static final String TAG = "rpn." + RpnActivity.class.getSimpleName();

    /**
     * Milliseconds, so 30 seconds, before the timer cancels the waiting dialog and the 'PIN not
     * received' prompt appears.
     */
    private static final int PIN_SMS_WAIT_TIME = 30000;

    /**
     * Static page loaded instead of web content when there is no network at start, a link is
     * followed while offline, or the WebView reports a load error.
     */
    private static final String ERROR_HTML =
            "<html><body style='background-color: #fff; color: #666; text-align: center;" +
            "font-family: arial, sans-serif;'><div class='dialog' " +
            "style='width: 18em; border: 2px solid #FF0000; padding: 5px;'>" +
            "<h1>Network Error!!</h1><p>Get it for Free requires network access. " +
            "Please try again later.</p>" +
            "</div></body></html>";
    private static final String PIN_RECEIVED_TITLE = "SMS Message";
    private static final String PIN_NOT_RECEIVED_TITLE = "PIN not received";
    private static final String PIN_NOT_RECEIVED_MESSAGE =
            "Sorry, looks like the network is slow at the moment or the message arrived " +
            "when we weren't looking. Please check your SMS Inbox or Try Again.";
    private static final String PIN_WAITING_MESSAGE = "Waiting for SMS with the unlock PIN";
    private static final String UNLOCK_SUCCESS_MESSAGE = "App successfully unlocked! Please restart the app.";
    private static final String UNLOCK_ERROR_MESSAGE = "There was a problem unlocking the app. Please try again later.";

    private WebView mWebView;
    private String firstUrl;
    /**
     * Non-null exactly while the SMS receiver is registered; the page callback checks it to avoid
     * a second wait, and stopWaitForPinSms nulls it after unregistering.
     */
    private BroadcastReceiver smsReceiver;
    /**
     * Dismissing clears this field, but a timer cancel keeps it, so Try Again shows the same
     * dialog instance again.
     */
    private ProgressDialog smsWaitprogressDialog;
    /**
     * Created on the UI thread, so runnables posted from the JavaScript callbacks and the delayed
     * cancel all run there.
     */
    private Handler handler;
    private RpnSdkJs rpnSdkJs;
    private RpnSdkUnlockJs rpnUnlockJs;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created before initViews registers the JavaScript interfaces, whose callbacks post to
        // it.
        handler = new Handler();
        
        initSettings();
        initViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop listening for SMS messages once the activity is no longer visible.
        stopWaitForPinSms();
    }

    private void initSettings() {
        // Both start pages get the same query string; only the base URL depends on the launching
        // action.
        if (ACTION_GET_FREE.equals(getIntent().getAction())) {
            firstUrl = Configuration.RPN_ADS_URL + Util.buildQueryString();
        } else {
            firstUrl = Configuration.RPN_TOUR_URL + Util.buildQueryString();
        }
    }

    private void initViews() {
        // Must be requested before setContentView, which Android requires for window features; it
        // enables the title bar progress that RpnChromeClient drives.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        mWebView = new WebView(this);
        // Use the full window
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // Do not show scroll bars around the content
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // JavaScript must be on for the page to reach the rpnsdk and unlock objects registered
        // below.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new RpnWebViewClient());
        mWebView.setWebChromeClient(new RpnChromeClient());
        rpnSdkJs = new RpnSdkJs();
        mWebView.addJavascriptInterface(rpnSdkJs, "rpnsdk");
        rpnUnlockJs = new RpnSdkUnlockJs();
        mWebView.addJavascriptInterface(rpnUnlockJs, "unlock");

        // The network is checked once here; later navigations check again in
        // shouldOverrideUrlLoading.
        if (Util.isNetworkAvailable(this)) {
            mWebView.loadUrl(firstUrl);
        } else {
            mWebView.loadData(ERROR_HTML, "text/html", "utf-8");
        }

        setContentView(mWebView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back steps through the WebView history first; with no history left it falls through to
        // the Activity's default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        String app_name = null;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A labelRes of 0 means the label is not a string resource; that case and a failed
            // package lookup both leave app_name null and fall back to 'Application'.
            if (info.labelRes != 0) {
                app_name = getResources().getString(info.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }

        if (app_name == null) {
            app_name = "Application";
        }

        MenuItem item = menu.add("Return to " + app_name);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Finishing this activity returns to whichever activity launched it.
                finish();
                return true;
            }
        });

        return true;
    }

    /**
     * Registers the receiver only if none is registered, then shows the waiting dialog and arms
     * the 30 second timeout.
     */
    private void startWaitForPinSms() {
        if (smsReceiver == null) {
            smsReceiver = new SmsReceiver();
            registerReceiver(smsReceiver, new IntentFilter(SmsReceiver.SMS_RECEIVED_ACTION));
        }

        showSmsWaitProgressDialog();
        cancelSmsWaitProgressDialogDelayed(PIN_SMS_WAIT_TIME);
    }

    /**
     * With no receiver and no dialog both steps are skipped, so onStop can call this at any time.
     */
    private void stopWaitForPinSms() {
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
        dismissSmsWaitProgressDialog();
    }

    private void showSmsWaitProgressDialog() {
        if (smsWaitprogressDialog == null) {
            DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // We did not cancel the dialog, the timer did.
                    new AlertDialog.Builder(RpnActivity.this)
                        .setTitle(PIN_NOT_RECEIVED_TITLE)
                        .setMessage(PIN_NOT_RECEIVED_MESSAGE)
                        .setCancelable(false)
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A cancelled dialog is still held in the field, so this re-shows
                                // it and arms a fresh 30 second timer.
                                showSmsWaitProgressDialog();
                                cancelSmsWaitProgressDialogDelayed(PIN_SMS_WAIT_TIME);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Gives up waiting: unregisters the receiver and dismisses and
                                // clears the dialog.
                                stopWaitForPinSms();
                            }
                        })
                        .create().show();
                }
            };

            // No title, an indeterminate spinner and not cancelable by the user, so the listener
            // runs only when the delayed runnable calls cancel.
            smsWaitprogressDialog = ProgressDialog.show(RpnActivity.this, null, PIN_WAITING_MESSAGE, true, false, listener);
        } else {
            smsWaitprogressDialog.show();
        }
    }

    private void dismissSmsWaitProgressDialog() {
        if (smsWaitprogressDialog != null) {
            smsWaitprogressDialog.dismiss();
            smsWaitprogressDialog = null;
        }
    }

    /**
     * The runnable reads the field when it fires, so a dialog already dismissed and cleared is
     * left alone; a dialog still held is cancelled, which runs the listener offering Try Again.
     */
    private void cancelSmsWaitProgressDialogDelayed(long delay) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (smsWaitprogressDialog != null) {
                    smsWaitprogressDialog.cancel();
                }
            }
        }, delay);
    }

    /**
     * Routes each link: store and dialer links go to other apps, https pages on the RPN host stay
     * here with the JavaScript interfaces, and any other URL opens in an outside viewer.
     */
    private class RpnWebViewClient extends WebViewClient {
        
        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always true, so the WebView never loads a URL by itself; each branch loads it
            // explicitly or hands it off.
            boolean handled = true;
            if (Util.isNetworkAvailable(RpnActivity.this)) {
                // Matching is by prefix; e.g. a link starting with 'market' is sent as ACTION_VIEW
                // to whatever app handles that scheme.
                if (url.startsWith("market")) {
                    Uri market = Uri.parse(url);
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(market);

                    startActivity(marketIntent);
                } else if (url.startsWith("tel")) {
                    Uri phoneUri = Uri.parse(url);
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, phoneUri);

                    startActivity(dialIntent);
                } else if (url.startsWith("https://" + Configuration.RPN_HOST + "/")) {
                    // Only URLs starting with https, the exact RPN host and a slash stay in this
                    // WebView; an http link to the same host takes the outside branch.
                    view.loadUrl(url);
                } else {
                    // Other sites open outside, away from the JavaScript interfaces.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            } else {
                // While offline, the error page replaces the content instead of following the
                // link.
                view.loadData(ERROR_HTML, "text/html", "utf-8");
            }

            return handled;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(TAG, "Webview error code=" + errorCode + " description=" + description + " url=" + failingUrl);
            // Any load error is logged and the static error page replaces the content.
            view.loadData(ERROR_HTML, "text/html", "utf-8");
        }
    }

    private final class RpnChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // A JavaScript alert() becomes a native dialog that only OK can close; confirming the
            // JsResult lets the page's script continue.
            new AlertDialog.Builder(RpnActivity.this)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .create().show();

            // Returning true tells the WebView the alert was handled here, so it shows no dialog
            // of its own.
            return true;
        }

        // Every time the progress is changed we need to update the outer window progress bar
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // WebView progress runs 0 to 100 while the window progress bar runs 0 to 10000, so it
            // is scaled by 100; e.g. 45 becomes 4500.
            RpnActivity.this.setProgress(progress * 100);
        }
    }

    /**
     * Receiver for intercepting SMS messages for the unlock PIN.
     */
    private final class SmsReceiver extends BroadcastReceiver {
        /**
         * The receiver is registered for this action, and onReceive checks it again before
         * handling.
         */
        private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (SMS_RECEIVED_ACTION.equals(intent.getAction())) {
                handleSms(intent);
            }
        }

        /**
         * Joins the bodies of all PDUs into one text and skips entries that are null or not byte
         * arrays; without a usable 'pdus' array it returns before touching the dialog.
         */
        private void handleSms(Intent intent) {
            Object pdus_obj = intent.getExtras().get("pdus");
            if ((pdus_obj == null) || !(pdus_obj instanceof Object[])) {
                return;
            }

            // Multi-part messages are received in the PDUs one by one. 
            Object[] pdus_array = (Object[]) pdus_obj;
            StringBuilder sb = new StringBuilder();
            String from = null;
            for (Object pdu_obj : pdus_array) {
                if ((pdu_obj == null) || !(pdu_obj instanceof byte[])) {
                    continue;
                }

                SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu_obj);
                if (from == null) {
                    // All the parts are from the same sender
                    from = message.getOriginatingAddress();
                }
                sb.append(message.getDisplayMessageBody());
            }

            // Any SMS arriving during the wait ends it, whatever its text; the dialog is dismissed
            // first so the message dialog stands alone.
            dismissSmsWaitProgressDialog();

            showSmsMessage(sb.toString());

            // Unregisters this receiver from inside its own onReceive and clears the field, so the
            // page can start a new wait later.
            stopWaitForPinSms();
        }

        private void showSmsMessage(String message) {
            new AlertDialog.Builder(RpnActivity.this)
                .setTitle(PIN_RECEIVED_TITLE)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .create().show();
        }
    }

    /**
     * The JavaScript interface used for callbacks from the PIN page.
     */
    private final class RpnSdkJs {

        // onShowingPinPage and onShowingAdsPage notify the SDK when the page
        // shows the PIN prompt or the ads. This starts and stops the SMS intercept.
        public void onShowingPinPage() {
            // The unlock strategy and lock status are read on the thread the page calls from; only
            // the dialog and receiver work is posted.
            AppUnlockStrategy aus = Configuration.getAppUnlockStrategy();
            // Without the receive-SMS permission no wait starts, but the waiting-PIN flag below is
            // still set.
            if (Configuration.hasPermReceiveSms()) {
                final LockStatus status = aus.getLockStatus();
                // The page calls from its own thread; dialogs and the receiver belong to the UI thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Only wait for the PIN SMS while the app is locked and no wait is running.
                        if (status.isLocked() && smsReceiver == null) {
                            startWaitForPinSms();
                        }
                    }
                });
            }
            try {
                // Marks the strategy as waiting for a PIN whether or not a wait started; a failure
                // to store the flag is ignored.
                aus.setIsWaitingPin(true);
            } catch (AppUnlockStrategy.UnlockStrategyException rce) {

            }
        }

        public void onShowingAdsPage() {
            try {
                // Showing the ads clears the waiting-PIN flag; a failure is only logged.
                Configuration.getAppUnlockStrategy().setIsWaitingPin(false);
            } catch (AppUnlockStrategy.UnlockStrategyException rce) {
                Log.e(TAG, "", rce);
            }
        }

        // Asks the server for the unlock confirmation and unlocks the app locally on success
        public void unlockApp() {
            // Starts locked, so a failed server call ends in the error message; if the server
            // reports unlocked and the local unlock then throws, is_locked is already false and
            // the success message still shows.
            boolean is_locked = true;
            AppUnlockStrategy aus = Configuration.getAppUnlockStrategy();
            try {
                // A blocking HTTP request on the page's calling thread; unlock_status 1 unlocks,
                // any other value such as 0 or 2 keeps the app locked.
                RpnClient.Confirmation confirmation = RpnClient.instance().getConfirmation2();
                is_locked = (confirmation.unlock_status != 1);

                if (!is_locked) {
                    aus.unlock();
                }
            } catch (AppUnlockStrategy.UnlockStrategyException rce) {
                Log.e(TAG, "", rce);
            } catch (RpnClient.RpnClientException rce) {
                Log.e(TAG, "", rce);
            }

            try {
                // The waiting-PIN flag is cleared on every path, success or failure.
                aus.setIsWaitingPin(false);
            } catch (AppUnlockStrategy.UnlockStrategyException rce) {
                Log.e(TAG, "", rce);
            }

            final String s = (is_locked) ? UNLOCK_ERROR_MESSAGE : UNLOCK_SUCCESS_MESSAGE;
            // The page calls from its own thread; the dialog is shown on the UI thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    new AlertDialog.Builder(RpnActivity.this)
                        .setMessage(s)
                        .setPositiveButton("OK", null)
                        .create().show();
                }
            });
        }
    }

    /**
     * The JavaScript interface used for callbacks from the unlock page.
     */
    private final class RpnSdkUnlockJs {

        // Called from the page's JavaScript when the unlock button is clicked
        public void unlockClick() {
            // Delegates to the shared RpnSdkJs instance, so both pages run the same unlock and
            // show the same message.
            rpnSdkJs.unlockApp();
        }
    }
}
