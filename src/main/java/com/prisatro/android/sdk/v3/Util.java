/*
 * Static helpers for the SDK. One reads a whole character stream into a String, one checks whether
 * Wi-Fi or mobile data is connected, and one builds a URL query string from the app code, test
 * flag, SDK version and phone details held by Configuration. The stream helper hands its work to
 * the reader helper. The other two stand alone.
 */
package com.prisatro.android.sdk.v3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;

public class Util
{
  private static final String TAG = "rpn." + Util.class.getSimpleName();

  /**
   * Parameter names that buildQueryString writes into the query string.
   */
  private static final String APP_CODE = "app_code";
  private static final String IMEI_NUMBER = "imei_number";
  private static final String MOBILE_NUMBER = "mobile_number";
  private static final String PLATFORM = "platform";
  private static final String SIM_COUNTRY = "sim_country";
  private static final String CARRIER = "carrier";
  private static final String MANUFACTURER = "manufacturer";
  private static final String TEST_MODE = "test_mode";
  private static final String SDKV = "sdkv";
  private static final String OSVERSION = "os_version";

  public static String slurpStringFromStream(final InputStream is)
    throws IOException
  {
    // The reader decodes with the platform default charset. It is not closed here, so the caller
    // still owns the stream.
    InputStreamReader reader = new InputStreamReader(is);
    return slurpStringFromReader(reader);
  }

  /**
   * Size of the read buffer in chars. It limits each read call, not the total length read.
   */
  private static final int SLURP_BUFFER_SIZE = 8 * 1024;

  public static String slurpStringFromReader(final Reader reader)
    throws IOException
  {
    final StringBuilder sb = new StringBuilder();
    final char[] buf = new char[SLURP_BUFFER_SIZE];

    for (;;)
    {
      // Counts chars, not bytes. Only -1 marks the end of the stream; a short read does not.
      final int bytes_read = reader.read(buf);
      if (bytes_read == -1)
        break;
      // Only the first bytes_read chars are valid on this pass; the rest of buf may still hold
      // data from an earlier read.
      sb.append(buf, 0, bytes_read);
    }

    // An empty reader gives an empty string, and the reader is left open.
    return sb.toString();
  }

  /**
   * True only when Wi-Fi or mobile data reports CONNECTED; other network types are not checked.
   * A network the device lacks (no info) counts as not connected.
   */
  static boolean isNetworkAvailable(final Context context)
  {
    // Verify connectivity
    ConnectivityManager connectivity =
      (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

    boolean rv =
      (wifi != null && wifi.getState() ==
        NetworkInfo.State.CONNECTED) ||
        (mobile != null && mobile.getState() ==
          NetworkInfo.State.CONNECTED);

    return rv;
  }

  /**
   * The result starts with '?' and ends with a '&' after the last pair. The required pairs come
   * first in a fixed order (app_code, test_mode, sdkv, platform), and each optional phone field is
   * added only when it is non-null. For example, app code "ab c" with test mode on, platform
   * "android" and only carrier "X Y" set gives
   * ?app_code=ab+c&test_mode=yes&sdkv=1&platform=android&carrier=X+Y&.
   */
  static String buildQueryString()
  {
    final Configuration.PhoneData pdata = Configuration.getPhoneData();
    final String app_code = Configuration.getAppCode();
    final boolean test_mode = Configuration.getTestMode();

    // 64 is only the starting capacity; the builder grows as needed.
    StringBuilder sb = new StringBuilder(64);
    sb.append('?');
    // app_code and platform are encoded with no null check, so both must be non-null.
    sb.append(APP_CODE).append('=').append(URLEncoder.encode(app_code)).
      append('&');
    sb.append(TEST_MODE).append('=').append(test_mode ? "yes" : "no").
      append('&');
    sb.append(SDKV).append('=').append(1).append('&');
    sb.append(PLATFORM).append('=').append(URLEncoder.encode(pdata.platform)).
      append('&');

    if (pdata.imei != null)
    {
      sb.append(IMEI_NUMBER).append('=').append(URLEncoder.encode(pdata.imei)).
        append('&');
    }

    if (pdata.mobileNumber != null)
    {
      sb.append(MOBILE_NUMBER).append('=').
        append(URLEncoder.encode(pdata.mobileNumber)).append('&');
    }

    if (pdata.simCountry != null)
    {
      sb.append(SIM_COUNTRY).append('=').
        append(URLEncoder.encode(pdata.simCountry)).append('&');
    }

    if (pdata.carrier != null)
    {
      sb.append(CARRIER).append('=').append(URLEncoder.encode(pdata.carrier)).
        append('&');
    }

    if (pdata.manufacturer != null)
    {
      sb.append(MANUFACTURER).append('=').
        append(URLEncoder.encode(pdata.manufacturer)).append('&');
    }

    if (pdata.osVersion != null)
    {
      sb.append(OSVERSION).append('=').
        append(URLEncoder.encode(pdata.osVersion)).append('&');
    }

    return sb.toString();
  }
}
