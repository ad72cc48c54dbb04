package com.prisatro.android.sdk.v3.metered;

/**
 * The interface to implement for metered access monitors.
 */
public interface UsageMonitor
{
  /**
   * Starts time tracking by setting the time that this operation occurred.
   * <p/>
   * After calling this method you must also call (at some later point) 
   * {@link #stopTimer() stopTimer}.
   */
  void startTimer();

  /**
   * Same as {@link #startTimer() startTimer} except it provides a callback 
   * handler that is invoked whenever usage is found to be exceeded.
   */
  void startTimer(ExpirationListener l);

  /**
   * Stops time tracking; the elapsed time is evaluated and an internal total 
   * time is updated with the current value.
   * <p/>
   * This method should be called some time after 
   * {@link #startTimer() startTimer} was invoked.  If it is missed then
   * a warning will be issued in the logs on the next start.
   */
  void stopTimer();

  /**
   * If usage is already exceeded, invokes the expiration handler; otherwise
   * increments an internal counter by one.
   */
  void addCounter();

  /**
   * Same as {@link #addCounter() addCounter} except it provides a callback 
   * handler that is invoked whenever usage is found to be exceeded.
   */
  void addCounter(ExpirationListener l);

  /**
   * Decrements an internal counter by one.
   */
  void subtractCounter();

  /**
   * @return true if the limit for the current evaluation period has already
   *   been reached; if the current period has ended, the state is reset for a
   *   new period.
   */
  boolean isUsageExceeded();

  /**
   * Used to enforce that metered resources are not accessed once they become
   * unavailable.  
   *
   * @return true if the limit for the current evaluation period has been 
   *   reached, in which case the expiration handler is invoked.
   */
  boolean enforceUsageExceeded();

  /**
   * Functionally equivalent to {@link #enforceUsageExceeded()} with the 
   * exception that it is possible to provide your own 
   * {@link ExpirationListener}.
   */
  boolean enforceUsageExceeded(ExpirationListener l);

  /**
   * Called when a check finds usage exceeded. For USAGE_SECONDS it is also called from a
   * background timer thread when the allowance runs out, so implementations cannot assume the UI
   * thread. From the monitor's own methods it runs while the monitor's lock is held.
   */
  interface ExpirationListener
  {
    /**
     * Called by {@link UsageMonitor} when usage for an evaluation period has
     * been exceeded.
     *
     * @param settings The settings being used to enforce usage.
     * @param state The state that is found to exceed usage.
     */
    void onExpiration(MeteredAccessSettings settings,
                      MeteredAccessState state);
  }
}
