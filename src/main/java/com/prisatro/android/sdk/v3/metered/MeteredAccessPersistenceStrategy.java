package com.prisatro.android.sdk.v3.metered;

/**
 * A persistence strategy interface for use with a 
 * {@link UsageMonitor UsageMonitor} implementation.
 * <p/>
 * Implementations should provide valid, persistent storage.
 */
public interface MeteredAccessPersistenceStrategy
{
  /**
   * @return The previously-stored settings or <code>null</code> if no 
   *   settings have been stored or the settings were unable to be 
   *   read/reconstructed.
   */
  public MeteredAccessSettings loadSettings();

  /**
   * @return The previously-stored state or <code>null</code> if no state has 
   *   been stored or the state was unable to be read/reconstructed.
   */
  public MutableMeteredAccessState loadState();

  /**
   * The settings to store.
   */
  public void storeSettings(MeteredAccessSettings settings);

  /**
   * The state to store.
   */
  public void storeState(MeteredAccessState state);
}
