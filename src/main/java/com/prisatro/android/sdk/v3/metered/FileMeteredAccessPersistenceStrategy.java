/*
 * Saves and restores metered-access settings and state, each as one JSON object in its own file
 * given to the constructor. A load returns null when the file is absent or any read, parse or
 * field error occurs. A store builds the JSON and then overwrites the whole file, without
 * reporting errors to the caller.
 */
package com.prisatro.android.sdk.v3.metered;

import com.prisatro.android.sdk.v3.Configuration;
import com.prisatro.android.sdk.v3.Util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A persistence strategy that stores settings and state as JSON text in two
 * files on the device's file system.
 */
public class FileMeteredAccessPersistenceStrategy
  implements MeteredAccessPersistenceStrategy
{
  private static final String TAG =
    "rpn." + FileMeteredAccessPersistenceStrategy.class.getSimpleName();

  /**
   * The first four keys belong to the settings file and the last three to the state file.
   */
  private static final String SETTING_PERIOD = "period";
  private static final String SETTING_METER = "meter";
  private static final String SETTING_VALUE = "value";
  private static final String SETTING_NEXT_SYNC_TIME = "nst";
  private static final String STATE_PERIOD_START = "period_start";
  private static final String STATE_ELAPSED_TIME = "elapsed_time";
  private static final String STATE_COUNTERS = "counters";

  private final File settingsFile;
  private final File stateFile;

  public FileMeteredAccessPersistenceStrategy(final File settings_file,
                                              final File state_file)
  {
    this.settingsFile = settings_file;
    this.stateFile = state_file;
  }

  @Override
  public MeteredAccessSettings loadSettings()
  {
    final MeteredAccessSettings rv;

    if (!settingsFile.exists())
    {
      rv = null;
    }
    else
    {
      FileReader reader = null;

      try
      {
        // From here on, any exception, including a missing key or an unknown meter name, makes the
        // method return null; the finally block still closes the reader.
        reader = new FileReader(settingsFile);
        final String settings_string = Util.slurpStringFromReader(reader);
        final JSONObject json = new JSONObject(settings_string);
        final long period = json.getLong(SETTING_PERIOD);
        // The meter is read back by its enum name, and valueOf throws for an unknown name.
        final MeteredAccessSettings.UsageMeter meter =
          MeteredAccessSettings.UsageMeter.valueOf(json.getString(SETTING_METER));
        final int value = json.getInt(SETTING_VALUE);
        final long next_sync_time = json.getLong(SETTING_NEXT_SYNC_TIME);
        // The counter noun is not stored in the file; it always comes from Configuration's default
        // settings.
        rv = new BaseMeteredAccessSettings(period, meter, value,
          next_sync_time,
          Configuration.getDefaultMeteredAccessSettings().getCounterNoun());
      }
      catch (Exception e1)
      {
        return null;
      }
      finally
      {
        if (reader != null)
        {
          try
          {
            reader.close();
          }
          catch (IOException e1)
          {
          }
        }
      }
    }

    return rv;
  }

  @Override
  public void storeSettings(final MeteredAccessSettings settings)
  {
    final JSONObject json = new JSONObject();

    try
    {
      json.put(SETTING_PERIOD, settings.getPeriod());
      json.put(SETTING_METER, settings.getUsageMeter());
      json.put(SETTING_VALUE, settings.getUsageValue());
      json.put(SETTING_NEXT_SYNC_TIME, settings.getNextSyncTime());
    }
    catch (JSONException e)
    {
    }

    FileWriter writer = null;

    try
    {
      // FileWriter truncates the file, so each store replaces the previous content entirely.
      writer = new FileWriter(settingsFile);
      // Writes with the platform default charset, the same charset the FileReader in the load
      // methods uses.
      writer.write(json.toString());
    }
    catch (IOException e)
    {
    }
    finally
    {
      if (writer != null)
      {
        try
        {
          writer.close();
        }
        catch (IOException e1)
        {
        }
      }
    }
  }

  @Override
  public MutableMeteredAccessState loadState()
  {
    final MutableMeteredAccessState rv;

    if (!stateFile.exists())
    {
      rv = null;
    }
    else
    {
      FileReader reader = null;

      try
      {
        reader = new FileReader(stateFile);
        final String state_string = Util.slurpStringFromReader(reader);
        final JSONObject json = new JSONObject(state_string);
        rv = new MutableMeteredAccessState();
        // Missing keys fall back to the defaults (period start -1, elapsed 0, counters 0), so a
        // partial file still loads. Only unreadable or non-JSON content gives null.
        rv.setPeriodStart(json.optLong(STATE_PERIOD_START,
          MutableMeteredAccessState.DEFAULT_PERIOD_START));
        rv.setElapsedTime(json.optLong(STATE_ELAPSED_TIME,
          MutableMeteredAccessState.DEFAULT_ELAPSED_TIME));
        rv.setCounters(json.optInt(STATE_COUNTERS,
          MutableMeteredAccessState.DEFAULT_COUNTERS));
      }
      catch (Exception e1)
      {
        return null;
      }
      finally
      {
        if (reader != null)
        {
          try
          {
            reader.close();
          }
          catch (IOException e1)
          {
          }
        }
      }
    }

    return rv;
  }

  @Override
  public void storeState(final MeteredAccessState state)
  {
    final JSONObject json = new JSONObject();

    try
    {
      json.put(STATE_PERIOD_START, state.getPeriodStart());
      json.put(STATE_ELAPSED_TIME, state.getElapsedTime());
      json.put(STATE_COUNTERS, state.getCounters());
    }
    catch (JSONException e)
    {
    }

    FileWriter writer = null;

    try
    {
      writer = new FileWriter(stateFile);
      writer.write(json.toString());
    }
    catch (IOException e)
    {
    }
    finally
    {
      if (writer != null)
      {
        try
        {
          writer.close();
        }
        catch (IOException e1)
        {
        }
      }
    }
  }
}
