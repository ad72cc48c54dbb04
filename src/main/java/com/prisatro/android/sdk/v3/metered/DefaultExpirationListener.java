/*
 * Reacts to an exceeded usage limit by showing a non-cancelable alert on the given Activity's UI
 * thread, offering Upgrade or Quit. The message gives the limit, as a count with its noun or as a
 * rounded-up time span, and the period when it is at most 60 days. It also gives the date when the
 * current period ends. The two button handlers are protected, so subclasses can replace the
 * upgrade launch or the finishing of the activity.
 */
package com.prisatro.android.sdk.v3.metered;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;

import com.prisatro.android.sdk.v3.RpnApi;

public class DefaultExpirationListener
  implements UsageMonitor.ExpirationListener
{
  /**
   * The dialog is shown on this activity, the upgrade is launched from it, and it is finished on
   * refusal.
   */
  protected final Activity activity;

  public DefaultExpirationListener(final Activity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onExpiration(final MeteredAccessSettings settings,
                           final MeteredAccessState state)
  {
    final String message;

    switch (settings.getUsageMeter())
    {
      case USAGE_SECONDS:
        // Gives the same text as the counter case, because the seconds message hands off to
        // createCounterMessage, which checks the meter type itself.
        message = createUsageSecondsMessage(settings, state);
        break;

      case COUNTER:
      default:
        message = createCounterMessage(settings, state);
        break;
    }

    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("Time's Up :(");
    builder.setMessage(message);
    builder.setPositiveButton("Upgrade",
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(final DialogInterface dialog, final int which)
          {
            onUpgradeSelected();
          }
        });

    builder.setNegativeButton("Quit", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(final DialogInterface dialog, final int which)
      {
        onUngradeRefused();
      }
    });
    // The back key cannot dismiss the dialog, so the user must pick one of the two buttons.
    builder.setCancelable(false);

    // onExpiration can arrive on the monitor's background Timer thread, so the dialog is created
    // and shown on the UI thread.
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        builder.create().show();
      }
    });
  }

  protected void onUpgradeSelected()
  {
    RpnApi.launchGetUpgrade(activity);
  }

  protected void onUngradeRefused()
  {
    activity.finish();
  }

  private CharSequence getFormattedDate(final long time)
  {
    // Renders the weekday, month name, day and 12-hour time with an AM/PM marker.
    return DateFormat.format("EEEE, MMMM d 'at' h:mmaa", time);
  }

  private String createUsageSecondsMessage(final MeteredAccessSettings settings,
                                           final MeteredAccessState state)
  {
    return createCounterMessage(settings, state);
  }

  private String createCounterMessage(final MeteredAccessSettings settings,
                                      final MeteredAccessState state)
  {
    final StringBuilder sb = new StringBuilder(128);
    sb.append("Free use is limited to ");

    if (settings.getUsageMeter() == MeteredAccessSettings.UsageMeter.COUNTER)
    {
      sb.append(settings.getUsageValue()).append(' ').
        append(settings.getCounterNoun());
    }
    else
    {
      // For this meter the usage value is in seconds, so it is converted to ms. For example, 90
      // becomes 90000 and prints as "2 minutes".
      appendTimeSpan(sb, settings.getUsageValue() * 1000);
    }

    // Only mention the period when it is at most 60 days long.
    if (settings.getPeriod() <= 5184000000L)
    {
      sb.append(" every ");
      appendTimeSpan(sb, settings.getPeriod());
    }

    sb.append(".  Upgrade to the unrestricted version now or try again on ");
    // The retry date is the end of the current period: its start plus the period length.
    sb.append(getFormattedDate(state.getPeriodStart() + settings.getPeriod()));
    sb.append('.');
    return sb.toString();
  }

  /**
   * Uses the largest unit the duration reaches and rounds any partial unit up. For example, 61000
   * ms gives "2 minutes", 86400000 ms gives "1 day" and 0 ms gives "0 seconds".
   */
  private static final void appendTimeSpan(final StringBuilder sb,
                                           final long duration_ms)
  {
    final long num;
    final String unit;

    if (duration_ms < 60000)
    {
      num = (duration_ms / 1000) + ((duration_ms % 1000) == 0 ? 0 : 1);
      // Singular only for exactly 1; 0 takes the plural.
      unit = num == 1 ? "second" : "seconds";
    }
    else if (duration_ms < 3600000)
    {
      num = (duration_ms / 60000) + ((duration_ms % 60000) == 0 ? 0 : 1);
      unit = num == 1 ? "minute" : "minutes";
    }
    else if (duration_ms < 86400000)
    {
      num = (duration_ms / 3600000) + ((duration_ms % 3600000) == 0 ? 0 : 1);
      unit = num == 1 ? "hour" : "hours";
    }
    else
    {
      num = (duration_ms / 86400000) + ((duration_ms % 86400000) == 0 ? 0 : 1);
      unit = num == 1 ? "day" : "days";
    }

    sb.append(num).append(' ').append(unit);
  }
}
