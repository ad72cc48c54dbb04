/*
 * Mutable in-memory record of the current evaluation period: its start time, the elapsed time in
 * ms and the counter value. The monitor and the file loader change it through the setters.
 */
package com.prisatro.android.sdk.v3.metered;

class MutableMeteredAccessState implements MeteredAccessState
{
  /**
   * -1 means no period has started. The monitor treats any negative start as outside a period and
   * begins a new one on the next check.
   */
  public static final long DEFAULT_PERIOD_START = -1;
  public static final long DEFAULT_ELAPSED_TIME = 0;
  public static final int DEFAULT_COUNTERS = 0;

  private long periodStart = DEFAULT_PERIOD_START;
  private long elapsedTime = DEFAULT_ELAPSED_TIME;
  private int counters = DEFAULT_COUNTERS;

  public MutableMeteredAccessState()
  {
    super();
  }

  public void setPeriodStart(final long time)
  {
    this.periodStart = time;
  }

  public void setElapsedTime(final long time)
  {
    this.elapsedTime = time;
  }

  public void setCounters(final int value)
  {
    this.counters = value;
  }

  @Override
  public long getPeriodStart()
  {
    return periodStart;
  }

  @Override
  public long getElapsedTime()
  {
    return elapsedTime;
  }

  @Override
  public int getCounters()
  {
    return counters;
  }

  @Override
  public String toString()
  {
    return "MutableMeteredAccessState {" +
      "periodStart=" + periodStart +
      " elapsedTime=" + elapsedTime +
      " counters=" + counters +
      '}';
  }
}
