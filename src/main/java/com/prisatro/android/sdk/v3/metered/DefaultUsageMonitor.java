/*
 * Enforces a usage limit per evaluation period for either a time meter or a counter meter. It
 * keeps the state in memory and writes it through the persistence strategy after each change. The
 * public methods are synchronized on the monitor, and the timer and counter methods first check
 * the meter type, only logging an error on a mismatch. Before usage is recorded, isUsageExceeded
 * starts a new period if the old one has ended; then either the listener fires or the update runs.
 * startTimer schedules a task for when the remaining allowance runs out, and stopTimer cancels it
 * and adds the measured span.
 */
package com.prisatro.android.sdk.v3.metered;

import android.app.Activity;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A default implementation of {@link UsageMonitor}.
 * <p/>
 * Note that all persistence operations are synchronous and take place in the 
 * calling thread(s).
 */
public class DefaultUsageMonitor implements UsageMonitor
{
  private static final String TAG =
    "rpn." + DefaultUsageMonitor.class.getSimpleName();

  private final MutableMeteredAccessState state;
  private final MeteredAccessPersistenceStrategy persistence;
  private final MeteredAccessSettings settings;
  /**
   * Set by the last startTimer or addCounter call and read later by the timer task.
   */
  private ExpirationListener expirationListener;
  /**
   * Source of "now" for the period and elapsed-time checks; setClock can replace it.
   */
  private Clock clock = new SystemClock();
  /**
   * A daemon timer, so a pending task does not keep the process alive.
   */
  private final Timer timer = new Timer(true);
  /**
   * Holds the start time of the running span; stopTimer reads it to measure the elapsed time.
   */
  private final TimerRunnable startTimer = new TimerRunnable();
  private final Activity activity;
  /**
   * The pending expiration task, or null when no span is running.
   */
  private TimerTask currentTimerTask;
  private final Runnable incrementCounter = new Runnable()
  {
    @Override
    public void run()
    {
      state.setCounters(state.getCounters() + 1);
      persistence.storeState(state);
    }
  };

  public DefaultUsageMonitor(final Activity activity,
                             final MeteredAccessPersistenceStrategy persistence,
                             final MeteredAccessSettings settings)
  {
    this.activity = activity;
    this.persistence = persistence;
    this.settings = settings;

    // A missing or unreadable state gives null. The fresh state then has period start -1, so the
    // first check begins a new period.
    final MutableMeteredAccessState state = persistence.loadState();
    this.state = state != null ? state : new MutableMeteredAccessState();
  }

  @Override
  public synchronized void startTimer()
  {
    startTimer(new DefaultExpirationListener(activity));
  }

  @Override
  public synchronized void startTimer(final ExpirationListener el)
  {
    if (settings.getUsageMeter() == MeteredAccessSettings.UsageMeter.COUNTER)
    {
      Log.e(TAG, "Calling startTimer doesn't make sense when the meter type is Counter.");
    }
    else
    {
      expirationListener = el;
      // The check runs first; if the limit is already reached, the listener fires and no timer is
      // scheduled.
      enforceAndUpdateUsage(startTimer);
    }
  }

  @Override
  public synchronized void stopTimer()
  {
    if (settings.getUsageMeter() == MeteredAccessSettings.UsageMeter.COUNTER)
    {
      Log.e(TAG, "Calling stopTimer doesn't make sense when the meter type is Counter.");
    }
    else
    {
      if (currentTimerTask != null)
      {
        // Cancelling first stops the task from firing after the span is closed. purge then removes
        // cancelled tasks from the timer queue.
        currentTimerTask.cancel();
        currentTimerTask = null;
      }

      timer.purge();

      // For example, 30000 ms already stored plus a span from t to t+15000 stores 45000 ms.
      final long start_time = startTimer.getStartTime();
      final long stop_time = clock.getTime();
      final long new_elapsed_time =
        state.getElapsedTime() + (stop_time - start_time);
      state.setElapsedTime(new_elapsed_time);
      persistence.storeState(state);
    }
  }

  @Override
  public synchronized void addCounter()
  {
    addCounter(new DefaultExpirationListener(activity));
  }

  @Override
  public synchronized void addCounter(final ExpirationListener el)
  {
    if (settings.getUsageMeter() != MeteredAccessSettings.UsageMeter.COUNTER)
    {
      Log.e(TAG, "Calling addCounter doesn't make sense when the meter type is not Counter.");
    }
    else
    {
      int v = settings.getUsageValue();

      // A negative limit turns counting off: there is no check, no increment and no listener call.
      if (v >= 0)
      {
        expirationListener = el;
        enforceAndUpdateUsage(incrementCounter);
      }
    }
  }

  @Override
  public synchronized void subtractCounter()
  {
    if (settings.getUsageMeter() != MeteredAccessSettings.UsageMeter.COUNTER)
    {
      Log.e(TAG, "Calling subractCounter doesn't make sense when the meter type is not Counter.");
    }
    else
    {
      // There is no lower bound, so the counter can go below zero.
      state.setCounters(state.getCounters() - 1);
      persistence.storeState(state);
    }
  }

  @Override
  public synchronized boolean isUsageExceeded()
  {
    final boolean exceeded;
    final boolean save_settings; // Reduce the number of writes.

    // Inside the current period nothing changes and nothing is written. Once the period has ended,
    // the usage is reset, a new period starts now, the reset is saved, and the result is not
    // exceeded.
    if (isInCurrentPeriod())
    {
      exceeded = isUsageExceededCurrentPeriod();
      save_settings = false;
    }
    else
    {
      resetState();
      save_settings = true;
      exceeded = false;
    }

    if (save_settings)
    {
      persistence.storeState(state);
    }

    return exceeded;
  }

  private boolean isInCurrentPeriod()
  {
    final long period_start = state.getPeriodStart();
    final long period_end = period_start + settings.getPeriod();
    final long time = clock.getTime();
    // With a one-day period (86400000 ms) starting at 1000, times 1000 through 86400999 are
    // inside; 86401000 begins a new period.
    return period_start >= 0 && // Period start is valid.
      time >= period_start && // Period start is in the past.
      time < period_end; // Period end is in the future.
  }

  private boolean isUsageExceededCurrentPeriod()
  {
    boolean exceeded;

    switch (settings.getUsageMeter())
    {
      case COUNTER:
        exceeded = isCounterExpired();
        break;
      case USAGE_SECONDS:
        exceeded = isElapsedTimeExpired();
        break;
      default:
        exceeded = false;
        break;
    }

    return exceeded;
  }

  @Override
  public synchronized boolean enforceUsageExceeded()
  {
    return enforceUsageExceeded(new DefaultExpirationListener(activity));
  }

  @Override
  public synchronized boolean enforceUsageExceeded(final ExpirationListener el)
  {
    boolean rv = isUsageExceeded();

    if (rv)
    {
      // Unlike enforceAndUpdateUsage, this calls the given listener without storing it and records
      // no usage.
      el.onExpiration(settings, state);
    }

    return rv;
  }

  private boolean isCounterExpired()
  {
    // With limit 5, the fifth addCounter raises the count to 5, and the sixth finds 5 >= 5 and
    // fires the listener.
    final boolean rv = state.getCounters() >= settings.getUsageValue();

    return rv;
  }

  private boolean isElapsedTimeExpired()
  {
    // The test is strictly greater, so reaching the limit exactly is not yet exceeded. The limit
    // is in seconds and the elapsed time in ms.
    final boolean rv =
      state.getElapsedTime() > settings.getUsageValue() * 1000;

    return rv;
  }

  /**
   * Shared gate for startTimer and addCounter. The listener must be set before this runs, because
   * it is called here when the limit is reached.
   */
  private void enforceAndUpdateUsage(final Runnable updater)
  {
    if (isUsageExceeded())
    {
      expirationListener.onExpiration(settings, state);
    }
    else
    {
      updater.run();
    }
  }

  private void resetState()
  {
    state.setCounters(0);
    state.setElapsedTime(0);
    // The new period starts at the current clock time, not at the end of the old period.
    state.setPeriodStart(clock.getTime());
  }

  private String formatTime(final long time)
  {
    return DateFormat.format("MM/dd/yy hh:mm:ss aa", time).toString();
  }

  /**
   * Package-private, so only code in this package can swap the time source.
   */
  void setClock(final Clock clock)
  {
    this.clock = clock;
  }

  interface Clock
  {
    long getTime();
  }

  @Deprecated
  private class SystemClockAccel implements Clock
  {
    private final long start = System.currentTimeMillis();

    @Override
    public long getTime()
    {
      final long actual_now = System.currentTimeMillis();
      final long elapsed = actual_now - start;
      final long virtual_elapsed = elapsed * 60 * 24;
      final long virtual_now = start + virtual_elapsed;
      return virtual_now;
    }
  }

  private class SystemClock implements Clock
  {
    @Override
    public long getTime()
    {
      return System.currentTimeMillis();
    }
  }

  private class TimerRunnable implements Runnable
  {
    private long startTime;

    public long getStartTime()
    {
      return startTime;
    }

    @Override
    public void run()
    {
      // Cancel a potentially running timer if it was abandoned.
      if (currentTimerTask != null)
      {
        currentTimerTask.cancel();
        timer.purge();
        Log.w(TAG, "Canceled an abandoned timer; be sure to call stopTimer() " +
          "some time after every startTimer()");
      }

      // The task closes and saves the span before notifying the listener, so the stored elapsed
      // time already includes the final span.
      currentTimerTask = new TimerTask()
      {
        @Override
        public void run()
        {
          stopTimer();
          expirationListener.onExpiration(settings, state);
        }
      };

      // Remaining allowance in ms, held at 0 or above so an overdrawn allowance fires at once. For
      // example, a 60 s limit with 45000 ms used schedules the task 15000 ms out.
      final long remaining_time = Math.max(
        0,
        settings.getUsageValue() * 1000 - state.getElapsedTime());

      // The start time is taken just before scheduling, so the measured span begins where the
      // scheduled delay begins.
      startTime = clock.getTime();
      timer.schedule(currentTimerTask, remaining_time);
    }
  }
}
