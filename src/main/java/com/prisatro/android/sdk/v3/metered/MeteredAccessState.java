package com.prisatro.android.sdk.v3.metered;

/**
 * The state that provides counts/measures to the instance that is determining
 * whether or not usage is exceeded against the limits defined by
 * {@link MeteredAccessSettings}.
 * <p/>
 * Note that with a 
 * {@link com.prisatro.android.sdk.v3.metered.MeteredAccessPersistenceStrategy MeteredAccessPersistenceStrategy}
 * instances of {@link MeteredAccessState} and {@link MeteredAccessSettings}
 * are stored separately.
 */
public interface MeteredAccessState
{
  /**
   * Start of the current window of evaluation.
   *
   * @return The time the evaluation period started in milliseconds since the
   *   epoch (UTC), or a negative value if no period has started yet.
   */
  long getPeriodStart();

  /**
   * The total time that has elapsed within the current evaluation period.
   * <p/>
   * Only used by the
   * {@link MeteredAccessSettings.UsageMeter#USAGE_SECONDS USAGE_SECONDS} meter.
   *
   * @return The elapsed time in milliseconds.
   */
  long getElapsedTime();

  /**
   * User-defined counter that can be incremented or decremented through
   * {@link UsageMonitor#addCounter() UsageMonitor.addCounter} or
   * {@link UsageMonitor#subtractCounter() UsageMonitor#subtractCounter}.
   *
   * @return The current count for the counter meter type.
   */
  int getCounters();
}
