package com.prisatro.android.sdk.v3.metered;

/**
 * A settings interface for use with {@link UsageMonitor UsageMonitor}
 * implementations.
 */
public interface MeteredAccessSettings
{
  /**
   * Defines the supported metric types.
   * <p/>
   * <ul>
   * <li><code>USAGE_SECONDS</code> - Uses the amount of time tracked between
   *     {@link UsageMonitor#startTimer() startTimer} and 
   *     {@link UsageMonitor#stopTimer() stopTimer}.</li>
   * <li><code>COUNTER</code> - Uses a user-defined counter that can be
   *     incremented or decremented through 
   *     {@link UsageMonitor#addCounter() UsageMonitor.addCounter} or
   *     {@link UsageMonitor#subtractCounter() UsageMonitor#subtractCounter}.</li>
   * </ul>
   */
  enum UsageMeter
  {
    /**
     * The limit is in seconds and is compared against elapsed milliseconds times 1000. Usage
     * counts as exceeded only once elapsed time goes past the limit.
     */
    USAGE_SECONDS,
    /**
     * The limit is a count; addCounter fires the listener once the counter equals it. The name is
     * persisted in settings files, so renaming a constant makes stored settings fail to load.
     */
    COUNTER;
  }

  /**
   * The limit for the desired metric; maximum value that is allowed to be 
   * used in one evaluation period.  This value is interpreted by the meter
   * type.
   * <p/>
   * <br/>Notes:<ul>
   * <li>For {@link UsageMeter#USAGE_SECONDS USAGE_SECONDS} the value is in seconds.</li>
   * <li>For {@link UsageMeter#COUNTER COUNTER} the value is a count.</li></ul>
   *
   * @return The limit in appropriate units for the current
   *   {@link UsageMeter UsageMeter}.
   */
  int getUsageValue();

  /**
   * The evaluation period, the amount of time with respect to which the 
   * metric is to be evaluated.
   *
   * @return The evaluation period in milliseconds.
   */
  long getPeriod();

  /**
   * Identifies the meter that is being measured.
   *
   * @return The metric unit type for which evaluation will be performed.
   * @see UsageMeter
   */
  UsageMeter getUsageMeter();

  /**
   * The time when the app should have its settings updated.
   *
   * @return Next synchronization time in milliseconds since the epoch (UTC).
   */
  long getNextSyncTime();

  /**
   * Identifies what a counter is counting; this is part of the user interface.
   * <p/>
   * For example, with a usage value of 5 and a period of one day, the user 
   * interface message might be "Free use is limited to 5 searches every 
   * 1 day." for <code>counterNoun</code>="searches".
   *
   * @return String describing what the counter is measuring
   */
  String getCounterNoun();
}
