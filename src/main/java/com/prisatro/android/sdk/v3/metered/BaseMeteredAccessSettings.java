/*
 * Immutable holder for metered-access settings. The constructor captures the period in ms, meter
 * type, usage limit, next sync time and counter noun, and each getter returns its stored value
 * unchanged.
 */
package com.prisatro.android.sdk.v3.metered;

public class BaseMeteredAccessSettings implements MeteredAccessSettings
{
  private final long period;
  private final UsageMeter meter;
  private final int value;
  /**
   * Next sync time in milliseconds since the epoch, stored exactly as given.
   */
  private final long nst;
  private final String counterNoun;

  public BaseMeteredAccessSettings(final long period,
                                   final UsageMeter meter,
                                   final int value,
                                   final long nst,
                                   final String counter_noun)
  {
    this.period = period;
    this.meter = meter;
    this.value = value;
    this.nst = nst;
    this.counterNoun = counter_noun;
  }

  @Override
  public long getPeriod()
  {
    return period;
  }

  @Override
  public UsageMeter getUsageMeter()
  {
    return meter;
  }

  @Override
  public int getUsageValue()
  {
    return value;
  }

  @Override
  public long getNextSyncTime()
  {
    return nst;
  }

  @Override
  public String getCounterNoun()
  {
    return counterNoun;
  }

  @Override
  public String toString()
  {
    // Lists every field in the same order the constructor takes them.
    return "BaseMeteredAccessSettings {period=" + period +
      ", meter=" + meter +
      ", value=" + value +
      ", nst=" + nst +
      ", counterNoun=" + counterNoun +
      "}";
  }
}
