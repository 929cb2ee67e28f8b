/*
 * Checks that each BBOpenSettings method starts the matching system settings screen, by reading
 * the next activity Robolectric recorded for the application.
 */
package com.jalbedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenSettingsTest {

  private Intent started(String call) throws Exception {
    ReactApplicationContext context = HostExample.startHost();
    // Neither method takes an argument, so call returns null and the effect is found in the
    // started activity.
    HostExample.call(context, call, null);
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
    // started from a context that is not an activity.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    return intent;
  }

  @Test
  public void openSettingsStartsTheSettingsScreen() throws Exception {
    assertEquals(Settings.ACTION_SETTINGS, started("BBOpenSettings.openSettings").getAction());
  }

  @Test
  public void openLocationSettingsStartsTheLocationScreen() throws Exception {
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started("BBOpenSettings.openLocationSettings").getAction());
  }
}
